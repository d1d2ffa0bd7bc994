package com.fenrilin.babyfeed.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenrilin.babyfeed.data.SupplementFrequency
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Reminder time used when none is given, as in the data classes. */
const val DEFAULT_REMINDER_TIME_HM = "08:00"

fun formatYmd(epochMs: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(epochMs))

object CaregiverUi {
    /** The name as the report line shows it: at most 4 characters. */
    fun shortLabel(name: String): String = name.take(4)
}

/** Cuts the list to [n] times or pads it with the default times of n doses a day. */
fun SnapshotStateList<String>.adjustDoseTimesTo(n: Int) {
    val defaults = SupplementFrequency.entries.firstOrNull { it.doseCount == n }?.defaultTimes.orEmpty()
    while (size > n) removeAt(lastIndex)
    while (size < n) add(defaults.getOrElse(size) { DEFAULT_REMINDER_TIME_HM })
}

@Composable
fun EnabledRow(enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("启用", modifier = Modifier.weight(1f))
        Switch(checked = enabled, onCheckedChange = onChange)
    }
}

/** A date and a time field; onChange gets the instant once both parse. */
@Composable
fun DateTimeFields(atEpochMs: Long, onChange: (Long) -> Unit) {
    var date by remember { mutableStateOf(formatYmd(atEpochMs)) }
    var time by remember { mutableStateOf(SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(atEpochMs))) }
    fun emit() {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).apply { isLenient = false }
        runCatching { format.parse("${date.trim()} ${time.trim()}") }.getOrNull()?.let { onChange(it.time) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(date, { date = it; emit() }, label = { Text("日期 (yyyy-MM-dd)") }, singleLine = true, modifier = Modifier.weight(1f))
        OutlinedTextField(time, { time = it; emit() }, label = { Text("时间 (HH:mm)") }, singleLine = true, modifier = Modifier.weight(1f))
    }
}
