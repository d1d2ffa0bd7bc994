/*
 * Defines four reminder categories, serialized by their constant names, each with a Chinese
 * display label.
 */
package com.fenrilin.babyfeed.data

import kotlinx.serialization.Serializable

@Serializable
enum class ReminderKind {
    checkup,
    vaccine,
    supplement,
    custom;

    val label: String
        get() = when (this) {
            checkup -> "体检"
            vaccine -> "疫苗"
            supplement -> "补剂"
            custom -> "自定义"
        }
}
