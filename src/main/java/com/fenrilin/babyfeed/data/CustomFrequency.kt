/*
 * Serializable dose-frequency choices, each deriving a label, recurrence flag, daily dose count
 * and default times; parse maps stored names or free text to a value, defaulting to onceDaily.
 */
package com.fenrilin.babyfeed.data

import kotlinx.serialization.Serializable

@Serializable
enum class CustomFrequency {
    once,
    onceDaily,
    twiceDaily,
    thriceDaily,
    everyTwoDays,
    onceWeekly,
    everyTwoWeeks,
    onceMonthly,
    ;

    val label: String
        get() = when (this) {
            once -> "一次性"
            onceDaily -> "1天1次"
            twiceDaily -> "1天2次"
            thriceDaily -> "1天3次"
            everyTwoDays -> "2天1次"
            onceWeekly -> "一周1次"
            everyTwoWeeks -> "二周1次"
            onceMonthly -> "一月1次"
        }

    val isRecurring: Boolean get() = this != once
    /**
     * Counts onceDaily as multi-dose daily too, unlike doseCount, which gives it 1.
     */
    val isMultiDoseDaily: Boolean get() = this == twiceDaily || this == thriceDaily || this == onceDaily

    val doseCount: Int
        get() = when (this) {
            // A one-off item has no daily dose count, so once yields 0.
            once -> 0
            twiceDaily -> 2
            thriceDaily -> 3
            else -> 1
        }

    /**
     * Times are HH:mm strings, one per dose; every frequency other than twiceDaily and thriceDaily
     * gets the single 08:00 slot.
     */
    val defaultTimes: List<String>
        get() = when (this) {
            twiceDaily -> listOf("08:00", "20:00")
            thriceDaily -> listOf("08:00", "14:00", "20:00")
            else -> listOf("08:00")
        }

    companion object {
        /** Maps an enum name or a free-text frequency description to a [CustomFrequency]. */
        fun parse(raw: String?): CustomFrequency {
            if (raw.isNullOrBlank()) return onceDaily
            entries.firstOrNull { it.name == raw }?.let { return it }
            // Order matters: 一周一次 reaches the 周 check, not once, and any 3 wins before the
            // two-dose checks.
            return when {
                raw.contains("二周") || raw.contains("两周") -> everyTwoWeeks
                raw.contains("月") -> onceMonthly
                raw.contains("一次") && !raw.contains("天") && !raw.contains("周") -> once
                raw.contains("周") -> onceWeekly
                raw.contains("2天") || raw.contains("隔天") -> everyTwoDays
                raw.contains("3") -> thriceDaily
                raw.contains("2次") || raw.contains("两次") || raw.contains("2 次") -> twiceDaily
                else -> onceDaily
            }
        }
    }
}
