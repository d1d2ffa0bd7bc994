package com.fenrilin.babyfeed.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenrilin.babyfeed.BabyFeedApp
import com.fenrilin.babyfeed.data.DiaperRecord
import com.fenrilin.babyfeed.data.FeedRecord
import com.fenrilin.babyfeed.data.FeedType
import com.fenrilin.babyfeed.data.SleepRecord
import com.fenrilin.babyfeed.data.newId
import com.fenrilin.babyfeed.ui.screens.DateTimeFields

private val diaperStatuses = listOf("正常", "稀", "干硬", "有奶瓣")
private val sleepQualities = listOf("好", "一般", "差")

/** 120.0 shows as "120", 12.5 as "12.5". */
private fun plain(v: Double?): String = v?.let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() } ?: ""

/** The frame the three record dialogs share: fields, 保存 and 取消. */
@Composable
private fun RecordDialog(title: String, onDismiss: () -> Unit, onSave: () -> Unit, fields: @Composable () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { fields() } },
        confirmButton = { TextButton(onClick = onSave) { Text("保存") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

@Composable
private fun NumberField(value: String, label: String, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
}

/** Edits [editing] under its id; else adds one, prefilled from the last feed when [copyLast]. */
@Composable
fun FeedEditDialog(app: BabyFeedApp, babyId: String, editing: FeedRecord?, copyLast: Boolean, onDismiss: () -> Unit) {
    val data by app.repository.data.collectAsState()
    val base = editing ?: if (copyLast) app.repository.lastFeed(babyId) else null
    var type by remember { mutableStateOf(base?.type ?: FeedType.formula) }
    var at by remember { mutableLongStateOf(editing?.atEpochMs ?: System.currentTimeMillis()) }
    var amount by remember { mutableStateOf(plain(if (base?.type == FeedType.breast) base.durationMin else base?.amountMl)) }
    var caregiver by remember { mutableStateOf(base?.caregiver ?: app.repository.rememberedCaregiver(babyId)) }
    RecordDialog(if (editing == null) "添加喂养" else "编辑喂养", onDismiss, onSave = {
        val v = amount.trim().toDoubleOrNull() ?: return@RecordDialog
        val record = FeedRecord(
            id = editing?.id ?: newId("feed"),
            babyId = babyId,
            type = type,
            atEpochMs = at,
            amountMl = v.takeIf { type == FeedType.formula },
            durationMin = v.takeIf { type == FeedType.breast },
            caregiver = caregiver.ifEmpty { null },
        )
        app.repository.upsertFeed(record)
        app.repository.rememberCaregiver(babyId, record.caregiver)
        onDismiss()
    }) {
        ChoiceChips(FeedType.entries.map { it.label }, type.label) { l -> type = FeedType.entries.first { it.label == l } }
        DateTimeFields(at) { at = it }
        NumberField(amount, if (type == FeedType.formula) "奶量 (ml)" else "时长 (分钟)") { amount = it }
        ChoiceChips(data.caregivers, caregiver) { caregiver = it }
    }
}

@Composable
fun DiaperEditDialog(app: BabyFeedApp, babyId: String, editing: DiaperRecord?, copyLast: Boolean, onDismiss: () -> Unit) {
    val data by app.repository.data.collectAsState()
    val base = editing ?: if (copyLast) data.diapers.filter { it.babyId == babyId }.maxByOrNull { it.atEpochMs } else null
    var at by remember { mutableLongStateOf(editing?.atEpochMs ?: System.currentTimeMillis()) }
    var status by remember { mutableStateOf(base?.status ?: diaperStatuses.first()) }
    var note by remember { mutableStateOf(base?.note ?: "") }
    var caregiver by remember { mutableStateOf(base?.caregiver ?: app.repository.rememberedCaregiver(babyId)) }
    RecordDialog(if (editing == null) "添加便便" else "编辑便便", onDismiss, onSave = {
        val record = DiaperRecord(
            id = editing?.id ?: newId("diaper"),
            babyId = babyId,
            atEpochMs = at,
            status = status,
            note = note.trim().ifEmpty { null },
            caregiver = caregiver.ifEmpty { null },
        )
        app.repository.upsertDiaper(record)
        app.repository.rememberCaregiver(babyId, record.caregiver)
        onDismiss()
    }) {
        DateTimeFields(at) { at = it }
        ChoiceChips(diaperStatuses, status) { status = it }
        OutlinedTextField(note, { note = it }, label = { Text("备注") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        ChoiceChips(data.caregivers, caregiver) { caregiver = it }
    }
}

/** Saves a finished sleep that ends [minutes] after its start. */
@Composable
fun SleepEditDialog(app: BabyFeedApp, babyId: String, editing: SleepRecord?, copyLast: Boolean, onDismiss: () -> Unit) {
    val data by app.repository.data.collectAsState()
    val base = editing ?: if (copyLast) data.sleeps.filter { it.babyId == babyId }.maxByOrNull { it.startAtEpochMs ?: it.endAtEpochMs ?: 0L } else null
    var start by remember { mutableLongStateOf(editing?.startAtEpochMs ?: System.currentTimeMillis()) }
    var minutes by remember { mutableStateOf(plain(base?.durationMin)) }
    var quality by remember { mutableStateOf(base?.quality ?: sleepQualities.first()) }
    RecordDialog(if (editing == null) "添加睡眠" else "编辑睡眠", onDismiss, onSave = {
        val m = minutes.trim().toDoubleOrNull() ?: return@RecordDialog
        app.repository.upsertSleep(
            SleepRecord(
                id = editing?.id ?: newId("sleep"),
                babyId = babyId,
                startAtEpochMs = start,
                endAtEpochMs = start + (m * 60000).toLong(),
                durationMin = m,
                quality = quality,
                inProgress = false,
            ),
        )
        onDismiss()
    }) {
        DateTimeFields(start) { start = it }
        NumberField(minutes, "时长 (分钟)") { minutes = it }
        ChoiceChips(sleepQualities, quality) { quality = it }
    }
}
