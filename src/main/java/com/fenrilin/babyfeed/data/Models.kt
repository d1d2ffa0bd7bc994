/*
 * Provides ID generation, date formatting and day arithmetic, all based on java.util.Calendar in
 * the device's default time zone and locale. dayKey and epochFromDayKey convert between a
 * timestamp and a "yyyy-MM-dd" key and back to midnight. startOfDay and dateOnDay combine a day's
 * midnight with an hour:minute string that ReminderItem.normalizeTime checks first. The text
 * helpers compare a timestamp with now and return Chinese duration labels.
 */
package com.fenrilin.babyfeed.data

import java.util.Calendar
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The ID is the prefix, the current milliseconds and the first 6 characters of a random UUID,
 * joined by underscores.
 */
fun newId(prefix: String): String =
    "${prefix}_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(6)}"

fun formatDateTime(epochMs: Long): String {
    val c = Calendar.getInstance().apply { timeInMillis = epochMs }
    // Calendar months start at zero, hence the +1; the output looks like "3/5 08:07".
    return "%d/%d %02d:%02d".format(
        c.get(Calendar.MONTH) + 1,
        c.get(Calendar.DAY_OF_MONTH),
        c.get(Calendar.HOUR_OF_DAY),
        c.get(Calendar.MINUTE),
    )
}

/** 按天分组用的日期键。 */
fun dayKey(epochMs: Long): String {
    val c = Calendar.getInstance().apply { timeInMillis = epochMs }
    return "%04d-%02d-%02d".format(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
}

/** 从日期键还原当天 0 点的时间；键无法解析时返回 null。 */
fun epochFromDayKey(key: String): Long? {
    // mapNotNull drops parts that are not numbers, so a key such as "abcd-03-05" keeps only two
    // numbers and returns null.
    val p = key.split('-').mapNotNull { it.toIntOrNull() }
    if (p.size != 3) return null
    // Calendar is lenient by default, so an out-of-range month or day rolls over into the next
    // period instead of failing.
    return Calendar.getInstance().apply {
        set(Calendar.YEAR, p[0])
        set(Calendar.MONTH, p[1] - 1)
        set(Calendar.DAY_OF_MONTH, p[2])
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}

/** 取某天 0 点的时间戳。 */
fun startOfDay(epochMs: Long): Long {
    val cal = Calendar.getInstance().apply { timeInMillis = epochMs }
    cal.set(Calendar.HOUR_OF_DAY, 0)
    cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    return cal.timeInMillis
}

/**
 * 把「某天 0 点」和一个时间合成同一天的绝对时间戳（时间不合法返回 null）。
 */
fun dateOnDay(dayStartEpochMs: Long, time: String): Long? {
    val hm = ReminderItem.normalizeTime(time) ?: return null
    val p = hm.split(':').mapNotNull { it.toIntOrNull() }
    if (p.size < 2) return null
    return Calendar.getInstance().apply {
        timeInMillis = dayStartEpochMs
        set(Calendar.HOUR_OF_DAY, p[0])
        set(Calendar.MINUTE, p[1])
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}

/** 从某时刻到现在经过的时长文案。 */
fun elapsedText(fromEpochMs: Long, now: Long = System.currentTimeMillis()): String {
    // A start time in the future gives a negative span, which is clamped to 0 and shows "0分钟". For
    // example, 125 minutes gives "2小时5分钟" and 120 gives "2小时".
    val min = TimeUnit.MILLISECONDS.toMinutes((now - fromEpochMs).coerceAtLeast(0))
    return if (min < 60) "${min}分钟"
    else {
        val h = min / 60
        val m = min % 60
        if (m == 0L) "${h}小时" else "${h}小时${m}分钟"
    }
}

/** 从生日到今天的日龄文案。 */
fun ageText(birthEpochMs: Long, now: Long = System.currentTimeMillis()): String {
    // Both times are cut to midnight, so the result counts calendar days, not 24-hour spans.
    val days = ((startOfDay(now) - startOfDay(birthEpochMs)) / TimeUnit.DAYS.toMillis(1)).toInt()
    if (days < 0) return ""
    if (days < 30) return "${days}天"
    // 30.4375 is 365.25/12, the average month length. For example, 45 days gives 1 month and 15
    // days left: "1个月15天".
    val months = (days / 30.4375).toInt()
    val remDays = days - (months * 30.4375).toInt()
    if (months < 24) {
        val part = "${months}个月"
        return if (remDays > 0) "$part${remDays}天" else part
    }
    // For example, 800 days gives 26 months (26×30.4375 truncates to 791, leaving 9 days), so the
    // result is "2岁 2个月 9天".
    val y = months / 12
    val remM = months % 12
    var part = "${y}岁"
    if (remM > 0) part += " ${remM}个月"
    if (remDays > 0) part += " ${remDays}天"
    return part
}

/** 距某时刻的剩余时长（将来）或已过时长（过去）文案。 */
fun untilEventText(atEpochMs: Long, now: Long = System.currentTimeMillis()): String {
    // toMinutes truncates, so 90 minutes ahead gives "1小时后" and anything under a minute gives
    // "0分钟后".
    val diff = atEpochMs - now
    if (diff >= 0) {
        val min = TimeUnit.MILLISECONDS.toMinutes(diff)
        return when {
            min < 60 -> "${min}分钟后"
            min < 24 * 60 -> "${min / 60}小时后"
            else -> "${min / (24 * 60)}天后"
        }
    } else {
        val min = TimeUnit.MILLISECONDS.toMinutes(-diff)
        return when {
            min < 60 -> "${min}分钟前"
            min < 24 * 60 -> "${min / 60}小时前"
            else -> "${min / (24 * 60)}天前"
        }
    }
}
