package com.fenrilin.babyfeed.data

/** 一周复盘统计。 */
data class WeekReport(
    val feedCount: Int = 0,
    val nightFeeds: Int = 0,
    val sleepMin: Double = 0.0,
    val oddDiapers: Int = 0,
    val byCaregiver: Map<String, Int> = emptyMap(),
)
