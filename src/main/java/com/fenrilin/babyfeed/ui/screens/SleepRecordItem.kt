/*
 * Renders one sleep record from a mixed item list as a full-width card. Only records that are not
 * in progress get a click handler, built by SleepClickAction from the record and the shared edit,
 * copy and dialog state. SleepCardContent receives the delete state and is applied to the card's
 * content scope.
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
import com.fenrilin.babyfeed.data.Baby
import com.fenrilin.babyfeed.data.SleepRecord

import java.text.SimpleDateFormat

private class SleepRecordItem(
    private val items: List<Any>, private val editingSleep: MutableState<SleepRecord?>, private val copyLast: MutableState<Boolean>, private val showSleep: MutableState<Boolean>, private val df: SimpleDateFormat, private val app: BabyFeedApp, private val baby: Baby, private val pendingDelete: MutableState<(() -> Unit)?>, private val showDeleteConfirm: MutableState<Boolean>
) {
    @Composable
    private fun LazyItemScope.Item(index:Int) {
        // Assumes the entry at this index is a SleepRecord; any other type throws
        // ClassCastException.
        val s = items[index] as SleepRecord
        var itemModifier = Modifier.fillMaxWidth()
        if (!s.inProgress) {
            // Keyed on the record, so the click handler is rebuilt only when the record changes.
            val onClick = remember(s) {
                SleepClickAction(s, editingSleep, copyLast, showSleep)
            }
            itemModifier = itemModifier.clickable(onClick = onClick)
        }
        Card(modifier = itemModifier) {
            SleepCardContent(s, df, app, baby, pendingDelete, showDeleteConfirm)(this)
        }
    }
}
