package com.fenrilin.babyfeed.data

import kotlinx.serialization.Serializable

/**
 * Supplement dosing frequency. Persisted via kotlinx.serialization as its [name].
 */
@Serializable
enum class SupplementFrequency {
    onceDaily,
    twiceDaily,
    thriceDaily,
    everyTwoDays;

    /** Chinese label for this frequency. */
    val label: String
        get() = when (this) {
            onceDaily -> "1天1次"
            twiceDaily -> "1天2次"
            thriceDaily -> "1天3次"
            everyTwoDays -> "2天1次"
        }

    /** Number of doses per dosing day (every-two-days counts as 1). */
    val doseCount: Int
        get() = when (this) {
            onceDaily -> 1
            twiceDaily -> 2
            thriceDaily -> 3
            everyTwoDays -> 1
        }

    /** Default reminder times ("HH:mm") for this frequency. */
    val defaultTimes: List<String>
        get() = when (this) {
            // Each list holds exactly doseCount entries.
            onceDaily -> listOf("08:00")
            twiceDaily -> listOf("08:00", "20:00")
            thriceDaily -> listOf("08:00", "14:00", "20:00")
            everyTwoDays -> listOf("08:00")
        }

    companion object {
        /** Best-effort mapping from an enum name or free-text frequency. */
        fun parse(raw: String?): SupplementFrequency {
            // Null or blank input falls back to onceDaily, like unmatched text.
            if (raw.isNullOrBlank()) return onceDaily
            // Enum name match first.
            entries.firstOrNull { it.name == raw }?.let { return it }
            // First match wins, so "2天1次" becomes everyTwoDays before its digits are checked, and
            // other text containing 3 becomes thriceDaily.
            return when {
                raw.contains("2天") || raw.contains("隔天") -> everyTwoDays
                raw.contains("3") -> thriceDaily
                raw.contains("2次") || raw.contains("两次") || raw.contains("2 次") -> twiceDaily
                else -> onceDaily
            }
        }
    }
}
