package com.fenrilin.babyfeed.ui.screens

import com.fenrilin.babyfeed.data.DiaperRecord

// Item key for the diaper list.
internal object DiaperIdSelector : (DiaperRecord) -> Any {
    /**
     * Keys items by record id so item state follows the record when the list reorders; ids must be
     * unique.
     */
    override fun invoke(r: DiaperRecord): Any = r.id
}
