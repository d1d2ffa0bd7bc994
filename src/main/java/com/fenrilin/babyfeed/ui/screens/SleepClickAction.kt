/*
 * Opens the sleep editor on an existing record: it sets editingSleep to the record, clears
 * copyLast and then sets showSleep.
 */
package com.fenrilin.babyfeed.ui.screens

import androidx.compose.runtime.MutableState

import com.fenrilin.babyfeed.data.SleepRecord

/** Open the sleep editing dialog for a specific [SleepRecord]. */
internal class SleepClickAction(
    private val record: SleepRecord,
    private val editingSleep: MutableState<SleepRecord?>,
    private val copyLast: MutableState<Boolean>,
    private val showSleep: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editingSleep.value = record
        // copyLast is reset on every click, whatever its earlier value.
        copyLast.value = false
        showSleep.value = true
    }
}
