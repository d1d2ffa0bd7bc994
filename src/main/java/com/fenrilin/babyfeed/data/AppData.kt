/*
 * Holds the app's whole serializable state: babies, the selected baby id, feed, diaper, sleep and
 * reminder records, caregiver names and settings. Every field has a default, so older or partial
 * data still deserializes.
 */
package com.fenrilin.babyfeed.data

import kotlinx.serialization.Serializable

@Serializable
data class AppData(
    val version: Int = 1,
    val babies: List<Baby> = emptyList(),
    val currentBabyId: String? = null,
    val feeds: List<FeedRecord> = emptyList(),
    val diapers: List<DiaperRecord> = emptyList(),
    val sleeps: List<SleepRecord> = emptyList(),
    val reminders: List<ReminderItem> = emptyList(),
    val caregivers: List<String> = defaultCaregivers,
    val settings: AppSettings = AppSettings(),
) {
    /**
     * 规范化 caregivers：默认常用名在前（按 default 顺序），再追加其余自定义的名字，去重。
     * 结果与原列表相同时返回自身。
     */
    fun ensureDefaultCaregivers(): AppData {
        val seen = mutableSetOf<String>()
        val next = ArrayList<String>(defaultCaregivers.size + caregivers.size)
        for (n in defaultCaregivers) if (seen.add(n)) next.add(n)
        for (n in caregivers) if (seen.add(n)) next.add(n)
        // For example, caregivers ["外婆", "X"] becomes the six defaults followed by "X". An
        // already-normalized list compares equal, so no copy is made.
        return if (next == caregivers) this else copy(caregivers = next)
    }

    companion object {
        /** 默认的 6 个家人称呼 */
        val defaultCaregivers = listOf("妈妈", "爸爸", "爷爷", "奶奶", "外公", "外婆")
    }
}
