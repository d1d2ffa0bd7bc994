/*
 * Maps each day of the week to its java.util.Calendar weekday constant and a short Chinese label,
 * and is serializable by its entry name.
 */
package com.fenrilin.babyfeed.data

import java.util.Calendar
import kotlinx.serialization.Serializable

@Serializable
enum class WeekdayChoice(val calendarValue: Int) {
    sunday(Calendar.SUNDAY),
    monday(Calendar.MONDAY),
    tuesday(Calendar.TUESDAY),
    wednesday(Calendar.WEDNESDAY),
    thursday(Calendar.THURSDAY),
    friday(Calendar.FRIDAY),
    saturday(Calendar.SATURDAY);

    val label: String
        get() = when (this) {
            sunday -> "周日"
            monday -> "周一"
            tuesday -> "周二"
            wednesday -> "周三"
            thursday -> "周四"
            friday -> "周五"
            saturday -> "周六"
        }

    companion object {
        fun from(calendarWeekday: Int?): WeekdayChoice {
            // A null argument is treated as Calendar.MONDAY, and any value matching no entry, such
            // as 0 or 9, also falls back to monday.
            return entries.firstOrNull { it.calendarValue == (calendarWeekday ?: Calendar.MONDAY) }
                ?: monday
        }
    }
}
