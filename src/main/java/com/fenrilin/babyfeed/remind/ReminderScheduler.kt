/*
 * Schedules Android alarms for reminders, turning each reminder's kind and frequency into a batch
 * of future alarms within a fixed horizon. Every alarm is a broadcast PendingIntent to
 * ReminderReceiver whose request code is the hash of a text key built from the reminder id plus a
 * slot, day or month, so cancel can rebuild the same keys and clear them without stored state.
 * Call schedule whenever a reminder changes, because it clears the old batch before building the
 * new one. The horizon constants in the companion must stay within the ranges cancel walks, or
 * alarms outside those ranges are never cleared.
 */
package com.fenrilin.babyfeed.remind

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.fenrilin.babyfeed.data.Baby
import com.fenrilin.babyfeed.data.CustomFrequency
import com.fenrilin.babyfeed.data.ReminderItem
import com.fenrilin.babyfeed.data.ReminderKind
import com.fenrilin.babyfeed.data.SupplementFrequency
import com.fenrilin.babyfeed.data.dateOnDay
import com.fenrilin.babyfeed.data.dayKey
import com.fenrilin.babyfeed.data.epochFromDayKey
import com.fenrilin.babyfeed.data.startOfDay

/**
 * 通用闹钟调度器。
 *
 * 支持种类：
 * - 复查/疫苗：一次性，已自动归档的不再排程
 * - 补充营养：每日 N 片（按 doseTimes）、每两天一片（按锚点日）
 * - 自定义：单次、每日 N 次、每两天、每周、每两周、每月
 */
class ReminderScheduler(private val context: Context) {

    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * Skipped means nothing was set (disabled, done, archived or purge-due). Ok can still mean no
     * alarm was set, for example when a one-shot time has already passed. NeedExactAlarmPermission
     * means alarms went through the fallback path in setExactAlarm.
     */
    enum class ScheduleResult { Ok, Skipped, NeedExactAlarmPermission }

    /**
     * Below Android 12 (S), exact alarms need no special permission, so this returns true.
     */
    fun canScheduleExact(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) alarmManager.canScheduleExactAlarms()
        else true

    fun openExactAlarmSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        // FLAG_ACTIVITY_NEW_TASK is needed because the context need not be an Activity;
        // runCatching drops the failure if no screen handles the intent.
        val intent = Intent(
            android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(intent) }
    }

    /** 重建该条提醒的全部未来闹钟。 */
    fun schedule(item: ReminderItem, babyName: String?): ScheduleResult {
        // Clearing first means that disabling or editing a reminder removes its stale alarms even
        // when the checks below skip rescheduling.
        cancel(item.id)
        if (!item.enabled || item.done) return ScheduleResult.Skipped
        if (item.isAutoArchived() || item.shouldAutoPurge()) return ScheduleResult.Skipped

        when (item.kind) {
            ReminderKind.checkup, ReminderKind.vaccine ->
                scheduleOneShot(item, item.atEpochMs, babyName)

            ReminderKind.supplement -> scheduleSupplement(item, babyName)

            ReminderKind.custom -> scheduleCustom(item, babyName)

        }
        // The permission state is checked after scheduling, so alarms may already have been set
        // through the fallback.
        return if (canScheduleExact()) ScheduleResult.Ok else ScheduleResult.NeedExactAlarmPermission
    }

    /** 重排全部提醒。 */
    fun rescheduleAll(items: List<ReminderItem>, babies: List<Baby> = emptyList()) {
        // A reminder whose babyId matches no baby still gets scheduled, with a null name; per-item
        // results are discarded.
        items.forEach { item ->
            val baby = babies.firstOrNull { it.id == item.babyId }
            schedule(item, baby?.name)
        }
    }

    private fun scheduleOneShot(item: ReminderItem, at: Long?, babyName: String?) {
        if (at == null || at <= System.currentTimeMillis()) return
        setExactAlarm(onceKey(item.id), at, item, babyName)
    }

    private fun scheduleSupplement(item: ReminderItem, babyName: String?) {
        val times = item.resolvedDoseTimes()
        if (times.isEmpty()) return
        // The every-two-days mode uses only the first dose time; any other frequency gets a slot
        // for every time on every day.
        if (item.supplementFrequency == SupplementFrequency.everyTwoDays) {
            scheduleIntervalDays(item, times.first(), intervalDays = 2, babyName = babyName)
        } else {
            scheduleDailyDoseSlots(item, times, babyName)
        }
    }

    private fun scheduleCustom(item: ReminderItem, babyName: String?) {
        when (item.customFrequency) {
            CustomFrequency.once -> scheduleOneShot(item, item.atEpochMs, babyName)
            CustomFrequency.onceDaily,
            CustomFrequency.twiceDaily,
            CustomFrequency.thriceDaily -> scheduleDailyDoseSlots(item, item.resolvedDoseTimes(), babyName)
            CustomFrequency.everyTwoDays ->
                scheduleIntervalDays(item, item.resolvedDoseTimes().firstOrNull() ?: return, intervalDays = 2, babyName)
            CustomFrequency.onceWeekly -> scheduleWeekly(item, babyName)
            CustomFrequency.everyTwoWeeks ->
                scheduleIntervalDays(item, item.resolvedDoseTimes().firstOrNull() ?: return, intervalDays = 14, babyName)
            CustomFrequency.onceMonthly -> scheduleMonthly(item, babyName)
        }
    }

    /**
     * Days 0 through 14 inclusive give 15 days; a day and time that is already past, or that
     * dateOnDay cannot resolve, is skipped. doseSlot is sent only when there are several times, so
     * single-time reminders carry no slot extra.
     */
    private fun scheduleDailyDoseSlots(item: ReminderItem, times: List<String>, babyName: String?) {
        val now = System.currentTimeMillis()
        val today = startOfDay(now)
        for (d in 0..DAILY_HORIZON_DAYS) {
            val day = today + d * DAY_MS
            for (slotIdx in times.indices) {
                val hhmm = times[slotIdx]
                val at = dateOnDay(day, hhmm) ?: continue
                if (at <= now) continue
                setExactAlarm(
                    doseKey(item.id, slotIdx, dayKey(day)),
                    at, item, babyName,
                    doseSlot = if (times.size > 1) slotIdx else null,
                    doseTime = hhmm
                )
            }
        }
    }

    private fun scheduleIntervalDays(
        item: ReminderItem,
        hhmm: String,
        intervalDays: Int,
        babyName: String?
    ) {
        if (intervalDays <= 0) return
        val now = System.currentTimeMillis()
        // With no anchor day, today becomes the anchor, so the cycle starts today.
        val anchorKey = item.anchorDay ?: dayKey(now)
        val anchor = epochFromDayKey(anchorKey) ?: return
        // 至少扫描 60 天
        val horizon = (intervalDays * 8).coerceAtLeast(60)
        val today = startOfDay(now)
        val anchorStart = startOfDay(anchor)
        for (d in 0 until horizon) {
            val day = today + d * DAY_MS
            val diffDays = (day - anchorStart) / DAY_MS
            if (diffDays < 0) continue
            // Example with interval 2: the anchor is three days ago, so today has diff 3 and is
            // skipped, tomorrow has diff 4 and is scheduled, then every second day after.
            if (diffDays % intervalDays != 0L) continue
            val at = dateOnDay(day, hhmm) ?: continue
            if (at <= now) continue
            setExactAlarm(dayKeyed(item.id, dayKey(day)), at, item, babyName)
        }
    }

    private fun scheduleWeekly(item: ReminderItem, babyName: String?) {
        val hhmm = item.resolvedDoseTimes().firstOrNull() ?: return
        // Calendar.MONDAY is the default when no weekday is set; DAY_OF_WEEK uses Calendar's
        // numbering.
        val weekday = item.weekday ?: java.util.Calendar.MONDAY
        val now = System.currentTimeMillis()
        val today = startOfDay(now)
        val cal = java.util.Calendar.getInstance()
        var found = 0
        var dayEpoch = today
        // 最多迭代 77 次，至多排 WEEKLY_HORIZON_WEEKS 周
        repeat(7 * 11) {
            cal.timeInMillis = dayEpoch
            if (cal.get(java.util.Calendar.DAY_OF_WEEK) == weekday) {
                val at = dateOnDay(dayEpoch, hhmm)
                if (at != null && at > now) {
                    setExactAlarm(dayKeyed(item.id, dayKey(dayEpoch)), at, item, babyName)
                }
                found += 1
                if (found >= WEEKLY_HORIZON_WEEKS) return
                dayEpoch += DAY_MS * 7
            } else {
                dayEpoch += DAY_MS
            }
        }
    }

    private fun scheduleMonthly(item: ReminderItem, babyName: String?) {
        val hhmm = item.resolvedDoseTimes().firstOrNull() ?: return
        val dayWanted = item.monthDay ?: 1
        val now = System.currentTimeMillis()
        // Starting at midnight on day 1 of the current month keeps the month arithmetic below from
        // rolling over.
        val cal = java.util.Calendar.getInstance().apply {
            timeInMillis = now
            set(java.util.Calendar.DAY_OF_MONTH, 1)
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }
        repeat(MONTHLY_HORIZON_MONTHS) { offset ->
            val trial = cal.clone() as java.util.Calendar
            trial.add(java.util.Calendar.MONTH, offset)
            // The wanted day and the trial month go to ReminderItem.clampedDayOfMonth, and its
            // result becomes the day used.
            val clamped = ReminderItem.clampedDayOfMonth(dayWanted, trial.timeInMillis)
            trial.set(java.util.Calendar.DAY_OF_MONTH, clamped)
            // An unresolvable time skips only this month, not the remaining ones.
            val at = dateOnDay(trial.timeInMillis, hhmm) ?: return@repeat
            if (at > now) {
                // Keying by year-month gives each month one alarm slot.
                setExactAlarm(monthKeyed(item.id, monthKey(trial.timeInMillis)), at, item, babyName)
            }
        }
    }

    fun cancel(id: String) {
        val now = System.currentTimeMillis()
        val today = startOfDay(now)
        cancelKey(onceKey(id))
        // Slots 0 to 2 over days -1 to 15 span the 0 to 14 day window that scheduleDailyDoseSlots
        // uses, with one spare day on each side.
        for (slotIdx in 0..2) {
            for (d in -1..(DAILY_HORIZON_DAYS + 1)) {
                cancelKey(doseKey(id, slotIdx, dayKey(today + d * DAY_MS)))
            }
        }
        // Days -5 to 140 span both the interval horizon (at most 112 days for the 14-day mode) and
        // the weekly scan.
        for (d in -5..(DAILY_HORIZON_DAYS * 10)) {
            cancelKey(dayKeyed(id, dayKey(today + d * DAY_MS)))
        }
        // 月度：从上月到之后 15 个月
        val cal = java.util.Calendar.getInstance().apply {
            timeInMillis = now
            set(java.util.Calendar.DAY_OF_MONTH, 1)
        }
        // Month offsets -1 to 15 span the offsets 0 to 13 that scheduleMonthly uses.
        for (off in -1..(MONTHLY_HORIZON_MONTHS + 1)) {
            val trial = cal.clone() as java.util.Calendar
            trial.add(java.util.Calendar.MONTH, off)
            cancelKey(monthKeyed(id, monthKey(trial.timeInMillis)))
        }
    }

    // --- internals ---

    private fun setExactAlarm(
        key: String,
        at: Long,
        item: ReminderItem,
        babyName: String?,
        doseSlot: Int? = null,
        doseTime: String? = null
    ) {
        // Android matches a PendingIntent by request code, action and component, not extras, so
        // the same key always maps to the same alarm and FLAG_UPDATE_CURRENT replaces its extras.
        val requestCode = key.hashCode()
        val pi = buildPendingIntent(requestCode, item, babyName, doseSlot, doseTime)
        try {
            if (canScheduleExact()) {
                // If exact alarms are not permitted, an alarm-clock alarm is tried. On
                // SecurityException the alarm-clock call is tried again, and if that fails an
                // inexact while-idle alarm is set.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            } else {
                alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(at, pi), pi)
            }
        } catch (se: SecurityException) {
            try {
                alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(at, pi), pi)
            } catch (_: Exception) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            }
        }
    }

    private fun cancelKey(key: String) {
        val requestCode = key.hashCode()
        // The intent is rebuilt without extras because matching ignores them. getBroadcast creates
        // the PendingIntent if it is absent, and both cancels then clear it.
        val intent = Intent(context, ReminderReceiver::class.java).apply { action = ACTION_FIRE }
        val pi = PendingIntent.getBroadcast(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.cancel(pi)
        pi.cancel()
    }

    private fun buildPendingIntent(
        requestCode: Int,
        item: ReminderItem,
        babyName: String?,
        doseSlot: Int?,
        doseTime: String?
    ): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            action = ACTION_FIRE
            putExtra(EXTRA_ID, item.id)
            putExtra(EXTRA_TITLE, item.title)
            putExtra(EXTRA_KIND, item.kind.name)
            putExtra(EXTRA_BABY_NAME, babyName)
            if (doseSlot != null) putExtra(EXTRA_DOSE_SLOT, doseSlot)
            if (doseTime != null) putExtra(EXTRA_DOSE_TIME, doseTime)
        }
        return PendingIntent.getBroadcast(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun onceKey(id: String) = "remind.once.$id"
    private fun doseKey(id: String, slot: Int, dayKey: String) = "remind.dose.$id.$slot.$dayKey"
    private fun dayKeyed(id: String, dayKey: String) = "remind.day.$id.$dayKey"
    private fun monthKeyed(id: String, monthKey: String) = "remind.month.$id.$monthKey"
    private fun monthKey(epochMs: Long): String {
        val c = java.util.Calendar.getInstance().apply { timeInMillis = epochMs }
        // Calendar months count from zero, hence +1; the format gives a four-digit year and a
        // two-digit month.
        return "%04d-%02d".format(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1)
    }

    companion object {
        /**
         * Used both when building and when cancelling, so the two intents match.
         */
        const val ACTION_FIRE = "com.example.babyfeed.REMINDER_FIRE"
        const val EXTRA_ID = "reminder_id"
        const val EXTRA_TITLE = "reminder_title"
        const val EXTRA_KIND = "reminder_kind"
        const val EXTRA_BABY_NAME = "baby_name"
        const val EXTRA_DOSE_SLOT = "dose_slot"
        const val EXTRA_DOSE_TIME = "dose_time"

        const val CHANNEL_ID = "babyfeed_reminders"
        /**
         * These horizons must stay inside the ranges cancel walks.
         */
        private const val DAILY_HORIZON_DAYS = 14
        private const val WEEKLY_HORIZON_WEEKS = 10
        private const val MONTHLY_HORIZON_MONTHS = 14
        private const val DAY_MS = 24L * 60 * 60 * 1000

        fun ensureChannel(context: Context) {
            val mgr = context.getSystemService(NotificationManager::class.java) ?: return
            // An existing channel is left as it is, so later changes to its name, importance or
            // vibration here do not reach devices that already have it.
            if (mgr.getNotificationChannel(CHANNEL_ID) != null) return
            val channel = NotificationChannel(CHANNEL_ID, "宝宝喂养提醒", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "体检、疫苗、补剂等到点提醒"
                enableVibration(true)
                setShowBadge(true)
            }
            mgr.createNotificationChannel(channel)
        }
    }
}
