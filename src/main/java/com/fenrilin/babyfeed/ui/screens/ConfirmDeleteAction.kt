/*
 * Runs the stored delete callback if one is set, then clears it and hides the confirmation dialog.
 */
package com.fenrilin.babyfeed.ui.screens

import androidx.compose.runtime.MutableState

private class ConfirmDeleteAction(
    private val pendingDelete: MutableState<(() -> Unit)?>, private val showDeleteConfirm: MutableState<Boolean>
) :
    () -> Unit {
    override fun invoke() {
        pendingDelete.value?.invoke()
        pendingDelete.value = null
        showDeleteConfirm.value = false
    }
}
