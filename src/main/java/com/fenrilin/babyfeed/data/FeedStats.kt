/*
 * Totals of formula millilitres and breast minutes, each with its feed count.
 */
package com.fenrilin.babyfeed.data

data class FeedStats(
    val formulaMl: Double = 0.0,
    val formulaCount: Int = 0,
    val breastMin: Double = 0.0,
    val breastCount: Int = 0,
)
