/*
 * Adapts a feed list to per-item composable content: the instance holds the records and the
 * screen's shared states, and each invoke looks up one record by index and shows it in a
 * full-width clickable card. The delete-related states are passed straight through to
 * FeedCardContent.
 */
package com.fenrilin.babyfeed.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.fenrilin.babyfeed.BabyFeedApp
import com.fenrilin.babyfeed.data.FeedRecord

import java.text.SimpleDateFormat

// Renders one feed record of the log list as a clickable card; a click opens it for editing.
class FeedItemContent(
    private val items: List<FeedRecord>,
    private val editingFeed: MutableState<FeedRecord?>,
    private val copyLast: MutableState<Boolean>,
    private val showFeed: MutableState<Boolean>,
    private val df: SimpleDateFormat,
    private val app: BabyFeedApp,
    private val pendingDelete: MutableState<(() -> Unit)?>,
    private val showDeleteConfirm: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // This throws if index is outside items, so callers must pass indices taken from this same
        // list.
        val f = items[index]
        // Remembered per record, so the click lambda is kept across recompositions and rebuilt
        // only when a different FeedRecord appears at this index.
        val onClick: () -> Unit = remember(f) {
            {
                editingFeed.value = f
                copyLast.value = false
                showFeed.value = true
            }
        }
        Card(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
            content = { FeedCardContent(f, df, app, pendingDelete, showDeleteConfirm) }
        )
    }
}
