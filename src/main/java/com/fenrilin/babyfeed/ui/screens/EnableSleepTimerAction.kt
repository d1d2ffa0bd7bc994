/*
 * Confirms the sleep-timer prompt by turning the timer setting on through the app repository, then
 * clearing the prompt's flag.
 */
package com.fenrilin.babyfeed.ui.screens

import androidx.compose.runtime.MutableState

import com.fenrilin.babyfeed.BabyFeedApp

private class EnableSleepTimerAction(
    private val app: BabyFeedApp, private val confirmSleepTimer: MutableState<Boolean>
) :
    () -> Unit {
    override fun invoke() {
        app.repository.setSleepTimerEnabled(true)
        confirmSleepTimer.value = false
    }
}
