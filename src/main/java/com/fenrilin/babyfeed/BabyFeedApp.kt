/*
 * Sets up the app's shared services once at process start and exposes them through a static
 * instance. Repository reminder events are wired to the scheduler: saving one schedules it and
 * shows a toast for the result, deleting one cancels it, and bulk changes re-register everything.
 * A nullable tab index is held as a one-shot navigation request.
 */
package com.fenrilin.babyfeed

import android.app.Application
import com.fenrilin.babyfeed.data.BabyRepository
import com.fenrilin.babyfeed.license.LicenseManager
import com.fenrilin.babyfeed.music.MusicPlayerController
import com.fenrilin.babyfeed.remind.ReminderScheduler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class BabyFeedApp : Application() {

    companion object {
        /**
         * Set in onCreate, so calling getInstance before then throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var instance: BabyFeedApp

        fun getInstance(): BabyFeedApp = instance
    }

    lateinit var repository: BabyRepository
        private set

    lateinit var musicPlayer: MusicPlayerController
        private set

    // 提醒调度器
    lateinit var reminderScheduler: ReminderScheduler
        private set

    // 授权管理器
    lateinit var licenseManager: LicenseManager
        private set

    // 用于传递需要跳转到的 tab 索引
    private val _navigateToTab = MutableStateFlow<Int?>(null)
    /**
     * Null means no pending request; requestTab sets an index and consumeTabRequest clears it, so
     * a handled request is not acted on again.
     */
    val navigateToTab: StateFlow<Int?> = _navigateToTab.asStateFlow()

    fun requestTab(tab: Int) {
        _navigateToTab.value = tab
    }

    fun consumeTabRequest() {
        _navigateToTab.value = null
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        repository = BabyRepository(this)
        musicPlayer = MusicPlayerController(this)
        reminderScheduler = ReminderScheduler(this)
        licenseManager = LicenseManager(this)

        // The notification channel is created before any reminder is scheduled.
        ReminderScheduler.ensureChannel(this)
        wireReminderScheduling()
        // 启动时把现有提醒全量注册一次
        reminderScheduler.rescheduleAll(repository.data.value.reminders, repository.data.value.babies)
    }

    private fun wireReminderScheduling() {
        repository.onReminderUpserted = { item ->
            val babyName = repository.data.value.babies.firstOrNull { it.id == item.babyId }?.name
            when (reminderScheduler.schedule(item, babyName)) {
                // The reminder is saved either way, so the toast is shown before the user is sent
                // to grant exact-alarm permission.
                ReminderScheduler.ScheduleResult.NeedExactAlarmPermission -> {
                    repository.showToast("已保存。请允许「精确闹钟」权限，否则到点可能不响")
                    reminderScheduler.openExactAlarmSettings()
                }
                ReminderScheduler.ScheduleResult.Ok -> repository.showToast("已保存并设置到点提醒")
                ReminderScheduler.ScheduleResult.Skipped -> repository.showToast("已保存")
            }
        }
        repository.onReminderCancelled = { id -> reminderScheduler.cancel(id) }
        // Reschedules from the full current lists instead of only the entries that changed.
        repository.onRemindersBulkChanged = {
            reminderScheduler.rescheduleAll(repository.data.value.reminders, repository.data.value.babies)
        }
    }

}
