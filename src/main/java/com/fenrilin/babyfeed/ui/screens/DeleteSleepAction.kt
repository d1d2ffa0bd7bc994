/*
 * Removes one sleep record by passing the record's id to the repository's deleteSleep when
 * invoked.
 */
package com.fenrilin.babyfeed.ui.screens

import com.fenrilin.babyfeed.BabyFeedApp
import com.fenrilin.babyfeed.data.SleepRecord

/** Delete a [SleepRecord] from the repository. */
internal class DeleteSleepAction(
    private val app: BabyFeedApp,
    private val record: SleepRecord,
) : () -> Unit {
    override fun invoke() {
        app.repository.deleteSleep(record.id)
    }
}
