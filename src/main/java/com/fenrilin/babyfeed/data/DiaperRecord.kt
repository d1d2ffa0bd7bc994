/*
 * Serializable data for one diaper event of a baby, timed in epoch milliseconds.
 */
package com.fenrilin.babyfeed.data

import kotlinx.serialization.Serializable

@Serializable
data class DiaperRecord(
    val id: String = newId("diaper"),
    val babyId: String,
    val atEpochMs: Long,
    val status: String = "正常",
    val note: String? = null,
    val caregiver: String? = null
)
