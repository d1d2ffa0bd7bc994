/*
 * Describes one serializable sleep entry for a baby, with optional start, end, duration and
 * quality.
 */
package com.fenrilin.babyfeed.data

import kotlinx.serialization.Serializable

@Serializable
data class SleepRecord(
    val id: String = newId("sleep"),
    val babyId: String,
    val startAtEpochMs: Long? = null,
    val endAtEpochMs: Long? = null,
    val durationMin: Double? = null,
    val quality: String? = "好",
    val inProgress: Boolean = false,
)
