/*
 * Arms a deletion for confirmation: it stores a DeleteSleepAction in pendingDelete, then sets
 * showDeleteConfirm.
 */
package com.fenrilin.babyfeed.ui.screens

import androidx.compose.runtime.MutableState

import com.fenrilin.babyfeed.BabyFeedApp
import com.fenrilin.babyfeed.data.SleepRecord

/** Show the delete-confirm dialog for a [SleepRecord]. */
internal class ConfirmDeleteSleepAction(
    private val app: BabyFeedApp,
    private val record: SleepRecord,
    private val pendingDelete: MutableState<(() -> Unit)?>,
    private val showDeleteConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The action is stored, not run, so nothing is deleted until that stored lambda is
        // invoked.
        pendingDelete.value = DeleteSleepAction(app, record)
        showDeleteConfirm.value = true
    }
}
