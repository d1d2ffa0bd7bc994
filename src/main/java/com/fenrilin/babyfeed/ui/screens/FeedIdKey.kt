/*
 * Key selector that identifies each feed record by its id.
 */
package com.fenrilin.babyfeed.ui.screens

import com.fenrilin.babyfeed.data.FeedRecord

private object FeedIdKey : (FeedRecord) -> Any? {
    override fun invoke(it: FeedRecord) = it.id
}
