/*
 * Serializable record of one feeding for a baby; amount and duration default to null when absent.
 */
package com.fenrilin.babyfeed.data

import kotlinx.serialization.Serializable

@Serializable
data class FeedRecord(
    val id: String = newId("feed"),
    val babyId: String,
    val type: FeedType,
    val atEpochMs: Long,
    val amountMl: Double? = null,
    val durationMin: Double? = null,
    val caregiver: String? = null,
)
