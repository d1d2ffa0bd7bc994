/*
 * Enumerates the two serializable ways a time can be entered, scroll or manual.
 */
package com.fenrilin.babyfeed.data

import kotlinx.serialization.Serializable

@Serializable
enum class TimeInputMode {
    scroll,
    manual,
}
