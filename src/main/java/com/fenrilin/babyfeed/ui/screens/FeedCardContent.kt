/*
 * Draws one feed record as a row with its type label, the formatted time plus either a formula
 * amount or a duration, and a delete button. Deleting is deferred: the button stores the
 * repository deletion as a pending lambda and raises the confirm flag, so nothing is deleted here
 * until other code invokes that lambda.
 */
package com.fenrilin.babyfeed.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.fenrilin.babyfeed.BabyFeedApp
import com.fenrilin.babyfeed.data.FeedRecord
import com.fenrilin.babyfeed.data.FeedType

import java.text.SimpleDateFormat
import java.util.Date

@Composable
internal fun ColumnScope.FeedCardContent(
    f: FeedRecord,
    df: SimpleDateFormat,
    app: BabyFeedApp,
    pendingDelete: MutableState<(() -> Unit)?>,
    showDeleteConfirm: MutableState<Boolean>,
    ) {
    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = f.type.label, fontWeight = FontWeight.SemiBold)
            // Formula records show amountMl in ml and every other type shows durationMin in
            // minutes; a null value shows as 0, e.g. "0 ml".
            Text(text = "${df.format(Date(f.atEpochMs))} · ${if (f.type == FeedType.formula) "${(f.amountMl ?: 0).toInt()} ml" else "${(f.durationMin ?: 0).toInt()} 分钟"}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        // pendingDelete is set before the confirm flag, so the confirmation already holds the
        // deletion it will run.
        TextButton(onClick = { pendingDelete.value = { app.repository.deleteFeed(f.id) }; showDeleteConfirm.value = true }) {
            Text("删除")
        }
    }
}
