/*
 * Deferred deletion: invoking it passes the captured record's id to the app repository's
 * deleteDiaper.
 */
package com.fenrilin.babyfeed.ui.screens

import com.fenrilin.babyfeed.BabyFeedApp
import com.fenrilin.babyfeed.data.DiaperRecord

internal class DiaperDeleteAction(
    private val app: BabyFeedApp,
    private val diaper: DiaperRecord
) : () -> Unit {
    override fun invoke() { app.repository.deleteDiaper(diaper.id) }
}
