/*
 * Ends an in-progress sleep by passing both the baby's id and the record's id to the repository's
 * endSleep when invoked.
 */
package com.fenrilin.babyfeed.ui.screens

import com.fenrilin.babyfeed.BabyFeedApp
import com.fenrilin.babyfeed.data.Baby
import com.fenrilin.babyfeed.data.SleepRecord

/** End the in-progress sleep record. */
internal class EndSleepAction(
    private val app: BabyFeedApp,
    private val baby: Baby,
    private val record: SleepRecord,
) : () -> Unit {
    override fun invoke() {
        app.repository.endSleep(baby.id, record.id)
    }
}
