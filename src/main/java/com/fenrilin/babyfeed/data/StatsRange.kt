/*
 * Lists the statistics time ranges, each paired with a Chinese display label.
 */
package com.fenrilin.babyfeed.data

enum class StatsRange(val label: String) {
    day("日"),
    month("月"),
    year("年"),
    all("全部"),
}
