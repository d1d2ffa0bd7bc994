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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.fenrilin.babyfeed.BabyFeedApp
import com.fenrilin.babyfeed.data.CustomFrequency
import com.fenrilin.babyfeed.data.ReminderItem
import com.fenrilin.babyfeed.data.ReminderKind
import com.fenrilin.babyfeed.data.SupplementFrequency
import com.fenrilin.babyfeed.data.WeekdayChoice
import com.fenrilin.babyfeed.data.formatDateTime
import com.fenrilin.babyfeed.data.untilEventText
import com.fenrilin.babyfeed.ui.components.BabyEditDialog
import com.fenrilin.babyfeed.ui.components.BabySwitcher
import com.fenrilin.babyfeed.ui.components.SectionLabel

@Composable
fun RemindScreen(app: BabyFeedApp) {
    val repo = app.repository
    val data by repo.data.collectAsState()
    val baby = repo.currentBaby(data)
    var showEditor by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<ReminderItem?>(null) }
    var pendingDelete by remember { mutableStateOf<ReminderItem?>(null) }
    var showAddBaby by remember { mutableStateOf(false) }
    val now = System.currentTimeMillis()

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("提醒", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            BabySwitcher(app, data, onAddClick = { showAddBaby = true })
        }
        if (baby == null) {
            Card(Modifier.fillMaxWidth().clickable { showAddBaby = true }) {
                Text("点击添加宝宝再记录", Modifier.padding(16.dp), fontWeight = FontWeight.Bold)
            }
            return@Column
        }
        Button(onClick = { editing = null; showEditor = true }, modifier = Modifier.fillMaxWidth()) { Text("添加提醒") }

        val active = repo.activeReminders(baby.id, now)
        val archived = repo.archivedReminders(baby.id, now)
        if (active.isEmpty()) Text("暂无提醒", color = MaterialTheme.colorScheme.onSurfaceVariant)
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(active, key = { it.id }) { r ->
                Card(Modifier.fillMaxWidth().clickable { editing = r; showEditor = true }) {
                    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("${r.kind.label} · ${r.title}", fontWeight = FontWeight.SemiBold)
                            val schedule = if (r.isOneShotEvent) r.atEpochMs?.let { formatDateTime(it) }.orEmpty() else r.scheduleSummary
                            val state = when {
                                r.done -> "已完成"
                                !r.enabled -> "已停用"
                                else -> repo.reminderTarget(r, now)?.let { "下次 ${untilEventText(it, now)}" }.orEmpty()
                            }
                            Text(listOf(schedule, state).filter { it.isNotEmpty() }.joinToString(" · "), style = MaterialTheme.typography.labelSmall)
                        }
                        TextButton(onClick = { pendingDelete = r }) { Text("删除") }
                    }
                }
            }
            if (archived.isNotEmpty()) item { SectionLabel("已归档") }
            items(archived, key = { it.id }) { r ->
                Card(Modifier.fillMaxWidth()) {
                    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("${r.kind.label} · ${r.title}", fontWeight = FontWeight.SemiBold)
                            Text("${r.daysUntilAutoPurge(now) ?: 0} 天后自动删除", style = MaterialTheme.typography.labelSmall)
                        }
                        TextButton(onClick = { repo.restoreArchivedReminder(r.id) }) { Text("恢复") }
                    }
                }
            }
        }
    }

    if (showEditor && baby != null) ReminderEditor(app, baby.id, editing) { showEditor = false; editing = null }
    pendingDelete?.let { r ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = { TextButton(onClick = { repo.deleteReminder(r.id); pendingDelete = null }) { Text("确认删除") } },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("取消") } },
            title = { Text("删除提醒") },
            text = { Text("确定删除「${r.title}」吗？") },
        )
    }
    if (showAddBaby) BabyEditDialog(null, { showAddBaby = false }, { b -> repo.upsertBaby(b); showAddBaby = false })
}

/** Opens ReminderEditDialogContent full screen with the states it hoists, taken from [existing] when editing. */
@Composable
private fun ReminderEditor(app: BabyFeedApp, babyId: String, existing: ReminderItem?, onClose: () -> Unit) {
    val doseTimes = remember { (existing?.resolvedDoseTimes() ?: listOf(DEFAULT_REMINDER_TIME_HM)).toMutableStateList() }
    val monthDay = existing?.monthDay?.takeIf { it in 1..31 } ?: 1
    val content = ReminderEditDialogContent(
        existing = existing,
        scroll = rememberScrollState(),
        doseTimes = doseTimes,
        kindState = remember { mutableStateOf(existing?.kind ?: ReminderKind.checkup) },
        titleState = remember { mutableStateOf(existing?.title ?: "") },
        supplementFrequencyState = remember { mutableStateOf(existing?.supplementFrequency ?: SupplementFrequency.onceDaily) },
        enabledState = remember { mutableStateOf(existing?.enabled ?: true) },
        customFrequencyState = remember { mutableStateOf(existing?.customFrequency ?: CustomFrequency.onceDaily) },
        atEpochMsState = remember { mutableLongStateOf(existing?.atEpochMs?.takeIf { it > 0 } ?: System.currentTimeMillis()) },
        customTimeState = remember { mutableStateOf(existing?.time ?: DEFAULT_REMINDER_TIME_HM) },
        weekdayState = remember { mutableStateOf(WeekdayChoice.from(existing?.weekday)) },
        monthDayTextState = remember { mutableStateOf(monthDay.toString()) },
        monthDayState = remember { mutableIntStateOf(monthDay) },
        doneState = remember { mutableStateOf(existing?.done ?: false) },
        noteState = remember { mutableStateOf(existing?.note ?: "") },
        onDismiss = onClose,
        onSave = { app.repository.upsertReminder(it); onClose() },
        babyId = babyId,
    )
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) { content() }
    }
}
