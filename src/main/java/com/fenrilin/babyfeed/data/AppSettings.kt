/*
 * Bundles app preference flags and string-keyed per-day and per-baby maps into one immutable,
 * serializable settings value.
 */
package com.fenrilin.babyfeed.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks a field uses that default instead of
 * failing, and all properties are val, so changes need copy().
 */
@Serializable
data class AppSettings(
    val sleepTimerEnabled: Boolean = false,
    val proUnlocked: Boolean = true,
    val timeInputMode: TimeInputMode = TimeInputMode.scroll,
    val dislikedTrackIds: Set<String> = emptySet(),
    val supplementDoseTakenOnDay: Map<String, String> = emptyMap(),
    val supplementTakenOnDay: Map<String, String> = emptyMap(),
    // key = 宝宝 id
    val lastCaregiverByBabyId: Map<String, String> = emptyMap(),
    val homeTodoTipDismissed: Boolean = false,
    val homeTodoCompletedOnce: Boolean = false,
)
