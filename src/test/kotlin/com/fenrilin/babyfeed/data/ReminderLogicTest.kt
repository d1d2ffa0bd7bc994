/*
 * Plain JUnit tests of ReminderLogic and of the reminder, frequency and text helpers, with the
 * default zone set to Asia/Shanghai so calendar math gives fixed days. The top-level at, HOUR and
 * remind helpers live in this package and are shared with BabyRepositoryTest. Together the tests
 * pin dose marks, due days for interval, weekly and monthly reminders, today's home rows, the
 * archive and purge windows, dose-time resolution, frequency parsing and the Chinese time texts.
 */
package com.fenrilin.babyfeed.data

import com.fenrilin.babyfeed.data.ReminderLogic.isDoseTaken
import java.util.Calendar
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Local time in the default zone; months are 1-based. */
fun at(y: Int, mo: Int, d: Int, h: Int = 0, mi: Int = 0): Long =
    Calendar.getInstance().apply { clear(); set(y, mo - 1, d, h, mi) }.timeInMillis

/**
 * One hour in milliseconds; the windows below are built from it, for example 360 * HOUR for 15
 * days and 720 * HOUR for 30.
 */
const val HOUR = 3_600_000L

/**
 * Builds a reminder whose title equals its id, with frequency and time optional, so one-offs and
 * recurring items come from the same call.
 */
fun remind(id: String, kind: ReminderKind, freq: String? = null, at: Long? = null, baby: String = "b") =
    ReminderItem(id = id, babyId = baby, kind = kind, title = id, frequency = freq, atEpochMs = at)

class ReminderLogicTest {
    // Captured before the zone is changed, so restore puts back the runner's zone.
    private val zone = TimeZone.getDefault()

    @Before fun shanghai() = TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))

    @After fun restore() = TimeZone.setDefault(zone)

    // Dose marks are keyed as id dot slot. The old settings hold a stale mark "x.0" for another id
    // on the 9th and a whole-reminder mark for vd on the 10th.
    @Test
    fun aDoseMarkCountsOnItsDayAndNotTheNext() {
        val item = remind("vd", ReminderKind.supplement, "twiceDaily")
        val old = AppSettings(
            supplementDoseTakenOnDay = mapOf("x.0" to "2024-03-09"),
            supplementTakenOnDay = mapOf("vd" to "2024-03-10"),
        )
        assertTrue(isDoseTaken(old, "vd", 1, "2024-03-10")) // whole-reminder mark covers every slot
        // Completing slot 1 at 21:00 on the 10th keeps the reminder and sets
        // homeTodoCompletedOnce. Slot 1 then counts on the 10th only. Slot 0 is no longer taken,
        // so the whole-reminder mark no longer applies. The unrelated "x.0" entry is dropped.
        val (s, remove) = ReminderLogic.completeHomeTodoSettings(old, item, 1, at(2024, 3, 10, 21))
        assertFalse(remove)
        assertTrue(s.homeTodoCompletedOnce)
        assertTrue(isDoseTaken(s, "vd", 1, "2024-03-10"))
        assertFalse(isDoseTaken(s, "vd", 1, "2024-03-11"))
        assertFalse(isDoseTaken(s, "vd", 0, "2024-03-10"))
        assertFalse("x.0" in s.supplementDoseTakenOnDay)
        val once = remind("c", ReminderKind.checkup, at = at(2024, 3, 10, 8))
        // Completing a one-off checkup returns true as the second value, the signal to remove the
        // reminder.
        assertTrue(ReminderLogic.completeHomeTodoSettings(AppSettings(), once, null, at(2024, 3, 10, 9)).second)
    }

    @Test
    fun intervalWeeklyAndMonthlyDueDays() {
        // With anchor 2024-03-01 and a 2-day interval, the 3rd is due even at 22:00. The 4th is
        // not due, and the 28th of February is not due because it falls before the anchor. With a
        // 14-day interval the 15th is due. A null anchor counts as due.
        assertTrue(ReminderLogic.isIntervalDue(at(2024, 3, 3, 22), "2024-03-01", 2))
        assertFalse(ReminderLogic.isIntervalDue(at(2024, 3, 4), "2024-03-01", 2))
        assertFalse(ReminderLogic.isIntervalDue(at(2024, 2, 28), "2024-03-01", 2))
        assertTrue(ReminderLogic.isIntervalDue(at(2024, 3, 15), "2024-03-01", 14))
        assertTrue(ReminderLogic.isIntervalDue(at(2024, 3, 4), null, 2))
        // everyTwoDays anchored on the 1st is due on the 5th but not the 6th. A disabled reminder
        // is never due, and a once reminder is not recurring.
        val two = remind("s", ReminderKind.supplement, "everyTwoDays").copy(anchorDay = "2024-03-01")
        assertTrue(ReminderLogic.isRecurringDue(at(2024, 3, 5), two))
        assertFalse(ReminderLogic.isRecurringDue(at(2024, 3, 6), two))
        assertFalse(ReminderLogic.isRecurringDue(at(2024, 3, 5), two.copy(enabled = false)))
        assertFalse(ReminderLogic.isRecurringDue(at(2024, 3, 5), remind("o", ReminderKind.custom, "once")))
        // 2024-03-06 is a Wednesday, so the weekly reminder is due then and not on the 7th. With a
        // null weekday, the due day falls back to Monday.
        val weekly = remind("w", ReminderKind.custom, "onceWeekly").copy(weekday = Calendar.WEDNESDAY)
        assertTrue(ReminderLogic.isRecurringDue(at(2024, 3, 6), weekly))
        assertFalse(ReminderLogic.isRecurringDue(at(2024, 3, 7), weekly))
        assertTrue(ReminderLogic.isRecurringDue(at(2024, 3, 4), weekly.copy(weekday = null))) // Monday
        // Day 31 is clamped to the month's last day. It is due on 29 February 2024 but not the
        // 28th, on 28 February 2023, and on 31 March but not the 30th.
        val monthly = remind("m", ReminderKind.custom, "onceMonthly").copy(monthDay = 31)
        assertTrue(ReminderLogic.isRecurringDue(at(2024, 2, 29), monthly))
        assertFalse(ReminderLogic.isRecurringDue(at(2024, 2, 28), monthly))
        assertTrue(ReminderLogic.isRecurringDue(at(2023, 2, 28), monthly))
        assertTrue(ReminderLogic.isRecurringDue(at(2024, 3, 31), monthly))
        assertFalse(ReminderLogic.isRecurringDue(at(2024, 3, 30), monthly))
    }

    @Test
    fun todayHomeTodosRows() {
        val now = at(2024, 3, 10, 9)
        val data = AppData(
            reminders = listOf(
                remind("s2", ReminderKind.supplement, "twiceDaily"),
                remind("s1", ReminderKind.supplement, "onceDaily"),
                remind("s1y", ReminderKind.supplement, "onceDaily"),
                remind("late", ReminderKind.checkup, at = now - 120 * HOUR),
                remind("lateOk", ReminderKind.vaccine, at = now - 119 * HOUR),
                remind("tomorrow", ReminderKind.vaccine, at = at(2024, 3, 11, 0)),
                remind("other", ReminderKind.checkup, at = now, baby = "b2"),
            ),
            settings = AppSettings(
                supplementDoseTakenOnDay = mapOf("s2.0" to "2024-03-10", "s1.0" to "2024-03-10", "s1y.0" to "2024-03-09"),
            ),
        )
        // s1 is marked today and so is hidden, while s1y was marked yesterday and so still shows.
        // The checkup 120 hours past is gone but the vaccine 119 hours past stays. Tomorrow's
        // vaccine and b2's checkup are left out. The rows come sorted by time: lateOk, s1y at
        // 08:00, then s2.
        val rows = ReminderLogic.todayHomeTodos(data, "b", now)
        assertEquals(listOf("lateOk", "s1y", "s2"), rows.map { it.id })
        val s2 = rows[2]
        // s2's slot 0 is taken, so the row points at slot 1 and its time is 20:00 today. A
        // once-daily row carries no dose marks.
        assertEquals(1, s2.doseSlot)
        assertEquals(at(2024, 3, 10, 20), s2.atEpochMs)
        assertEquals(listOf(HomeTodoRow.DoseMark("08:00", true), HomeTodoRow.DoseMark("20:00", false)), s2.doseMarks)
        assertNull(rows[1].doseMarks)
        assertEquals(at(2024, 3, 10, 8), rows[1].atEpochMs)
    }

    @Test
    fun archivePurgeWindowsAndRestore() {
        val t = at(2024, 3, 1, 14, 30)
        val r = remind("c", ReminderKind.checkup, at = t)
        // Archived from 360 hours (15 days) to just under 720 hours, then purged. Days left round
        // up: at 400 hours, 320 hours remain, shown as 14. It never goes below 0, and it is null
        // before archiving starts or before the event time.
        assertFalse(r.isAutoArchived(t + 359 * HOUR))
        assertNull(r.daysUntilAutoPurge(t + 359 * HOUR))
        assertTrue(r.isAutoArchived(t + 360 * HOUR))
        assertEquals(15, r.daysUntilAutoPurge(t + 360 * HOUR))
        assertEquals(14, r.daysUntilAutoPurge(t + 400 * HOUR))
        assertTrue(r.isAutoArchived(t + 719 * HOUR))
        assertFalse(r.shouldAutoPurge(t + 719 * HOUR))
        assertFalse(r.isAutoArchived(t + 720 * HOUR))
        assertTrue(r.shouldAutoPurge(t + 720 * HOUR))
        assertEquals(0, r.daysUntilAutoPurge(t + 800 * HOUR))
        // A disabled reminder is not purged, and a done one is not archived.
        assertFalse(r.copy(enabled = false).shouldAutoPurge(t + 800 * HOUR))
        assertFalse(r.copy(done = true).isAutoArchived(t + 400 * HOUR))
        assertNull(r.daysUntilAutoPurge(t - HOUR))
        // Restoring on 20 March at 10:00 moves the event to the next day at its old 14:30, and the
        // result equals the original with done and enabled back at their defaults. A reminder with
        // no time is given 09:00 on the next day.
        val back = ReminderLogic.restoreArchivedAt(r.copy(done = true, enabled = false), at(2024, 3, 20, 10))
        assertEquals(r.copy(atEpochMs = at(2024, 3, 21, 14, 30)), back)
        assertEquals(at(2024, 3, 21, 9), ReminderLogic.restoreArchivedAt(r.copy(atEpochMs = null), at(2024, 3, 20, 23)).atEpochMs)
    }

    @Test
    fun resolvedDoseTimes() {
        val s = remind("s", ReminderKind.supplement, "twiceDaily")
        // "7:5" is padded to 07:05, and the second slot takes the 20:00 default. An explicit times
        // list wins over time for the slots it covers.
        assertEquals(listOf("07:05", "20:00"), s.copy(time = "7:5").resolvedDoseTimes())
        assertEquals(listOf("10:00", "20:00"), s.copy(time = "11:00", times = listOf("10:00")).resolvedDoseTimes())
        // A full-width colon is accepted, extra times beyond the dose count are cut, a once
        // reminder gets no times, and weekly gets the 08:00 default. An unparsable "x" is kept as
        // given, with defaults filling the other slots.
        assertEquals(listOf("09:00", "14:00", "20:00"), s.copy(frequency = "thriceDaily", times = listOf("9：00")).resolvedDoseTimes())
        assertEquals(listOf("06:30"), s.copy(frequency = "onceDaily", times = listOf("6:30", "12:00")).resolvedDoseTimes())
        assertEquals(emptyList<String>(), remind("o", ReminderKind.custom, "once").resolvedDoseTimes())
        assertEquals(listOf("08:00"), remind("w", ReminderKind.custom, "onceWeekly").resolvedDoseTimes())
        assertEquals(listOf("x", "14:00", "20:00"), remind("c", ReminderKind.custom, "1天3次").copy(times = listOf("x")).resolvedDoseTimes())
    }

    @Test
    fun frequencyParsersFollowTheirOrder() {
        val sup = mapOf(
            null to SupplementFrequency.onceDaily, " " to SupplementFrequency.onceDaily,
            "twiceDaily" to SupplementFrequency.twiceDaily, "2天1次" to SupplementFrequency.everyTwoDays,
            "隔天" to SupplementFrequency.everyTwoDays, "1天3次" to SupplementFrequency.thriceDaily,
            "1天2次" to SupplementFrequency.twiceDaily, "每天两次" to SupplementFrequency.twiceDaily,
            "随意" to SupplementFrequency.onceDaily,
        )
        sup.forEach { (raw, f) -> assertEquals(raw, f, SupplementFrequency.parse(raw)) }
        val custom = mapOf(
            null to CustomFrequency.onceDaily, "onceMonthly" to CustomFrequency.onceMonthly,
            "两周一次" to CustomFrequency.everyTwoWeeks, "二周1次" to CustomFrequency.everyTwoWeeks,
            "每月一次" to CustomFrequency.onceMonthly, "一次性" to CustomFrequency.once,
            "一周一次" to CustomFrequency.onceWeekly, "每天一次" to CustomFrequency.onceDaily,
            "2天1次" to CustomFrequency.everyTwoDays, "1天3次" to CustomFrequency.thriceDaily,
            "1天2次" to CustomFrequency.twiceDaily,
        )
        custom.forEach { (raw, f) -> assertEquals(raw, f, CustomFrequency.parse(raw)) }
    }

    @Test
    fun formattedTexts() {
        val day = at(2024, 3, 5)
        // dayKey and epochFromDayKey round-trip. A bad key gives null, dateOnDay accepts a
        // single-digit hour and a full-width colon, and 25:00 gives null.
        assertEquals("2024-03-05", dayKey(at(2024, 3, 5, 23, 59)))
        assertEquals(day, epochFromDayKey("2024-03-05"))
        assertEquals("2024-12-31", dayKey(epochFromDayKey("2024-12-31")!!))
        assertNull(epochFromDayKey("bad"))
        assertEquals(at(2024, 3, 5, 7, 30), dateOnDay(day, "7:30"))
        assertEquals(at(2024, 3, 5, 8, 15), dateOnDay(day, "08：15"))
        assertNull(dateOnDay(day, "25:00"))
        // 125 minutes reads as 2 hours 5 minutes, and whole hours drop the minutes. A negative
        // span reads as 0 minutes.
        assertEquals("2小时5分钟", elapsedText(day, day + 125 * 60_000))
        assertEquals("2小时", elapsedText(day, day + 2 * HOUR))
        assertEquals("45分钟", elapsedText(day, day + 45 * 60_000))
        assertEquals("0分钟", elapsedText(day + HOUR, day))
        // Larger spans drop to the biggest whole unit: 50 hours ahead reads as 2 days, and 90
        // minutes past reads as 1 hour ago.
        assertEquals("30分钟后", untilEventText(day + 30 * 60_000, day))
        assertEquals("3小时后", untilEventText(day + 3 * HOUR, day))
        assertEquals("2天后", untilEventText(day + 50 * HOUR, day))
        assertEquals("1小时前", untilEventText(day - 90 * 60_000, day))
        assertEquals("3天前", untilEventText(day - 72 * HOUR, day))
        // The 20 hours are ignored, giving 10 days. A birth date after now gives an empty string.
        assertEquals("10天", ageText(at(2024, 1, 1), at(2024, 1, 11, 20)))
        assertEquals("2个月14天", ageText(at(2024, 1, 1), at(2024, 3, 15)))
        assertEquals("2岁 2个月 13天", ageText(at(2022, 1, 1), at(2024, 3, 15)))
        assertEquals("", ageText(at(2024, 3, 16), at(2024, 3, 15)))
    }
}
