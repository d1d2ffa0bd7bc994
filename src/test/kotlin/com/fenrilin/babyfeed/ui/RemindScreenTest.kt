package com.fenrilin.babyfeed.ui

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.fenrilin.babyfeed.BabyFeedApp
import com.fenrilin.babyfeed.MainActivity
import com.fenrilin.babyfeed.data.Baby
import com.fenrilin.babyfeed.data.CustomFrequency
import com.fenrilin.babyfeed.data.ReminderItem
import com.fenrilin.babyfeed.data.ReminderKind
import com.fenrilin.babyfeed.data.SupplementFrequency
import com.fenrilin.babyfeed.data.dayKey
import com.fenrilin.babyfeed.data.formatDateTime
import com.fenrilin.babyfeed.ui.screens.RemindScreen
import com.fenrilin.babyfeed.ui.screens.formatYmd
import java.text.SimpleDateFormat
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

private const val DAY = 86_400_000L

/** The Reminders tab through the real RemindScreen; a tall, wide screen shows every chip. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h1500dp")
class RemindScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val repo get() = BabyFeedApp.getInstance().repository
    private val baby = Baby(name = "小明", birthDateEpochMs = System.currentTimeMillis() - 60 * DAY)
    private val today = dayKey(System.currentTimeMillis())
    private val tomorrow = formatYmd(System.currentTimeMillis() + DAY)
    private fun at(ymdHm: String) = SimpleDateFormat("yyyy-MM-dd HH:mm").parse(ymdHm)!!.time
    private fun item(id: String) = repo.data.value.reminders.single { it.id == id }

    @Before fun show() {
        repo.upsertBaby(baby)
        val app = BabyFeedApp.getInstance()
        rule.activity.setContent { BabyFeedTheme { RemindScreen(app) } }
    }

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    private fun type(label: String, value: String) = rule.onNodeWithText(label).performTextReplacement(value)
    private fun shown(text: String) = rule.onNodeWithText(text, substring = true).assertExists()

    /** 添加提醒, pick [kind], type [title], run [fill], 保存; returns the one new reminder. */
    private fun add(kind: String, title: String, fill: () -> Unit = {}): ReminderItem {
        val before = repo.data.value.reminders.map { it.id }
        tap("添加提醒")
        tap(kind)
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(title)
        fill()
        tap("保存")
        rule.onNodeWithText("保存").assertDoesNotExist()
        return repo.data.value.reminders.single { it.id !in before }.also {
            assertEquals(baby.id, it.babyId); assertEquals(today, it.anchorDay)
            shown("${it.kind.label} · $title")
        }
    }

    @Test fun addsACheckupAtThePickedDateAndTime() {
        val r = add("体检", "六月体检") { type("日期 (yyyy-MM-dd)", tomorrow); type("时间 (HH:mm)", "09:30") }
        assertEquals(ReminderKind.checkup, r.kind)
        assertEquals(at("$tomorrow 09:30"), r.atEpochMs)
        shown(formatDateTime(r.atEpochMs!!))
    }

    @Test fun addsATwiceDailySupplement() {
        val r = add("补剂", "维生素D") { tap("1天2次"); type("第2次提醒时间 (HH:mm)（共2次/日）", "20:30") }
        assertEquals(SupplementFrequency.twiceDaily.name, r.frequency)
        assertEquals(listOf("08:00", "20:30"), r.times)
        assertEquals(0L, r.atEpochMs)
        shown("08:00、20:30 · 1天2次")
    }

    @Test fun addsAWeeklyCustomAndAOneOffCustom() {
        val weekly = add("自定义", "泡澡") { tap("一周1次"); type("提醒时间 (HH:mm)", "21:30"); tap("周三") }
        assertEquals(CustomFrequency.onceWeekly.name, weekly.frequency)
        assertEquals("21:30", weekly.time)
        assertEquals(Calendar.WEDNESDAY, weekly.weekday)
        shown("21:30 · 一周1次 · 每周三")
        val once = add("自定义", "剪指甲") { tap("一次性"); type("日期 (yyyy-MM-dd)", tomorrow); type("时间 (HH:mm)", "18:05") }
        assertEquals(CustomFrequency.once.name, once.frequency)
        assertEquals(at("$tomorrow 18:05"), once.atEpochMs)
        shown(formatDateTime(once.atEpochMs!!))
    }

    @Test fun aBlankTitleIsNotSaved() {
        tap("添加提醒")
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("   ")
        tap("保存")
        rule.onNodeWithText("编辑提醒").assertDoesNotExist()
        rule.onNodeWithText("保存").assertExists()
        assertEquals(emptyList<ReminderItem>(), repo.data.value.reminders)
        tap("取消")
        shown("暂无提醒")
    }

    @Test fun anEditKeepsIdFrequencyTimeAndAnchorDay() {
        val pill = ReminderItem(babyId = baby.id, kind = ReminderKind.supplement, title = "钙", frequency = "twiceDaily",
            times = listOf("07:00", "19:00"), anchorDay = "2024-01-01")
        val once = ReminderItem(babyId = baby.id, title = "打电话", frequency = "once",
            atEpochMs = System.currentTimeMillis() + 3 * DAY + 1234, anchorDay = "2024-02-02")
        repo.upsertReminder(pill); repo.upsertReminder(once)
        for ((old, new) in listOf(pill to "钙片", once to "回电话")) {
            tap("${old.kind.label} · ${old.title}")
            rule.onNodeWithText("编辑提醒").assertExists()
            rule.onNodeWithText(old.title).performTextReplacement(new)
            tap("保存")
            val saved = item(old.id)
            assertEquals(listOf(new, old.frequency, old.anchorDay), listOf(saved.title, saved.frequency, saved.anchorDay))
            assertEquals(old.times ?: emptyList<String>(), saved.times)
            if (old === once) assertEquals(old.atEpochMs, saved.atEpochMs)
            shown("${old.kind.label} · $new")
        }
    }

    @Test fun deleteAsksForConfirmation() {
        val r = add("疫苗", "乙肝二针")
        tap("删除"); tap("取消")
        assertEquals(r, item(r.id))
        tap("删除"); tap("确认删除")
        assertEquals(emptyList<ReminderItem>(), repo.data.value.reminders)
        shown("暂无提醒")
    }

    @Test fun anArchivedOneOffIsRestoredToTomorrow() {
        val old = ReminderItem(babyId = baby.id, kind = ReminderKind.checkup, title = "满月体检",
            atEpochMs = System.currentTimeMillis() - 20 * DAY)
        repo.upsertReminder(old)
        shown("已归档"); shown("10 天后自动删除")
        tap("恢复")
        val back = item(old.id)
        assertEquals(formatYmd(System.currentTimeMillis() + DAY), formatYmd(back.atEpochMs!!))
        assertEquals(listOf(back), repo.activeReminders(baby.id))
        rule.onNodeWithText("已归档").assertDoesNotExist()
        shown(formatDateTime(back.atEpochMs!!))
    }
}
