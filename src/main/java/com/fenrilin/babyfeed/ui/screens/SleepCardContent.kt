/*
 * Draws one sleep record as a row, with a title and subtitle column on the left and buttons on the
 * right. Both texts switch on record.inProgress: an in-progress record shows its formatted start
 * time, and a finished one shows its duration in whole minutes and its quality. The end button
 * appears only while the sleep is in progress. The delete button always appears and only arms a
 * confirmation through pendingDelete and showDeleteConfirm.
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
import com.fenrilin.babyfeed.data.Baby
import com.fenrilin.babyfeed.data.SleepRecord

import java.text.SimpleDateFormat
import java.util.Date

/** Single sleep-record card content. */
internal class SleepCardContent(
    private val record: SleepRecord,
    private val format: SimpleDateFormat,
    private val app: BabyFeedApp,
    private val baby: Baby,
    private val pendingDelete: MutableState<(() -> Unit)?>,
    private val showDeleteConfirm: MutableState<Boolean>,
) {
    /** content lambda for Card */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column whatever width the buttons leave, which pushes the
            // buttons to the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = if (record.inProgress) "睡眠中…" else "睡眠",
                    fontWeight = FontWeight.SemiBold,
                )
                val subtitle = run {
                    if (record.inProgress) {
                        // A null start time leaves the time blank rather than failing.
                        val time = record.startAtEpochMs?.let { format.format(Date(it)) } ?: ""
                        "开始 $time"
                    } else {
                        // A null duration shows as 0 and a null quality as a dash.
                        val dur = record.durationMin?.toInt() ?: 0
                        "$dur 分钟 · 质量 ${record.quality ?: "—"}"
                    }
                }
                Text(
                    text = subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Only an unfinished record can be ended, so the end button is hidden once the sleep
            // is over.
            if (record.inProgress) {
                TextButton(
                    onClick = EndSleepAction(app, baby, record),
                    content = { Text("结束") },
                )
            }
            // Delete goes through ConfirmDeleteSleepAction, so tapping it only opens the
            // confirmation instead of deleting at once.
            TextButton(
                onClick = ConfirmDeleteSleepAction(app, record, pendingDelete, showDeleteConfirm),
                content = { Text("删除") },
            )
        }
    }
}
