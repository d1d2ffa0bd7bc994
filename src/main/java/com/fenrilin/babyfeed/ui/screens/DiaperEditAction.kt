/*
 * Opens the diaper editor on an existing record by setting editingDiaper to it, clearing copyLast
 * and setting showDiaper to true.
 */
package com.fenrilin.babyfeed.ui.screens

import androidx.compose.runtime.MutableState

import com.fenrilin.babyfeed.data.DiaperRecord

internal class DiaperEditAction(
    private val diaper: DiaperRecord,
    private val editingDiaper: MutableState<DiaperRecord?>,
    private val copyLast: MutableState<Boolean>,
    private val showDiaper: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        editingDiaper.value = diaper; copyLast.value = false; showDiaper.value = true
    }
}
