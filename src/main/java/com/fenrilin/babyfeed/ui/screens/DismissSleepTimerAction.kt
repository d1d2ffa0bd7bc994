/*
 * Closes the sleep-timer confirmation by setting its shared flag to false, with no other effect.
 */
package com.fenrilin.babyfeed.ui.screens

import androidx.compose.runtime.MutableState

private class DismissSleepTimerAction(private val confirmSleepTimer: MutableState<Boolean>) :
    () -> Unit {
    override fun invoke() {
        confirmSleepTimer.value = false
    }
}
