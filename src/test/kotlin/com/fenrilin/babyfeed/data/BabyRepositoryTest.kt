/*
 * Robolectric tests of BabyRepository against the real application context, with the default zone
 * pinned to Asia/Shanghai so day keys and night hours are fixed. Each test drives the repository
 * through its public calls and checks data.value, the toast state and two callbacks, which setUp
 * wires to a list of cancelled reminder ids and a counter of bulk reminder changes. Some tests
 * build a second repository over the same context to show that writes reach storage.
 */
package com.fenrilin.babyfeed.data

import androidx.test.core.app.ApplicationProvider
import com.fenrilin.babyfeed.BabyFeedApp
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BabyRepositoryTest {
    /**
     * Captured when the test object is built, before setUp changes the zone, so restore can put
     * back the runner's own zone.
     */
    private val zone = TimeZone.getDefault()
    private val context get() = ApplicationProvider.getApplicationContext<BabyFeedApp>()
    private lateinit var repo: BabyRepository
    private val cancelled = mutableListOf<String>()
    private var bulk = 0

    @Before fun setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        repo = BabyRepository(context)
        repo.onReminderCancelled = { cancelled += it }
        repo.onRemindersBulkChanged = { bulk++ }
    }

    @After fun restore() = TimeZone.setDefault(zone)

    /**
     * Builds a feed with only the fields the tests vary; baby defaults to "b".
     */
    private fun feed(at: Long, type: FeedType, ml: Double? = null, min: Double? = null, who: String? = null, baby: String = "b") =
        FeedRecord(babyId = baby, type = type, atEpochMs = at, amountMl = ml, durationMin = min, caregiver = who)

    @Test
    fun completeHomeTodoForOneDoseOfTwoAndForAOneOff() {
        val now = System.currentTimeMillis() // the repository purges by the clock
        val pill = remind("vd", ReminderKind.supplement, "twiceDaily")
        val once = remind("c", ReminderKind.custom, "once", at = now - HOUR)
        repo.upsertReminder(pill)
        repo.upsertReminder(once)
        // Marking slot 0 of a twice-daily pill keeps the reminder. Today's row for it then points
        // at slot 1 with marks taken, not taken.
        repo.completeHomeTodo(pill, 0, now)
        assertEquals(listOf(pill, once), repo.data.value.reminders)
        val row = repo.todayHomeTodos("b", now).single { it.id == "vd" }
        assertEquals(1, row.doseSlot)
        assertEquals(listOf(true, false), row.doseMarks!!.map { it.taken })
        repo.completeHomeTodo(once, null, now)
        assertEquals(listOf(pill), repo.data.value.reminders)
        assertEquals(listOf("c"), cancelled)
        assertTrue(repo.data.value.settings.homeTodoTipDismissed)
        // Once both slots are marked, the pill has no row left today.
        repo.completeHomeTodo(pill, 1, now)
        assertEquals(emptyList<String>(), repo.todayHomeTodos("b", now).map { it.id })
    }

    @Test
    fun quickRepeatLastFeedRefusesThenRepeats() {
        val now = at(2024, 3, 10, 9)
        // A repeat is refused with no feeds at all, and also when the latest feed has neither an
        // amount nor a duration: first the formula with no ml, then the breast feed with no
        // minutes. The count staying at 3 shows that a refused repeat adds nothing.
        assertNull(repo.quickRepeatLastFeed("b", now))
        repo.upsertFeed(feed(now - 3 * HOUR, FeedType.breast, min = 12.0))
        repo.upsertFeed(feed(now - 2 * HOUR, FeedType.formula))
        assertNull(repo.quickRepeatLastFeed("b", now))
        repo.upsertFeed(feed(now - HOUR, FeedType.breast))
        assertNull(repo.quickRepeatLastFeed("b", now))
        assertEquals(3, repo.data.value.feeds.size)
        repo.upsertFeed(feed(now - HOUR / 2, FeedType.formula, ml = 120.7, who = "爸爸"))
        // The message drops the fraction, 120.7 ml reads as 120, but the copy made at now keeps
        // 120.7 and the caregiver, and the count goes from 4 to 5.
        assertEquals("已记录配方 120 ml", repo.quickRepeatLastFeed("b", now))
        val added = repo.lastFeed("b")!!
        assertEquals(listOf(now, 120.7, null, "爸爸"), listOf(added.atEpochMs, added.amountMl, added.durationMin, added.caregiver))
        assertEquals(5, repo.data.value.feeds.size)
        assertEquals("已记录配方 120 ml", repo.toast.value)
        // Placed 1 ms after now so that this breast feed, not the repeated formula, is the latest
        // one.
        repo.upsertFeed(feed(now + 1, FeedType.breast, min = 15.0))
        assertEquals("已记录母乳 15 分钟", repo.quickRepeatLastFeed("b", now + 2))
        assertEquals("爸爸", repo.lastFeed("b")!!.caregiver) // the remembered caregiver
    }

    @Test
    fun weekReportCountsNightFeedsAndCaregivers() {
        // Of the six feeds, the one for b2 and the one on March 3, more than seven days before
        // now, are left out, giving 4. Two of the remaining feeds count as night feeds. The 23:00
        // and 05:59 feeds are counted, but the 06:00 and 21:59 feeds are not.
        val now = at(2024, 3, 10, 12)
        listOf(
            feed(at(2024, 3, 9, 23), FeedType.formula, 90.0, who = "妈妈"),
            feed(at(2024, 3, 10, 5, 59), FeedType.breast, min = 10.0, who = "爸爸"),
            feed(at(2024, 3, 10, 6), FeedType.formula, 90.0, who = "妈妈"),
            feed(at(2024, 3, 9, 21, 59), FeedType.formula, 90.0),
            feed(at(2024, 3, 3, 11), FeedType.formula, 90.0, who = "妈妈"),
            feed(at(2024, 3, 9, 23), FeedType.formula, 90.0, who = "妈妈", baby = "b2"),
        ).forEach(repo::upsertFeed)
        repo.upsertDiaper(DiaperRecord(babyId = "b", atEpochMs = at(2024, 3, 10, 8), caregiver = "妈妈"))
        repo.upsertDiaper(DiaperRecord(babyId = "b", atEpochMs = at(2024, 3, 9, 8), status = "稀", caregiver = ""))
        val r = repo.weekReport("b", now)
        // Diapers count toward caregivers too. Mum's 3 is the 23:00 feed, the 06:00 feed and the
        // 08:00 diaper. The 2 unlabelled are the feed with a null caregiver and the diaper with an
        // empty one. The single odd diaper is the one with a status.
        assertEquals(4, r.feedCount)
        assertEquals(2, r.nightFeeds)
        assertEquals(1, r.oddDiapers)
        assertEquals(mapOf("妈妈" to 3, "爸爸" to 1, "未标注" to 2), r.byCaregiver)
    }

    @Test
    fun importDropsPurgedRemindersAndAMalformedFileChangesNothing() {
        val now = System.currentTimeMillis()
        val baby = Baby(id = "b", name = "小米", birthDateEpochMs = now)
        val file = AppData(
            babies = listOf(baby),
            reminders = listOf(
                remind("old", ReminderKind.custom, "once", at = now - 31 * 24 * HOUR),
                remind("archived", ReminderKind.checkup, at = now - 20 * 24 * HOUR),
                remind("pill", ReminderKind.supplement, "onceDaily"),
            ),
        )
        // The once reminder 31 days past is dropped on import. The checkup 20 days past stays,
        // being archived but not yet purged. The imported baby becomes the current one, and one
        // bulk callback fires.
        repo.importJson(kotlinx.serialization.json.Json.encodeToString(AppData.serializer(), file))
        assertEquals(listOf("archived", "pill"), repo.data.value.reminders.map { it.id })
        assertEquals("b", repo.data.value.currentBabyId)
        assertEquals(1, bulk)
        val before = repo.data.value
        // Truncated JSON must throw and leave the in-memory data, the stored copy and the bulk
        // counter all unchanged.
        assertThrows(Exception::class.java) { repo.importJson("{\"babies\": [") }
        assertEquals(before, repo.data.value)
        assertEquals(before, BabyRepository(context).data.value)
        assertEquals(1, bulk)
    }

    @Test
    fun dataLastsAcrossANewRepository() {
        repo.upsertBaby(Baby(id = "b", name = "小米", birthDateEpochMs = at(2024, 1, 1)))
        repo.upsertFeed(feed(at(2024, 3, 10, 9), FeedType.formula, 100.0, who = "外婆"))
        repo.upsertReminder(remind("pill", ReminderKind.supplement, "onceDaily"))
        repo.rememberCaregiver("b", "外婆")
        // A fresh repository over the same context must load equal data, including the current
        // baby and the remembered caregiver.
        val again = BabyRepository(context)
        assertEquals(repo.data.value, again.data.value)
        assertEquals("小米", again.currentBaby()!!.name)
        assertEquals("外婆", again.rememberedCaregiver("b"))
    }
}
