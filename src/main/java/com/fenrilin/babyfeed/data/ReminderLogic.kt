package com.fenrilin.babyfeed.data

import java.util.Calendar

/**
 * 提醒 / 待办逻辑。
 */
object ReminderLogic {

    /** 首页：已过期超过此小时数的具体日期事项不再显示 */
    const val HOME_OVERDUE_HIDE_HOURS = 24 * 5.0

    /**
     * Joins the id and the slot index with a dot, so id "r1" and slot 2 give "r1.2".
     * completeHomeTodoSettings writes keys in this form and isDoseTaken reads them.
     */
    fun doseTakenKey(reminderId: String, slot: Int) = "$reminderId.$slot"

    fun isDoseTaken(settings: AppSettings, reminderId: String, slot: Int, dayKey: String): Boolean {
        // A slot counts as taken only when its stored day key equals the queried day, so marks
        // from an earlier day read as not taken without being deleted.
        if (settings.supplementDoseTakenOnDay[doseTakenKey(reminderId, slot)] == dayKey) return true
        // 也接受按提醒整体记录的当日服用
        return settings.supplementTakenOnDay[reminderId] == dayKey
    }

    fun isIntervalDue(onEpochMs: Long, anchorDay: String?, intervalDays: Int): Boolean {
        // A zero or negative interval makes every day due.
        if (intervalDays <= 0) return true
        // With no anchor, the checked day becomes its own anchor, so the difference is 0 and the
        // day is due.
        val anchor = anchorDay ?: dayKey(onEpochMs)
        // If the anchor cannot be turned into a time, the day also counts as due.
        val anchorMs = epochFromDayKey(anchor) ?: return true
        // Counts whole days between the two day starts. With the anchor on Monday, Thursday gives
        // 3, and 3 % 2 != 0 means it is not due.
        val daysDiff = ((startOfDay(onEpochMs) - startOfDay(anchorMs)) / 86_400_000L).toInt()
        // Days before the anchor are never due.
        if (daysDiff < 0) return false
        return daysDiff % intervalDays == 0
    }

    fun isRecurringDue(onEpochMs: Long, item: ReminderItem): Boolean {
        if (!item.isRecurringTodo || !item.enabled) return false
        if (item.kind == ReminderKind.supplement) {
            return when (item.supplementFrequency) {
                // everyTwoDays is the only supplement frequency with an interval rule; every other
                // supplement frequency is due each day.
                SupplementFrequency.everyTwoDays -> isIntervalDue(onEpochMs, item.anchorDay, 2)
                else -> true
            }
        }
        return when (item.customFrequency) {
            CustomFrequency.once -> false
            CustomFrequency.onceDaily, CustomFrequency.twiceDaily, CustomFrequency.thriceDaily -> true
            CustomFrequency.everyTwoDays -> isIntervalDue(onEpochMs, item.anchorDay, 2)
            CustomFrequency.onceWeekly -> {
                val c = Calendar.getInstance().apply { timeInMillis = onEpochMs }
                // Uses Calendar weekday numbering, where Sunday is 1 and Saturday is 7, and falls
                // back to Monday when no weekday is set.
                c.get(Calendar.DAY_OF_WEEK) == (item.weekday ?: Calendar.MONDAY)
            }
            CustomFrequency.everyTwoWeeks -> isIntervalDue(onEpochMs, item.anchorDay, 14)
            CustomFrequency.onceMonthly -> {
                val c = Calendar.getInstance().apply { timeInMillis = onEpochMs }
                // The target comes from clampedDayOfMonth, using monthDay (or 1 if unset) and the
                // checked date.
                val targetDay = ReminderItem.clampedDayOfMonth(item.monthDay ?: 1, onEpochMs)
                c.get(Calendar.DAY_OF_MONTH) == targetDay
            }
        }
    }

    /** 首页：今日待办（今日到期的重复待办，以及今日及之前的具体日期事项） */
    fun todayHomeTodos(data: AppData, babyId: String, now: Long = System.currentTimeMillis()): List<HomeTodoRow> {
        val today = startOfDay(now)
        val todayKey = dayKey(now)
        val recurring = data.reminders.filter { r ->
            r.babyId == babyId && r.isRecurringTodo && r.enabled && isRecurringDue(now, r)
        }.mapNotNull { r ->
            val times = r.resolvedDoseTimes()
            // Keeps at least one slot when no dose times resolve, and that slot's time then falls
            // back to "08:00".
            val slotCount = times.size.coerceAtLeast(1)
            val doseMarks = (0 until slotCount).map { slot ->
                val timeStr = times.getOrNull(slot) ?: times.firstOrNull() ?: "08:00"
                HomeTodoRow.DoseMark(timeStr, isDoseTaken(data.settings, r.id, slot, todayKey))
            }
            val allTaken = doseMarks.all { it.taken }
            if (allTaken) return@mapNotNull null
            val firstPending = doseMarks.indexOfFirst { !it.taken }
            val pendingSlot = firstPending.coerceAtLeast(0)
            val pendingTime = doseMarks[pendingSlot].time
            // The row's time is today's first pending dose, and dose marks are attached only when
            // there is more than one slot.
            HomeTodoRow(r, dateOnDay(today, pendingTime), pendingSlot, doseMarks.takeIf { slotCount > 1 })
        }
        val events = data.reminders.filter { r ->
            r.babyId == babyId && r.isOneShotEvent && r.enabled && !r.done &&
                !r.isAutoArchived(now) && !r.shouldAutoPurge(now)
        }.mapNotNull { r ->
            val t = r.atEpochMs ?: return@mapNotNull null
            val d = startOfDay(t)
            // Events on later days are left to upcomingHomeTodos, while events on earlier days
            // stay until hidden.
            if (d > today) return@mapNotNull null
            // Hides an event once it is 120 hours old, which is 432,000,000 ms.
            val hidden = t < now && (now - t) >= HOME_OVERDUE_HIDE_HOURS * 3_600_000L
            if (hidden) return@mapNotNull null
            HomeTodoRow(r, t)
        }
        // Rows with no time sort last.
        return (recurring + events).sortedBy { it.atEpochMs ?: Long.MAX_VALUE }
    }

    /** 首页：即将做（当天之后、3 天窗口，仅具体日期事项） */
    fun upcomingHomeTodos(data: AppData, babyId: String, now: Long = System.currentTimeMillis(), withinDays: Int = 3): List<Pair<ReminderItem, Long>> {
        val tomorrow = startOfDay(now) + 86_400_000L
        // The window runs from the start of tomorrow and excludes its end, so the default of 3
        // covers tomorrow and the two days after it.
        val until = tomorrow + withinDays * 86_400_000L
        return data.reminders.filter { r ->
            r.babyId == babyId && r.enabled && !r.done && r.isOneShotEvent
        }.mapNotNull { r ->
            val t = r.atEpochMs ?: return@mapNotNull null
            val d = startOfDay(t)
            // Compares day starts, so an event at any hour on a day inside the window qualifies.
            if (d >= tomorrow && d < until) r to t else null
        }.sortedBy { it.second }
    }

    /** 已过期的具体日期代办 */
    fun overdueOneShotReminders(data: AppData, babyId: String, now: Long = System.currentTimeMillis()): List<ReminderItem> =
        data.reminders.filter { r ->
            r.babyId == babyId && r.isOneShotEvent && r.enabled && !r.done &&
                r.atEpochMs != null && r.atEpochMs!! < now && !r.isAutoArchived(now) && !r.shouldAutoPurge(now)
        }

    /** 提醒页：活跃代办 */
    fun activeReminders(data: AppData, babyId: String, now: Long = System.currentTimeMillis()): List<ReminderItem> =
        data.reminders.filter { r ->
            r.babyId == babyId && !r.isAutoArchived(now) && !r.shouldAutoPurge(now)
        }.sortedBy { reminderSortKey(it, now) }

    /** 提醒页：归档 */
    fun archivedReminders(data: AppData, babyId: String, now: Long = System.currentTimeMillis()): List<ReminderItem> =
        data.reminders.filter { r ->
            r.babyId == babyId && r.isAutoArchived(now)
        }.sortedBy { it.atEpochMs ?: 0L }

    fun reminderSortKey(item: ReminderItem, now: Long): Long {
        // Recurring items sort by their next dose time; items with no target fall back to
        // atEpochMs, and items without one sort last.
        reminderTarget(item, now)?.let { return it }
        return item.atEpochMs ?: Long.MAX_VALUE
    }

    fun reminderTarget(item: ReminderItem, now: Long): Long? {
        if (item.done || !item.enabled) return null
        if (item.isAutoArchived(now) || item.shouldAutoPurge(now)) return null
        if (item.isOneShotEvent) return item.atEpochMs
        if (!item.isRecurringTodo) return null
        val times = item.resolvedDoseTimes()
        val today = startOfDay(now)
        // Scans today plus the next 119 days and returns null if no due day has a dose time after
        // now.
        for (offset in 0 until 120) {
            val day = today + offset * 86_400_000L
            if (!isRecurringDue(day, item)) continue
            for (t in times) {
                val at = dateOnDay(day, t) ?: continue
                // Tries times in list order and returns the first one later than now, which skips
                // doses already past today.
                if (at > now) return at
            }
        }
        return null
    }

    /** 完成当日待办（含多剂按服药处理） */
    fun completeHomeTodoSettings(
        settings: AppSettings,
        item: ReminderItem,
        doseSlot: Int?,
        now: Long,
    ): Pair<AppSettings, Boolean> {
        if (item.isRecurringTodo) {
            val slot = doseSlot ?: 0
            val day = dayKey(now)
            val next = settings.supplementDoseTakenOnDay.toMutableMap()
            next[doseTakenKey(item.id, slot)] = day
            // Keeps only entries stamped with today, which drops every reminder's marks from
            // earlier days.
            val pruned = next.filterValues { it == day }.toMutableMap()
            val legacy = settings.supplementTakenOnDay.toMutableMap()
            // After this removal, today's taken state for the item comes only from the per-slot
            // marks.
            if (legacy[item.id] == day) legacy.remove(item.id)
            val updated = settings.copy(
                supplementDoseTakenOnDay = pruned,
                supplementTakenOnDay = legacy,
                homeTodoCompletedOnce = true,
            )
            return updated to false
        }
        return settings.copy(homeTodoCompletedOnce = true) to true
    }

    /** 从归档恢复为次日同一时刻（无时间则 09:00）的一次代办 */
    fun restoreArchivedAt(item: ReminderItem, now: Long): ReminderItem {
        // Midnight at the start of the next calendar day.
        val tomorrow = Calendar.getInstance().apply {
            timeInMillis = now
            add(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val timeSrc = item.atEpochMs?.let { ms ->
            Calendar.getInstance().apply { timeInMillis = ms }
        }
        // Keeps the old hour and minute, so an item at 18:30 is restored to 18:30 tomorrow.
        val hour = timeSrc?.get(Calendar.HOUR_OF_DAY) ?: 9
        val minute = timeSrc?.get(Calendar.MINUTE) ?: 0
        val at = Calendar.getInstance().apply {
            timeInMillis = tomorrow.timeInMillis
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
        }.timeInMillis
        // The restored item is enabled again and no longer done.
        return item.copy(atEpochMs = at, done = false, enabled = true)
    }

    /**
     * Covers reminders of every baby, not just one.
     */
    fun autoPurgeIds(data: AppData, now: Long = System.currentTimeMillis()): List<String> =
        data.reminders.filter { it.shouldAutoPurge(now) }.map { it.id }
}
