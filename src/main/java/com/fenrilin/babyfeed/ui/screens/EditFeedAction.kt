/*
 * Edit action for one feed record: stores it as the record being edited, clears the copy-last flag
 * and then raises the show-feed flag.
 */
package com.fenrilin.babyfeed.ui.screens

import androidx.compose.runtime.MutableState

import com.fenrilin.babyfeed.data.FeedRecord

private class EditFeedAction(
    private val f: FeedRecord,
    private val editingFeed: MutableState<FeedRecord?>,
    private val copyLast: MutableState<Boolean>,
    private val showFeed: MutableState<Boolean>,
    ) : () -> Unit {
        override fun invoke() {
            editingFeed.value = f
            copyLast.value = false
            showFeed.value = true
        }
    }
