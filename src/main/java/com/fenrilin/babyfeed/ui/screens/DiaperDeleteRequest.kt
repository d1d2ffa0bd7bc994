/*
 * Queues a diaper deletion for confirmation: invoking it stores a DiaperDeleteAction in
 * pendingDelete and raises showDeleteConfirm, so nothing is deleted until that stored action is
 * run.
 */
package com.fenrilin.babyfeed.ui.screens

import androidx.compose.runtime.MutableState

import com.fenrilin.babyfeed.BabyFeedApp
import com.fenrilin.babyfeed.data.DiaperRecord

internal class DiaperDeleteRequest(
    private val app: BabyFeedApp,
    private val diaper: DiaperRecord,
    private val pendingDelete: MutableState<(() -> Unit)?>,
    private val showDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = DiaperDeleteAction(app, diaper); showDeleteConfirm.value = true
    }
}
