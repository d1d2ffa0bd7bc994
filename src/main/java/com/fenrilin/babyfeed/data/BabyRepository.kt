/*
 * Keeps the whole app state as one AppData snapshot in a StateFlow and saves it as one JSON string
 * in SharedPreferences. Almost every change goes through update. update applies a transform, drops
 * the reminders that ReminderLogic.autoPurgeIds picks, repairs caregivers and the current baby,
 * saves, publishes, and then reports each purged id through onReminderCancelled. Read helpers work
 * on the current snapshot, and the reminder queries are handed to ReminderLogic. The callback
 * hooks start as no-ops, so outside code must assign them before any changes it wants to hear
 * about.
 */
package com.fenrilin.babyfeed.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The context is used only to open the SharedPreferences file.
 */
class BabyRepository(private val context: Context) {
    companion object {
        /**
         * This single key holds the entire serialized AppData, so renaming it leaves existing
         * saved data unread.
         */
        private const val KEY = "app_data_json"
    }

    /**
     * The preferences file name is part of where data lives, the same as KEY.
     */
    private val prefs = context.getSharedPreferences("babyfeed.android.v1", Context.MODE_PRIVATE)
    /**
     * ignoreUnknownKeys lets stored or imported JSON with extra fields decode instead of throwing.
     * encodeDefaults writes default-valued fields too, so exports carry every setting.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Each hook runs on the caller's thread after persist, so a listener already sees the new
     * snapshot in data.
     */
    var onReminderUpserted: (ReminderItem) -> Unit = {}
    var onReminderCancelled: (String) -> Unit = {}
    var onRemindersBulkChanged: () -> Unit = {}

    /**
     * This runs loadInitial during construction, so prefs and json must stay declared above it.
     * Otherwise they would still be unset when it reads them. Reminders purged here are not
     * reported through onReminderCancelled.
     */
    private val _data = MutableStateFlow(loadInitial())
    val data: StateFlow<AppData> = _data.asStateFlow()

    /**
     * Holds only the latest message, so a second showToast before clearToast replaces the first.
     * Null means nothing to show.
     */
    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()

    private fun loadInitial(): AppData {
        val raw = prefs.getString(KEY, null)
        // A missing key and JSON that fails to decode both give a fresh AppData. Stored text is
        // not overwritten until the next persist.
        var d = raw?.let { runCatching { json.decodeFromString<AppData>(it) }.getOrNull() } ?: AppData()
        val purge = ReminderLogic.autoPurgeIds(d)
        if (purge.isNotEmpty()) {
            d = d.copy(reminders = d.reminders.filterNot { it.id in purge })
        }
        return basicSanitize(d)
    }

    /**
     * ensureDefaultCaregivers runs first. Then currentBabyId is kept pointing at an existing baby:
     * null when there are none, otherwise the first baby if the id is null or unknown. Example:
     * babies [a, b] with currentBabyId "c" becomes "a".
     */
    private fun basicSanitize(d: AppData): AppData {
        var out = d.ensureDefaultCaregivers()
        if (out.babies.isEmpty()) {
            if (out.currentBabyId != null) out = out.copy(currentBabyId = null)
        } else if (out.babies.none { it.id == out.currentBabyId }) {
            out = out.copy(currentBabyId = out.babies.first().id)
        }
        return out
    }

    private fun persist(next: AppData) {
        // apply() writes to disk asynchronously, but the flow is set right after, so readers see
        // next at once.
        prefs.edit().putString(KEY, json.encodeToString(next)).apply()
        _data.value = next
    }

    fun showToast(msg: String) {
        _toast.value = msg
    }

    fun clearToast() {
        _toast.value = null
    }

    fun update(block: (AppData) -> AppData) {
        val next = block(_data.value)
        // The purge is computed on the transformed data, so a block that makes a reminder
        // purgeable has it removed in the same pass.
        val purge = ReminderLogic.autoPurgeIds(next)
        var out = next
        if (purge.isNotEmpty()) {
            out = out.copy(reminders = out.reminders.filterNot { it.id in purge })
        }
        out = basicSanitize(out)
        persist(out)
        // The cancellation callbacks fire only after the purged state is saved and published, once
        // per removed id.
        purge.forEach { id -> onReminderCancelled(id) }
    }

    fun maintainReminderLifecycle(now: Long = System.currentTimeMillis()) {
        // update() purges expired reminders and re-sanitizes on its own
        update { it }
    }

    /**
     * Falls back to the first baby when currentBabyId matches none. It is null only when there are
     * no babies.
     */
    fun currentBaby(data: AppData = _data.value): Baby? =
        data.babies.firstOrNull { it.id == data.currentBabyId } ?: data.babies.firstOrNull()

    fun setCurrentBaby(id: String) = update { it.copy(currentBabyId = id) }

    // ---------- 最近照护人 ----------

    /** 仅当 name 仍在 caregivers 中时返回；否则空串（不清 settings） */
    fun rememberedCaregiver(babyId: String): String {
        // A baby with no stored entry yields an empty string through orEmpty, which the blank
        // check then rejects.
        val stored = _data.value.settings.lastCaregiverByBabyId[babyId].orEmpty()
        if (stored.isNotBlank() && stored in _data.value.caregivers) return stored
        return ""
    }

    fun rememberCaregiver(babyId: String, name: String?) {
        // A null or empty name returns without calling update, so the earlier remembered name
        // stays.
        if (name.isNullOrEmpty()) return
        update {
            it.copy(
                settings = it.settings.copy(
                    lastCaregiverByBabyId = it.settings.lastCaregiverByBabyId + (babyId to name),
                ),
            )
        }
    }

    /**
     * Upserts in this class share one rule: a record with a matching id is replaced in place,
     * keeping list order, and a new id is appended at the end.
     */
    fun upsertBaby(baby: Baby) = update { d ->
        d.copy(
            babies = if (d.babies.any { it.id == baby.id }) {
                d.babies.map { if (it.id == baby.id) baby else it }
            } else {
                d.babies + baby
            },
        )
    }

    fun deleteBaby(id: String) {
        // Ids are collected before update because the reminders are gone afterwards. Ids that
        // update also purges are reported there as well.
        val ids = _data.value.reminders.filter { it.babyId == id }.map { it.id }
        update { d ->
            d.copy(
                babies = d.babies.filterNot { it.id == id },
                feeds = d.feeds.filterNot { it.babyId == id },
                diapers = d.diapers.filterNot { it.babyId == id },
                sleeps = d.sleeps.filterNot { it.babyId == id },
                reminders = d.reminders.filterNot { it.babyId == id },
            )
        }
        ids.forEach { onReminderCancelled(it) }
    }

    /**
     * A null type matches any feed. On equal atEpochMs, maxByOrNull keeps the earlier element in
     * the list.
     */
    fun lastFeed(babyId: String, type: FeedType? = null): FeedRecord? =
        _data.value.feeds
            .filter { it.babyId == babyId && (type == null || it.type == type) }
            .maxByOrNull { it.atEpochMs }

    fun upsertFeed(record: FeedRecord) = update { d ->
        d.copy(
            feeds = if (d.feeds.any { it.id == record.id }) {
                d.feeds.map { if (it.id == record.id) record else it }
            } else {
                d.feeds + record
            },
        )
    }
    fun deleteFeed(id: String) = update { d -> d.copy(feeds = d.feeds.filterNot { it.id == id }) }

    fun quickRepeatLastFeed(babyId: String, now: Long = System.currentTimeMillis()): String? {
        val last = lastFeed(babyId) ?: return null
        // A null amount or duration counts as 0 here, so the repeat is refused rather than copying
        // an empty measurement.
        if (last.type == FeedType.formula && (last.amountMl ?: 0.0) <= 0) return null
        if (last.type == FeedType.breast && (last.durationMin ?: 0.0) <= 0) return null
        val remembered = rememberedCaregiver(babyId)
        // The last feed's own caregiver wins, then the remembered one, then null.
        val caregiver = last.caregiver ?: remembered.ifEmpty { null }
        val newRec = FeedRecord(
            babyId = babyId,
            type = last.type,
            atEpochMs = now,
            amountMl = if (last.type == FeedType.formula) last.amountMl else null,
            durationMin = if (last.type == FeedType.breast) last.durationMin else null,
            caregiver = caregiver,
        )
        // upsertFeed and rememberCaregiver each run update, so this saves twice.
        upsertFeed(newRec)
        rememberCaregiver(babyId, caregiver)
        // toInt truncates, so 120.7 ml is shown as 120.
        val tip = if (last.type == FeedType.formula) {
            "已记录配方 ${ (last.amountMl ?: 0.0).toInt() } ml"
        } else {
            "已记录母乳 ${ (last.durationMin ?: 0.0).toInt() } 分钟"
        }
        showToast(tip)
        return tip
    }

    /**
     * Records with a null amount or duration still add to the counts but add 0 to the sums.
     */
    fun feedStats(babyId: String, range: StatsRange, now: Long = System.currentTimeMillis()): FeedStats {
        val feeds = _data.value.feeds.filter { it.babyId == babyId && inRange(it.atEpochMs, range, now) }
        val f = feeds.filter { it.type == FeedType.formula }
        val b = feeds.filter { it.type == FeedType.breast }
        return FeedStats(
            formulaMl = f.sumOf { it.amountMl ?: 0.0 },
            formulaCount = f.size,
            breastMin = b.sumOf { it.durationMin ?: 0.0 },
            breastCount = b.size,
        )
    }

    fun upsertDiaper(record: DiaperRecord) = update { d ->
        d.copy(
            diapers = if (d.diapers.any { it.id == record.id }) {
                d.diapers.map { if (it.id == record.id) record else it }
            } else {
                d.diapers + record
            },
        )
    }
    fun deleteDiaper(id: String) = update { d -> d.copy(diapers = d.diapers.filterNot { it.id == id }) }

    fun quickNormalDiaper(babyId: String, now: Long = System.currentTimeMillis()): String {
        val remembered = rememberedCaregiver(babyId)
        val caregiver = remembered.ifEmpty { null }
        // With no remembered caregiver this stores null, and the following rememberCaregiver
        // returns early.
        upsertDiaper(DiaperRecord(babyId = babyId, atEpochMs = now, status = "正常", caregiver = caregiver))
        rememberCaregiver(babyId, caregiver)
        val tip = "已记录嘘嘘（正常）"
        showToast(tip)
        return tip
    }

    /**
     * "Today" means the same calendar day in the default time zone, not the last 24 hours.
     */
    fun todayDiaperCount(babyId: String, now: Long = System.currentTimeMillis()): Int =
        _data.value.diapers.count { it.babyId == babyId && inRange(it.atEpochMs, StatsRange.day, now) }

    fun upsertSleep(record: SleepRecord) = update { d ->
        d.copy(
            sleeps = if (d.sleeps.any { it.id == record.id }) {
                d.sleeps.map { if (it.id == record.id) record else it }
            } else {
                d.sleeps + record
            },
        )
    }
    fun deleteSleep(id: String) = update { d -> d.copy(sleeps = d.sleeps.filterNot { it.id == id }) }

    /**
     * Returns the first in-progress sleep for the baby. startSleep uses it to avoid opening a
     * second one.
     */
    fun activeSleep(babyId: String): SleepRecord? =
        _data.value.sleeps.firstOrNull { it.babyId == babyId && it.inProgress }

    fun todaySleepMin(babyId: String, now: Long = System.currentTimeMillis()): Double =
        _data.value.sleeps
            .filter { it.babyId == babyId && !it.inProgress && inRange(it.endAtEpochMs ?: it.startAtEpochMs ?: 0L, StatsRange.day, now) }
            .sumOf { it.durationMin ?: 0.0 }

    fun startSleep(babyId: String) {
        // Does nothing when the timer setting is off or a sleep is already running. The start time
        // comes from the system clock.
        if (!_data.value.settings.sleepTimerEnabled) return
        if (activeSleep(babyId) != null) return
        upsertSleep(
            SleepRecord(
                babyId = babyId,
                startAtEpochMs = System.currentTimeMillis(),
                inProgress = true,
            ),
        )
    }

    fun endSleep(babyId: String, sleepId: String? = null) {
        // An explicit sleepId is looked up first. If it is null or not found, the baby's active
        // sleep is used. With neither found, the method returns.
        val active = sleepId?.let { id -> _data.value.sleeps.find { it.id == id } } ?: activeSleep(babyId) ?: return
        if (!active.inProgress) return
        val start = active.startAtEpochMs ?: return
        val end = System.currentTimeMillis()
        // Duration is in minutes with a floor of 1: 30 seconds gives 0.5, then 1.0, and 90 minutes
        // gives 90.0. An existing quality is kept.
        val dur = maxOf(1.0, (end - start).toDouble() / 60000.0)
        upsertSleep(
            active.copy(
                endAtEpochMs = end,
                durationMin = dur,
                quality = active.quality ?: "好",
                inProgress = false,
            ),
        )
    }

    fun quickSleep(babyId: String, durationMin: Double, now: Long = System.currentTimeMillis()): String? {
        if (durationMin <= 0) return null
        upsertSleep(
            SleepRecord(
                babyId = babyId,
                startAtEpochMs = now - (durationMin * 60000).toLong(),
                endAtEpochMs = now,
                durationMin = durationMin,
                quality = "好",
                inProgress = false,
            ),
        )
        val tip = "已补记睡眠 ${durationMin.toInt()} 分钟"
        showToast(tip)
        return tip
    }

    fun upsertReminder(item: ReminderItem) {
        update { d ->
            d.copy(
                reminders = if (d.reminders.any { it.id == item.id }) {
                    d.reminders.map { if (it.id == item.id) item else it }
                } else {
                    d.reminders + item
                },
            )
        }
        // This runs after update. If update purged the same item, onReminderCancelled for it fires
        // first and this upsert notice comes second.
        onReminderUpserted(item)
    }

    fun deleteReminder(id: String) {
        update { d -> d.copy(reminders = d.reminders.filterNot { it.id == id }) }
        onReminderCancelled(id)
    }

    fun completeHomeTodo(item: ReminderItem, doseSlot: Int? = null, now: Long = System.currentTimeMillis()) {
        if (item.isRecurringTodo) {
            update { d ->
                d.copy(settings = ReminderLogic.completeHomeTodoSettings(d.settings, item, doseSlot, now).first)
            }
        } else {
            update { it.copy(settings = it.settings.copy(homeTodoTipDismissed = true)) }
            deleteReminder(item.id)
        }
    }

    fun dismissHomeTodoTip() = update { it.copy(settings = it.settings.copy(homeTodoTipDismissed = true)) }

    fun setHomeTodoTipDismissed(dismissed: Boolean) =
        update { it.copy(settings = it.settings.copy(homeTodoTipDismissed = dismissed)) }

    fun restoreArchivedReminder(id: String, now: Long = System.currentTimeMillis()) {
        // An unknown id does nothing. Otherwise the restored copy goes through upsertReminder, so
        // its upsert hook fires.
        val item = _data.value.reminders.find { it.id == id } ?: return
        upsertReminder(ReminderLogic.restoreArchivedAt(item, now))
    }

    fun todayHomeTodos(babyId: String, now: Long = System.currentTimeMillis()): List<HomeTodoRow> =
        ReminderLogic.todayHomeTodos(_data.value, babyId, now)

    fun upcomingHomeTodos(
        babyId: String,
        now: Long = System.currentTimeMillis(),
        withinDays: Int = 3,
    ): List<Pair<ReminderItem, Long>> =
        ReminderLogic.upcomingHomeTodos(_data.value, babyId, now, withinDays)

    fun overdueOneShotReminders(babyId: String, now: Long = System.currentTimeMillis()): List<ReminderItem> =
        ReminderLogic.overdueOneShotReminders(_data.value, babyId, now)

    fun overdueOneShotCount(babyId: String, now: Long = System.currentTimeMillis()): Int =
        overdueOneShotReminders(babyId, now).size

    fun oldestOverdueAt(babyId: String, now: Long = System.currentTimeMillis()): Long? =
        overdueOneShotReminders(babyId, now).mapNotNull { it.atEpochMs }.minOrNull()

    fun activeReminders(babyId: String, now: Long = System.currentTimeMillis()): List<ReminderItem> =
        ReminderLogic.activeReminders(_data.value, babyId, now)

    fun archivedReminders(babyId: String, now: Long = System.currentTimeMillis()): List<ReminderItem> =
        ReminderLogic.archivedReminders(_data.value, babyId, now)

    fun reminderTarget(item: ReminderItem, now: Long = System.currentTimeMillis()): Long? =
        ReminderLogic.reminderTarget(item, now)

    fun weekReport(babyId: String, now: Long = System.currentTimeMillis()): WeekReport {
        // The window is a rolling 7 × 86,400,000 = 604,800,000 ms back from now, not a calendar
        // week.
        val start = now - 7L * 86400000L
        val feeds = _data.value.feeds.filter { it.babyId == babyId && it.atEpochMs >= start }
        val night = feeds.filter {
            // A feed counts as night when its local hour is 22–23 or 0–5.
            val h = java.util.Calendar.getInstance().apply { timeInMillis = it.atEpochMs }.get(java.util.Calendar.HOUR_OF_DAY)
            h < 6 || h >= 22
        }
        val sleeps = _data.value.sleeps.filter {
            it.babyId == babyId && !it.inProgress && (it.endAtEpochMs ?: it.startAtEpochMs ?: 0L) >= start
        }
        val totalSleep = sleeps.sumOf { it.durationMin ?: 0.0 }
        // Counts diapers whose status differs from the literal that quickNormalDiaper writes.
        val abnormal = _data.value.diapers.count {
            it.babyId == babyId && it.atEpochMs >= start && it.status != "正常"
        }
        // Counts feeds plus diapers per caregiver. A null or empty caregiver is grouped under one
        // placeholder label.
        val map = mutableMapOf<String, Int>()
        feeds.forEach { f ->
            val c = f.caregiver?.takeIf { it.isNotEmpty() } ?: "未标注"
            map[c] = (map[c] ?: 0) + 1
        }
        _data.value.diapers.filter { it.babyId == babyId && it.atEpochMs >= start }.forEach { d ->
            val c = d.caregiver?.takeIf { it.isNotEmpty() } ?: "未标注"
            map[c] = (map[c] ?: 0) + 1
        }
        return WeekReport(feeds.size, night.size, totalSleep, abnormal, map)
    }

    /**
     * true adds the id to dislikedTrackIds and false removes it.
     */
    fun setTrackDisliked(id: String, disliked: Boolean) = update {
        it.copy(
            settings = it.settings.copy(
                dislikedTrackIds = if (disliked) it.settings.dislikedTrackIds + id else it.settings.dislikedTrackIds - id,
            ),
        )
    }

    fun setSleepTimerEnabled(on: Boolean) = update { it.copy(settings = it.settings.copy(sleepTimerEnabled = on)) }

    /**
     * Uses the same Json settings as storage, so the output matches what is saved under KEY.
     */
    fun exportJson(): String = json.encodeToString(_data.value)

    fun importJson(raw: String) {
        // A decode failure throws to the caller before persist, leaving the current data
        // unchanged.
        var d = json.decodeFromString<AppData>(raw)
        val purge = ReminderLogic.autoPurgeIds(d)
        if (purge.isNotEmpty()) {
            d = d.copy(reminders = d.reminders.filterNot { it.id in purge })
        }
        d = basicSanitize(d)
        // This bypasses update, so no per-id cancellations are sent. onRemindersBulkChanged stands
        // for all reminder changes, including purged ones.
        persist(d)
        onRemindersBulkChanged()
    }

    /**
     * Day compares YEAR and DAY_OF_YEAR. Month and year test from the start of the current period
     * in the default time zone, with no upper bound. Example: now of 15 March 10:00 gives a month
     * start of 1 March 00:00:00.000.
     */
    private fun inRange(epochMs: Long, range: StatsRange, now: Long): Boolean {
        if (range == StatsRange.all) return true
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = epochMs }
        return when (range) {
            StatsRange.day -> {
                val nowCal = java.util.Calendar.getInstance().apply { timeInMillis = now }
                cal.get(java.util.Calendar.YEAR) == nowCal.get(java.util.Calendar.YEAR) &&
                    cal.get(java.util.Calendar.DAY_OF_YEAR) == nowCal.get(java.util.Calendar.DAY_OF_YEAR)
            }
            StatsRange.month -> {
                val start = java.util.Calendar.getInstance().apply {
                    timeInMillis = now
                    set(java.util.Calendar.DAY_OF_MONTH, 1)
                    set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0); set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
                }.timeInMillis
                epochMs >= start
            }
            StatsRange.year -> {
                val start = java.util.Calendar.getInstance().apply {
                    timeInMillis = now
                    set(java.util.Calendar.DAY_OF_YEAR, 1)
                    set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0); set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
                }.timeInMillis
                epochMs >= start
            }
            // This branch is already handled by the early return, but the when must cover every
            // enum value.
            StatsRange.all -> true
        }
    }
}
