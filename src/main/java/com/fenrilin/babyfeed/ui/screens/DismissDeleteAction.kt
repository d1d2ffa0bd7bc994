/*
 * Cancels a pending delete by hiding the confirmation dialog and dropping the stored callback
 * without running it.
 */
package com.fenrilin.babyfeed.ui.screens

import androidx.compose.runtime.MutableState

private class DismissDeleteAction(
    private val showDeleteConfirm: MutableState<Boolean>, private val pendingDelete: MutableState<(() -> Unit)?>
) :
    () -> Unit {
    override fun invoke() {
        showDeleteConfirm.value = false
        pendingDelete.value = null
    }
}
