/*
 * Robolectric tests that drive RemindScreen inside MainActivity and inspect the shadow
 * AlarmManager and NotificationManager. Setup inserts a baby born 30 days ago and replaces the
 * activity content with the reminder screen, so the licence gate never appears. One test takes a
 * supplement reminder through add, edit and delete while watching the scheduled alarms. The other
 * fires the only alarm of a vaccine reminder and checks the notification it posts.
 */
package com.fenrilin.babyfeed.remind

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.fenrilin.babyfeed.BabyFeedApp
import com.fenrilin.babyfeed.MainActivity
import com.fenrilin.babyfeed.data.Baby
import com.fenrilin.babyfeed.data.ReminderItem
import com.fenrilin.babyfeed.data.ReminderKind
import com.fenrilin.babyfeed.ui.BabyFeedTheme
import com.fenrilin.babyfeed.ui.screens.RemindScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Saving a reminder sets alarms, deleting cancels them, a fired alarm notifies. */
@RunWith(RobolectricTestRunner::class)
class ReminderAlarmTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = BabyFeedApp.getInstance()
    /**
     * A getter, so each use wraps the AlarmManager of the current app instance.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val baby = Baby(name = "小明", birthDateEpochMs = System.currentTimeMillis() - 30 * 86_400_000L)

    @Before fun show() {
        app.repository.upsertBaby(baby)
        // The composable lambda captures this local value instead of calling the getter when it
        // runs.
        val app = app
        rule.activity.setContent { BabyFeedTheme { RemindScreen(app) } }
    }

    @Test fun savingSetsAlarmsAndDeletingCancelsThem() {
        // Robolectric grants no exact-alarm permission: alarms go through setAlarmClock and the
        // toast asks for the permission, whose settings screen is opened.
        assertFalse(app.reminderScheduler.canScheduleExact())
        assertTrue(alarms.scheduledAlarms.isEmpty())
        rule.onNodeWithText("添加提醒").performClick()
        rule.onNodeWithText("补剂").performClick()
        // The first text field takes the name, and the list item then shows as the kind label
        // joined to that name.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("维生素D")
        rule.onNodeWithText("保存").performClick()
        assertFalse(alarms.scheduledAlarms.isEmpty())
        assertEquals("已保存。请允许「精确闹钟」权限，否则到点可能不响", app.repository.toast.value)
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).nextStartedActivity.action)
        // Saved so that re-saving with exact alarms allowed must replace the alarms, not add to
        // them.
        val count = alarms.scheduledAlarms.size
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        rule.onNodeWithText("补剂 · 维生素D").performClick()
        rule.onNodeWithText("保存").performClick()
        assertEquals("已保存并设置到点提醒", app.repository.toast.value)
        assertEquals(count, alarms.scheduledAlarms.size)
        rule.onNodeWithText("删除").performClick()
        rule.onNodeWithText("确认删除").performClick()
        // After the delete is confirmed, no alarm may remain.
        assertEquals(emptyList<Any>(), alarms.scheduledAlarms)
    }

    @Test fun aFiredAlarmPostsANotificationThatOpensTheApp() {
        // One hour ahead, so exactly one alarm is expected.
        app.repository.upsertReminder(ReminderItem(babyId = baby.id, kind = ReminderKind.vaccine, title = "乙肝二针",
            atEpochMs = System.currentTimeMillis() + 3_600_000))
        // The stored PendingIntent is sent directly instead of advancing time, and idling the main
        // looper lets the receiver post the notification.
        alarms.scheduledAlarms.single().operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val posted: Notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("乙肝二针", posted.extras.getString(Notification.EXTRA_TITLE))
        // The notification text joins the baby's name and the kind label.
        assertEquals("小明 · 疫苗", posted.extras.getString(Notification.EXTRA_TEXT))
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent!!).savedIntent.component!!.className)
    }
}
