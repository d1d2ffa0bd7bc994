package com.fenrilin.babyfeed.ui

import androidx.activity.compose.setContent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.fenrilin.babyfeed.BabyFeedApp
import com.fenrilin.babyfeed.MainActivity
import com.fenrilin.babyfeed.data.Baby
import com.fenrilin.babyfeed.data.FeedRecord
import com.fenrilin.babyfeed.data.FeedType
import com.fenrilin.babyfeed.data.SleepRecord
import com.fenrilin.babyfeed.ui.screens.LogScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Log tab, driven through LogScreen as a user taps and types. */
@RunWith(RobolectricTestRunner::class)
class LogScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val repo get() = BabyFeedApp.getInstance().repository
    private val data get() = repo.data.value

    private fun show(baby: String? = "小米"): String? {
        val id = baby?.let { Baby(name = it, birthDateEpochMs = 0).also(repo::upsertBaby).id }
        rule.activity.setContent { BabyFeedTheme { LogScreen(BabyFeedApp.getInstance()) } }
        return id
    }
    private fun click(t: String) = rule.onNodeWithText(t).performClick()
    private fun clickIn(t: String) = rule.onNodeWithText(t, substring = true).performClick()
    private fun type(label: String, v: String) = rule.onNodeWithText(label).performTextReplacement(v)
    private fun tile(label: String, vararg values: String) =
        values.forEach { rule.onNode(hasText(it) and hasAnySibling(hasText(label))).assertExists() }

    @Test
    fun addAFeedAndOneFromTheLast() {
        show()
        click("添加"); type("奶量 (ml)", "12o"); click("保存")
        assertTrue(data.feeds.isEmpty()) // not a number: not saved, the dialog stays
        rule.onNodeWithText("添加喂养").assertExists()
        type("奶量 (ml)", "120"); click("保存")
        rule.onNodeWithText("配方奶 120.0 ml", substring = true).assertExists()
        tile("配方总量", "120 ml", "1 次")
        click("按上条添加")
        rule.onNodeWithText("奶量 (ml)").assert(hasText("120"))
        click("保存")
        tile("配方总量", "240 ml", "2 次")
        assertEquals(listOf(120.0, 120.0), data.feeds.map { it.amountMl })
    }

    @Test
    fun editAFeedUnderItsIdAndDeleteItAfterConfirm() {
        val baby = show()!!
        val feed = FeedRecord(babyId = baby, type = FeedType.formula, atEpochMs = System.currentTimeMillis(), amountMl = 90.0)
        repo.upsertFeed(feed)
        clickIn("配方奶 90.0 ml")
        rule.onNodeWithText("编辑喂养").assertExists()
        type("奶量 (ml)", "150"); click("保存")
        assertEquals(listOf(feed.id to 150.0), data.feeds.map { it.id to it.amountMl })
        tile("配方总量", "150 ml", "1 次")
        click("删除"); click("取消")
        assertEquals(1, data.feeds.size)
        click("删除"); click("确认删除")
        assertTrue(data.feeds.isEmpty())
        rule.onNodeWithText("暂无记录").assertExists()
        tile("配方总量", "0 ml", "0 次")
    }

    @Test
    fun addAndDeleteADiaper() {
        show()
        click("便便"); click("添加"); click("稀"); type("备注", "奶瓣多"); click("保存")
        assertEquals(listOf("稀" to "奶瓣多"), data.diapers.map { it.status to it.note })
        click("删除"); click("确认删除")
        assertTrue(data.diapers.isEmpty())
        rule.onNodeWithText("暂无记录").assertExists()
    }

    @Test
    fun addASleepAndWakeARunningOne() {
        val baby = show()!!
        click("睡眠"); click("添加"); type("时长 (分钟)", "45"); click("保存")
        rule.onNodeWithText("睡眠 45.0 分钟", substring = true).assertExists()
        repo.upsertSleep(SleepRecord(babyId = baby, startAtEpochMs = System.currentTimeMillis() - 30 * 60000, inProgress = true))
        rule.onNodeWithText("进行中", substring = true).assertExists()
        click("唤醒")
        rule.onNodeWithText("进行中", substring = true).assertDoesNotExist()
        assertEquals(listOf(false, false), data.sleeps.map { it.inProgress })
        assertTrue(data.sleeps.last().durationMin!! in 30.0..31.0)
    }

    @Test
    fun addABabyFromTheEmptyStateAndSwitchBabies() {
        show(baby = null)
        click("点击添加宝宝再记录"); type("名字", "小米"); click("保存")
        assertEquals(listOf("小米"), data.babies.map { it.name })
        rule.onNodeWithText("喂养").assertExists()
        click("小米"); click("添加宝宝"); type("名字", "大米"); click("保存")
        click("小米"); click("大米")
        assertEquals(data.babies.first { it.name == "大米" }.id, data.currentBabyId)
        rule.onNodeWithText("大米").assertExists()
    }
}
