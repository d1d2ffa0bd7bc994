/*
 * Supplies a sleep record's id as its lazy-list item key.
 */
package com.fenrilin.babyfeed.ui.screens

import com.fenrilin.babyfeed.data.SleepRecord

object LogScreenSleepIdKey : (SleepRecord) -> Any? {
    override fun invoke(r: SleepRecord): Any = r.id
}
