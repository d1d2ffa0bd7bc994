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
            checkup -> ""
            vaccine -> ""
            supplement -> ""
            custom -> ""
        }
}
