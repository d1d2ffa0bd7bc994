/*
 * A serializable reminder for one baby that covers recurring supplement or custom schedules and
 * one-shot checkup, vaccine or "once" events. The kind decides which schedule fields apply, and
 * the frequency string is parsed again on every read of the derived properties. For one-shot
 * events, the overdue-hours calculation drives the archive, purge and countdown decisions. Dose
 * times are padded from the frequency's defaults, normalized to HH:mm and joined into the display
 * summary.
 */
package com.fenrilin.babyfeed.data

import kotlinx.serialization.Serializable

@Serializable
data class ReminderItem(
    val id: String = newId("remind"),
    val babyId: String,
    val kind: ReminderKind = ReminderKind.custom,
    val title: String,
    val note: String? = null,
    /** 一次性提醒（体检 / 疫苗 / once 自定义）— not used for recurring rows */
    val atEpochMs: Long? = null,
    val time: String? = null,
    val times: List<String>? = null,
    /** Supplement/custom frequency key persisted on the row */
    val frequency: String? = null,
    val anchorDay: String? = null,
    /** Weekday for onceWeekly */
    val weekday: Int? = null,
    /** 1..31 day of month — for onceMonthly */
    val monthDay: Int? = null,
    val done: Boolean = false,
    val enabled: Boolean = true,
) {
    val supplementFrequency: SupplementFrequency
        get() = SupplementFrequency.parse(frequency)

    val customFrequency: CustomFrequency
        get() = CustomFrequency.parse(frequency)

    /**
     * Supplements are always recurring, custom rows are recurring only when their parsed frequency
     * says so, and checkups and vaccines never are.
     */
    val isRecurringTodo: Boolean
        get() = when (kind) {
            ReminderKind.supplement -> true
            ReminderKind.custom -> customFrequency.isRecurring
            ReminderKind.checkup, ReminderKind.vaccine -> false
        }

    val isOneShotEvent: Boolean
        get() = when (kind) {
            ReminderKind.checkup, ReminderKind.vaccine -> true
            ReminderKind.custom -> customFrequency == CustomFrequency.once
            ReminderKind.supplement -> false
        }

    /** 一次性事件逾期小时数（仅 isOneShotEvent）；未逾期 / 已完成返回 null */
    fun oneShotOverdueHours(now: Long = System.currentTimeMillis()): Double? {
        // Null covers recurring rows, completed rows, rows without a timestamp and rows not yet
        // due, so callers can read null as "not overdue".
        if (!isOneShotEvent || done) return null
        val at = atEpochMs ?: return null
        if (at >= now) return null
        // For example, an event 90 minutes in the past gives 5_400_000 / 3_600_000 = 1.5 hours.
        return (now - at) / 3_600_000.0
    }

    /** 逾期 15 天起自动归档 */
    fun isAutoArchived(now: Long = System.currentTimeMillis()): Boolean {
        // A disabled row is never archived, even when it is overdue.
        if (!enabled) return false
        // The archive window is [360, 720) hours, and at exactly 720 hours the row counts as
        // purgeable instead, so the two states never overlap.
        return oneShotOverdueHours(now)?.let { it >= AUTO_ARCHIVE_HOURS && it < AUTO_PURGE_HOURS } == true
    }

    /** 30 天后自动物理删除 */
    fun shouldAutoPurge(now: Long = System.currentTimeMillis()): Boolean {
        if (!enabled) return false
        return oneShotOverdueHours(now)?.let { it >= AUTO_PURGE_HOURS } == true
    }

    /** 距自动删除剩余天数（仅逾期 15 天起有值，最小为 0） */
    fun daysUntilAutoPurge(now: Long = System.currentTimeMillis()): Int? {
        val hours = oneShotOverdueHours(now) ?: return null
        if (hours < AUTO_ARCHIVE_HOURS) return null
        // For example, 400 hours overdue gives (720 − 400) / 24 ≈ 13.33, which rounds up to 14
        // days. Past 720 hours the result would be negative, so it is clamped to 0.
        return kotlin.math.ceil((AUTO_PURGE_HOURS - hours) / 24.0).toInt().coerceAtLeast(0)
    }

    /** Intake time slots mapped to concrete HH:mm */
    fun resolvedDoseTimes(): List<String> =
        if (kind == ReminderKind.custom) {
            val cf = customFrequency
            if (!cf.isRecurring) {
                emptyList()
            } else {
                // A custom frequency always yields at least one dose slot.
                val n = cf.doseCount.coerceAtLeast(1)
                val defaults = cf.defaultTimes
                val raw = times?.toMutableList() ?: mutableListOf()
                // The single legacy time is used only when no times list is stored.
                if (raw.isEmpty() && !time.isNullOrBlank()) raw.add(time)
                while (raw.size < n) {
                    // The index stops at the last default, so any slots beyond the defaults list
                    // reuse its final time.
                    raw.add(defaults[raw.size.coerceAtMost(defaults.lastIndex)])
                }
                // Stored times beyond the dose count are dropped, and entries that fail to parse
                // are kept unchanged rather than removed.
                raw.take(n).map { normalizeTime(it) ?: it }
            }
        } else {
            val f = supplementFrequency
            val defaults = f.defaultTimes
            val raw = times?.toMutableList() ?: mutableListOf()
            // 仅有 time 单值时使用它
            if (raw.isEmpty() && !time.isNullOrBlank()) raw.add(time)
            while (raw.size < f.doseCount) {
                // This branch indexes the defaults directly and assumes defaultTimes has at least
                // doseCount entries.
                raw.add(defaults[raw.size])
            }
            raw.take(f.doseCount).map { normalizeTime(it) ?: it }
        }

    val scheduleSummary: String
        get() = when (kind) {
            ReminderKind.supplement -> {
                val freq = supplementFrequency.label
                val slots = resolvedDoseTimes().joinToString("、")
                "$slots · $freq"
            }
            ReminderKind.custom -> {
                val cf = customFrequency
                if (cf == CustomFrequency.once) {
                    // Shows the event's date and time, and falls back to the frequency label when
                    // no timestamp is set.
                    atEpochMs?.let { formatDateTime(it) } ?: cf.label
                } else {
                    val slots = resolvedDoseTimes().joinToString("、")
                    buildString {
                        append("$slots · ${cf.label}")
                        if (cf == CustomFrequency.onceWeekly) {
                            append(" · 每${WeekdayChoice.from(weekday).label}")
                        }
                        if (cf == CustomFrequency.onceMonthly) {
                            // A missing monthDay is shown as the 1st.
                            append(" · 每月${monthDay ?: 1}号")
                        }
                    }
                }
            }
            else -> ""
        }

    companion object {
        /**
         * 360 hours is 15 days and 720 hours is 30 days.
         */
        const val AUTO_ARCHIVE_HOURS = 360.0
        const val AUTO_PURGE_HOURS = 720.0

        /** Parses "H:m" (full-width colon allowed) into "HH:mm"; null if not a valid time. */
        fun normalizeTime(raw: String): String? {
            val cleaned = raw.trim().replace('：', ':')
            // Extra parts are ignored, so "7：5" becomes "07:05" and "7:05:30" becomes "07:05".
            val parts = cleaned.split(':').mapNotNull { it.toIntOrNull() }
            if (parts.size < 2) return null
            val h = parts[0]
            val m = parts[1]
            if (h !in 0..23 || m !in 0..59) return null
            return "%02d:%02d".format(h, m)
        }

        /** Clamps day to 1..31 and to the last day of the month containing epochMs. */
        fun clampedDayOfMonth(day: Int, epochMs: Long): Int {
            val wanted = day.coerceIn(1, 31)
            val cal = java.util.Calendar.getInstance().apply { timeInMillis = epochMs }
            // This uses the default time zone, so for example day 31 becomes 30 in April and 28 in
            // a non-leap February.
            val maxDay = cal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)
            return wanted.coerceAtMost(maxDay)
        }
    }
}
