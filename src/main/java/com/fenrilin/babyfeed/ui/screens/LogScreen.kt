/*
 * Shows a log screen for the currently selected baby, with three tabs that list feed, diaper and
 * sleep records newest first, plus feed totals for a chosen StatsRange. The data comes from
 * app.repository.data, collected as Compose state, so each change in the repository recomposes the
 * screen and re-resolves the current baby from the new snapshot. Taps on rows and on the add
 * buttons only set local flags and the record to edit. The dialogs drawn after the main Column
 * read those flags and clear them again in their dismiss callbacks. Deletes go through one shared
 * confirmation dialog, which runs a stored closure.
 */
package com.fenrilin.babyfeed.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenrilin.babyfeed.BabyFeedApp
import com.fenrilin.babyfeed.data.DiaperRecord
import com.fenrilin.babyfeed.data.FeedRecord
import com.fenrilin.babyfeed.data.FeedType
import com.fenrilin.babyfeed.data.SleepRecord
import com.fenrilin.babyfeed.data.StatsRange
import com.fenrilin.babyfeed.ui.components.BabyEditDialog
import com.fenrilin.babyfeed.ui.components.BabySwitcher
import com.fenrilin.babyfeed.ui.components.DiaperEditDialog
import com.fenrilin.babyfeed.ui.components.FeedEditDialog
import com.fenrilin.babyfeed.ui.components.SleepEditDialog
import com.fenrilin.babyfeed.ui.components.StatTile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

@Composable
fun LogScreen(app: BabyFeedApp) {
    val data by app.repository.data.collectAsState()
    val baby = app.repository.currentBaby(data)
    // Tab index 0 selects feeds and 1 selects diapers; any other value falls to the sleep branch.
    // The chip order below must match these when branches.
    var tab by remember { mutableIntStateOf(0) }
    var statsRange by remember { mutableStateOf(StatsRange.day) }
    var showFeed by remember { mutableStateOf(false) }
    var showDiaper by remember { mutableStateOf(false) }
    var showSleep by remember { mutableStateOf(false) }
    // These three hold the record a dialog should edit. A null value means the dialog opens to add
    // a new record instead.
    var editingFeed by remember { mutableStateOf<FeedRecord?>(null) }
    var editingDiaper by remember { mutableStateOf<DiaperRecord?>(null) }
    var editingSleep by remember { mutableStateOf<SleepRecord?>(null) }
    // This flag is passed to each edit dialog. It is true only when the outlined button opens the
    // dialog, and every row tap and dialog dismissal sets it back to false.
    var copyLast by remember { mutableStateOf(false) }
    // This holds the delete action captured when a row's delete button is tapped, kept apart from
    // showDeleteConfirm so the shared dialog knows what to run. It is cleared on confirm, on
    // cancel and on dismiss.
    var pendingDelete by remember { mutableStateOf<(() -> Unit)?>(null) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var showAddBaby by remember { mutableStateOf(false) }
    // The formatter is remembered so it is built once per composition, not on every recomposition.
    // It prints, for example, 3/7 09:05 (month and day without padding, then 24-hour time).
    val df = remember { SimpleDateFormat("M/d HH:mm", Locale.getDefault()) }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("记录", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            BabySwitcher(app, data, onAddClick = { showAddBaby = true })
        }
        // With no baby selected, only the header and a card to add a baby are shown. return@Column
        // ends the Column content here, so the tabs and lists below never see a null baby.
        if (baby == null) {
            Card(Modifier.fillMaxWidth().clickable { showAddBaby = true }) {
                Text("点击添加宝宝再记录", Modifier.padding(16.dp), fontWeight = FontWeight.Bold)
            }
            return@Column
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // forEachIndexed makes each chip's position its tab value, so this list's order
            // decides which branch of the when below each chip opens.
            listOf("喂养", "便便", "睡眠").forEachIndexed { i, label ->
                FilterChip(selected = tab == i, onClick = { tab = i }, label = { Text(label) })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons clear the edit target of the current tab so its dialog opens in add
            // mode. They differ only in the copyLast value they set.
            Button(onClick = {
                copyLast = false
                when (tab) { 0 -> { editingFeed = null; showFeed = true }; 1 -> { editingDiaper = null; showDiaper = true }; else -> { editingSleep = null; showSleep = true } }
            }, modifier = Modifier.weight(1f)) { Text("添加") }
            OutlinedButton(onClick = {
                copyLast = true
                when (tab) { 0 -> { editingFeed = null; showFeed = true }; 1 -> { editingDiaper = null; showDiaper = true }; else -> { editingSleep = null; showSleep = true } }
            }, modifier = Modifier.weight(1f)) { Text("按上条添加") }
        }

        when (tab) {
            0 -> {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Shows one chip per StatsRange entry, in declaration order, each labelled
                    // with that entry's label.
                    StatsRange.entries.forEach { r ->
                        FilterChip(selected = statsRange == r, onClick = { statsRange = r }, label = { Text(r.label) })
                    }
                }
                // feedStats runs during composition, so it runs again on every recomposition, for
                // example after statsRange or the collected data changes. toInt truncates the
                // totals, so 120.9 ml shows as 120.
                val st = app.repository.feedStats(baby.id, statsRange)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    StatTile("配方总量", "${st.formulaMl.toInt()} ml", "${st.formulaCount} 次", Modifier.weight(1f))
                    StatTile("母乳", "${st.breastMin.toInt()} 分", "${st.breastCount} 次", Modifier.weight(1f))
                }
                // Keeps only this baby's feeds, newest first. Keying items by id keeps each row's
                // identity when the order changes, which requires ids to be unique within the
                // list.
                val feedItems = data.feeds.filter { it.babyId == baby.id }.sortedByDescending { it.atEpochMs }
                if (feedItems.isEmpty()) Text("暂无记录", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // weight(1f) lets the list take the height left over in the Column and scroll
                // within it.
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(feedItems, key = { it.id }) { f ->
                        Card(Modifier.fillMaxWidth()) {
                            Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                // A missing amount or duration shows as 0.0. Values print as
                                // Doubles, so 120 ml appears as 120.0 ml.
                                val label = if (f.type == FeedType.formula) "配方奶 ${f.amountMl ?: 0.0} ml" else "母乳 ${f.durationMin ?: 0.0} 分"
                                // Tapping the text opens the feed dialog to edit this exact
                                // record, never in copy mode.
                                Text("${df.format(Date(f.atEpochMs))}  $label", modifier = Modifier.clickable {
                                    copyLast = false; editingFeed = f; showFeed = true
                                })
                                // Deleting is deferred: the closure captures this row's id and
                                // runs only if the confirmation dialog is accepted.
                                TextButton(onClick = {
                                    pendingDelete = { app.repository.deleteFeed(f.id) }
                                    showDeleteConfirm = true
                                }) { Text("删除") }
                            }
                        }
                    }
                }
            }
            1 -> {
                // Diapers use the same per-baby filter and newest-first order as feeds. Each row
                // shows the time and status.
                val diaperItems = data.diapers.filter { it.babyId == baby.id }.sortedByDescending { it.atEpochMs }
                if (diaperItems.isEmpty()) Text("暂无记录", color = MaterialTheme.colorScheme.onSurfaceVariant)
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(diaperItems, key = { it.id }) { d ->
                        Card(Modifier.fillMaxWidth()) {
                            Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                Text("${df.format(Date(d.atEpochMs))}  ${d.status}", modifier = Modifier.clickable {
                                    copyLast = false; editingDiaper = d; showDiaper = true
                                })
                                TextButton(onClick = {
                                    pendingDelete = { app.repository.deleteDiaper(d.id) }
                                    showDeleteConfirm = true
                                }) { Text("删除") }
                            }
                        }
                    }
                }
            }
            else -> {
                // Sleeps sort by start time, then by end time if there is no start. Records with
                // neither time fall back to 0L and so sort last.
                val sleepItems = data.sleeps.filter { it.babyId == baby.id }.sortedByDescending { it.startAtEpochMs ?: it.endAtEpochMs ?: 0L }
                if (sleepItems.isEmpty()) Text("暂无记录", color = MaterialTheme.colorScheme.onSurfaceVariant)
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(sleepItems, key = { it.id }) { s ->
                        Card(Modifier.fillMaxWidth()) {
                            Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                // The duration is rounded to one decimal place, so 42.36 becomes
                                // 423.6, rounds to 424, and shows as 42.4. A null duration shows
                                // as 0.0.
                                val label = if (s.inProgress) "进行中" else "睡眠 ${((s.durationMin ?: 0.0) * 10).roundToInt() / 10.0} 分钟"
                                // The time prefix appears only when a start time exists. Otherwise
                                // the label stands alone.
                                val prefix = s.startAtEpochMs?.let { df.format(Date(it)) + "  " } ?: ""
                                Text("$prefix$label", modifier = Modifier.clickable {
                                    copyLast = false; editingSleep = s; showSleep = true
                                })
                                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    // The wake button appears only on in-progress rows. It calls
                                    // endSleep with the baby id rather than the record id, right
                                    // away and without a confirmation.
                                    if (s.inProgress) {
                                        TextButton(onClick = {
                                            app.repository.endSleep(baby.id)
                                        }) { Text("唤醒") }
                                    }
                                    TextButton(onClick = {
                                        pendingDelete = { app.repository.deleteSleep(s.id) }
                                        showDeleteConfirm = true
                                    }) { Text("删除") }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialogs sit outside the Column, so the early return above does not skip them. They still
    // need baby != null because baby is nullable here. Each dismiss callback resets the show flag,
    // the edit target and copyLast together, so the next open starts clean.
    if (showFeed && baby != null) FeedEditDialog(app, baby.id, editingFeed, copyLast, { showFeed = false; editingFeed = null; copyLast = false })
    if (showDiaper && baby != null) DiaperEditDialog(app, baby.id, editingDiaper, copyLast, { showDiaper = false; editingDiaper = null; copyLast = false })
    if (showSleep && baby != null) SleepEditDialog(app, baby.id, editingSleep, copyLast, { showSleep = false; editingSleep = null; copyLast = false })
    // The baby dialog opens with null, so it creates a new baby. The third argument receives the
    // result, saves it through upsertBaby and then closes the dialog.
    if (showAddBaby) BabyEditDialog(null, { showAddBaby = false }, { b -> app.repository.upsertBaby(b); showAddBaby = false })
    if (showDeleteConfirm) {
        // Confirming runs the stored closure and then clears it. Cancel and outside dismissal
        // clear it without running it, so nothing is deleted.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false; pendingDelete = null },
            confirmButton = {
                TextButton(onClick = { pendingDelete?.invoke(); pendingDelete = null; showDeleteConfirm = false }) { Text("确认删除") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false; pendingDelete = null }) { Text("取消") }
            },
            title = { Text("删除记录") },
            text = { Text("确定要删除吗？此操作不可撤销。") },
        )
    }
}
