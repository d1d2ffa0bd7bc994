package com.fenrilin.babyfeed.ui

import androidx.activity.compose.setContent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.fenrilin.babyfeed.BabyFeedApp
import com.fenrilin.babyfeed.MainActivity
import com.fenrilin.babyfeed.data.Baby
import com.fenrilin.babyfeed.data.FeedRecord
import com.fenrilin.babyfeed.data.FeedType
import com.fenrilin.babyfeed.data.HOUR
import com.fenrilin.babyfeed.data.ReminderItem
import com.fenrilin.babyfeed.data.ReminderKind
import com.fenrilin.babyfeed.ui.screens.HomeScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = BabyFeedApp.getInstance()
    private val repo get() = app.repository
    private val now = System.currentTimeMillis()
    private val b = "b1"

    private fun event(kind: ReminderKind, title: String, at: Long) =
        ReminderItem(babyId = b, kind = kind, title = title, atEpochMs = at)

    /** A baby, [r] stored through the repository, then the real screen. */
    private fun start(vararg r: ReminderItem) {
        repo.upsertBaby(Baby(id = b, name = "小米", birthDateEpochMs = now - 30 * 24 * HOUR))
        r.forEach(repo::upsertReminder)
        rule.activity.setContent { BabyFeedTheme { HomeScreen(app) } }
    }

    /** The page scrolls: a row below the fold is scrolled to before the tap. */
    private fun click(node: SemanticsNodeInteraction) = node.performScrollTo().performClick()

    @Test
    fun quickRecordsLandInDataTilesAndToast() {
        repo.upsertFeed(FeedRecord(babyId = b, type = FeedType.formula, atEpochMs = now - 3 * HOUR, amountMl = 120.0))
        start()
        rule.onNodeWithText("3小时").assertExists()
        click(rule.onNodeWithText("重复上次喂养"))
        rule.onNodeWithText("0分钟").assertExists()
        assertEquals(2, repo.data.value.feeds.count { it.amountMl == 120.0 })
        assertEquals("已记录配方 120 ml", repo.toast.value)

        rule.onNodeWithText("0 次").assertExists()
        click(rule.onNodeWithText("正常嘘嘘"))
        rule.onNodeWithText("1 次").assertExists()
        assertEquals("正常", repo.data.value.diapers.single().status)
        assertEquals("已记录嘘嘘（正常）", repo.toast.value)

        rule.onNodeWithText("0 分").assertExists()
        rule.onNodeWithText("睡眠分钟").performTextInput("45")
        click(rule.onNodeWithText("补记睡眠"))
        rule.onNodeWithText("45 分").assertExists()
        assertEquals(45.0, repo.data.value.sleeps.single().durationMin!!, 0.0)
        assertEquals("已补记睡眠 45 分钟", repo.toast.value)
    }

    @Test
    fun twiceDailySupplementMarksEachDoseThenLeaves() {
        start(ReminderItem(babyId = b, kind = ReminderKind.supplement, title = "维D", frequency = "twiceDaily", times = listOf("08:00", "20:00")))
        rule.onNodeWithText("08:00 / 20:00").assertExists()
        click(rule.onNodeWithText("完成本次"))
        rule.onNodeWithText("08:00 ✓ / 20:00").assertExists()
        click(rule.onNodeWithText("完成本次"))
        rule.onNodeWithText("维D").assertDoesNotExist()
    }

    @Test
    fun completingOneOffItemsRemovesThem() {
        start(event(ReminderKind.checkup, "体检", now - 60_000), event(ReminderKind.vaccine, "疫苗", now - 100 * HOUR))
        repeat(2) { click(rule.onAllNodesWithText("完成").onFirst()) }
        rule.onNodeWithText("体检").assertDoesNotExist()
        rule.onNodeWithText("疫苗").assertDoesNotExist()
        rule.onNodeWithText("今日暂无待办").assertExists()
        assertTrue(repo.data.value.reminders.isEmpty())
    }

    @Test
    fun upcomingAndOverdueItemsAreListedAndOverdueOpensTab2() {
        start(event(ReminderKind.vaccine, "乙肝", now + 48 * HOUR), event(ReminderKind.checkup, "体检", now - 2 * HOUR))
        rule.onNodeWithText("即将到来").assertExists()
        rule.onNodeWithText("疫苗 · 乙肝", substring = true).assertExists()
        click(rule.onNodeWithText("1 项已过期", substring = true))
        assertEquals(2, app.navigateToTab.value)
    }

    @Test
    fun tipDismisses() {
        start(event(ReminderKind.checkup, "体检", now - 60_000))
        click(rule.onNodeWithText("知道了"))
        rule.onNodeWithText("知道了").assertDoesNotExist()
        rule.onNodeWithText("明天会再出现", substring = true).assertDoesNotExist()
        assertTrue(repo.data.value.settings.homeTodoTipDismissed)
    }
}
