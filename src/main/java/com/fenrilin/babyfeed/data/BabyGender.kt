/*
 * Three serializable gender values, each mapped by label to a fixed Chinese display string.
 */
package com.fenrilin.babyfeed.data

import kotlinx.serialization.Serializable

@Serializable
enum class BabyGender {
    unknown,
    boy,
    girl,
    ;

    val label: String
        get() = when (this) {
            unknown -> "未设"
            boy -> "男宝"
            girl -> "女宝"
        }
}
