/*
 * Adds one lazy-list item per diaper record, showing its status and formatted time in a card. The
 * caller's state holders carry all interaction out of this code: tapping a card hands the record
 * to an edit dialog through editingDiaper and showDiaper. The delete button does not delete
 * directically; it stores a deletion lambda in pendingDelete and raises showDeleteConfirm, so the
 * record is removed only when that lambda is later invoked.
 */
package com.fenrilin.babyfeed.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.fenrilin.babyfeed.BabyFeedApp
import com.fenrilin.babyfeed.data.DiaperRecord

import java.text.SimpleDateFormat
import java.util.Date

// diaper entries of the log list: a clickable card per record with a delete button
internal fun LazyListScope.logScreenDiaperItems(
    diapers: List<DiaperRecord>,
    key: (DiaperRecord) -> Any,
    df: SimpleDateFormat,
    app: BabyFeedApp,
    editingDiaper: MutableState<DiaperRecord?>,
    copyLast: MutableState<Boolean>,
    showDiaper: MutableState<Boolean>,
    pendingDelete: MutableState<(() -> Unit)?>,
    showDeleteConfirm: MutableState<Boolean>,
) {
    // Each key comes from the caller's key function, and every content type is null. Compose
    // requires the keys to be unique within the list.
    items(
        count = diapers.size,
        key = logScreenItemsKey(key, diapers),
        contentType = logScreenItemsContentType(LOGSCREEN_ITEMS_CONTENT_TYPE_DEFAULT, diapers),
    ) { index ->
        val d = diapers[index]
        // remember(d) keeps one click lambda per record and builds a new one only when the record
        // changes by equality.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(d) {
                    {
                        // The record is stored before showDiaper is raised, so a dialog opened by
                        // that flag already sees which record to edit.
                        editingDiaper.value = d
                        copyLast.value = false
                        showDiaper.value = true
                    }
                })
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the text take the leftover width, so long text cannot squeeze
                // the delete button.
                Column(modifier = Modifier.weight(1f)) {
                    Text(d.status, fontWeight = FontWeight.SemiBold)
                    // Formatting uses the caller's df, so its pattern and time zone decide the
                    // shown time.
                    Text(
                        df.format(Date(d.atEpochMs)),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // This inner button handles its own tap, so pressing Delete does not also open the
                // edit dialog. The lambda captures only d.id.
                TextButton(onClick = {
                    pendingDelete.value = { app.repository.deleteDiaper(d.id) }
                    showDeleteConfirm.value = true
                }) {
                    Text("Delete")
                }
            }
        }
    }
}
