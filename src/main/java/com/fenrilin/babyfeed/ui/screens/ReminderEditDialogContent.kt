/*
 * Renders the add-or-edit form for one reminder and turns its inputs into a ReminderItem. The
 * class keeps no state of its own. Every value lives in MutableState holders passed in by the
 * caller, so the form reads and writes those holders directly and they outlive recomposition.
 * invoke shows a kind selector, then fields that depend on the chosen kind and, for supplement and
 * custom kinds, on the chosen frequency; both of those kinds share the doseTimes list. Save trims
 * and normalizes the inputs, derives the stored fields per kind and hands the item to onSave,
 * while cancel only calls onDismiss.
 */
package com.fenrilin.babyfeed.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.fenrilin.babyfeed.data.CustomFrequency
import com.fenrilin.babyfeed.data.ReminderItem
import com.fenrilin.babyfeed.data.ReminderKind
import com.fenrilin.babyfeed.data.SupplementFrequency
import com.fenrilin.babyfeed.data.WeekdayChoice
import com.fenrilin.babyfeed.data.dayKey

/**
 * A null existing means add mode, which changes the heading, hides the done switch and builds from
 * a fresh ReminderItem carrying babyId. Otherwise the existing item is copied, so any field the
 * copy below does not set keeps its stored value.
 */
internal class ReminderEditDialogContent(
    private val existing: ReminderItem?,
    private val scroll: ScrollState,
    private val doseTimes: SnapshotStateList<String>,
    private val kindState: MutableState<ReminderKind>,
    private val titleState: MutableState<String>,
    private val supplementFrequencyState: MutableState<SupplementFrequency>,
    private val enabledState: MutableState<Boolean>,
    private val customFrequencyState: MutableState<CustomFrequency>,
    private val atEpochMsState: MutableLongState,
    private val customTimeState: MutableState<String>,
    private val weekdayState: MutableState<WeekdayChoice>,
    private val monthDayTextState: MutableState<String>,
    private val monthDayState: MutableIntState,
    private val doneState: MutableState<Boolean>,
    private val noteState: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val onSave: (ReminderItem) -> Unit,
    private val babyId: String,
) {
    /**
     * As an operator invoke, the caller can render the form by calling the instance like a
     * composable function.
     */
    @Composable
    operator fun invoke() {
        // The middle column takes the remaining height through weight(1f) and scrolls, so the
        // button row below stays visible however long the form grows.
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            // The heading switches between the add and edit text based only on whether existing is
            // null.
            Text(
                if (existing == null) "添加提醒" else "编辑提醒",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(12.dp))
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(scroll)
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Picking a kind does not clear any other holder, so values typed under one kind
                // stay in state and reappear when the user switches back.
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (k in ReminderKind.entries) {
                        FilterChip(
                            selected = kindState.value == k,
                            onClick = { kindState.value = k },
                            label = { Text(k.label) },
                        )
                    }
                }

                OutlinedTextField(
                    value = titleState.value,
                    onValueChange = { titleState.value = it },
                    label = {
                        Text(
                            when (kindState.value) {
                                ReminderKind.supplement -> "补充剂名称（维生素 D、钙等）"
                                ReminderKind.checkup -> "标题（如 4月 预防针）"
                                ReminderKind.vaccine -> "疫苗或门诊事项"
                                ReminderKind.custom -> "提醒说明（如 减奶、泡澡）"
                            },
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )

                when (kindState.value) {
                    ReminderKind.supplement -> {
                        Text("服用频率", style = MaterialTheme.typography.labelMedium)
                        Row(
                            Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Besides selecting the frequency, each chip resizes doseTimes to that
                            // frequency's doseCount, so the number of time fields below follows
                            // the choice.
                            for (f in SupplementFrequency.entries) {
                                FilterChip(
                                    selected = supplementFrequencyState.value == f,
                                    onClick = {
                                        supplementFrequencyState.value = f
                                        doseTimes.adjustDoseTimesTo(f.doseCount)
                                    },
                                    label = { Text(f.label) },
                                )
                            }
                        }
                        // One field per doseTimes entry; key ties each field to its position, so
                        // edits land on the right index as the list grows or shrinks. The label
                        // uses the frequency's doseCount: with total 3 and index 1 it reads as the
                        // second of three daily times.
                        doseTimes.forEachIndexed { index, time ->
                            key("supp-dose-$index") {
                                OutlinedTextField(
                                    value = time,
                                    onValueChange = { doseTimes[index] = it },
                                    label = {
                                        val total = supplementFrequencyState.value.doseCount
                                        val n = index + 1
                                        if (total == 1) Text("每日提醒时间 (HH:mm)")
                                        else Text("第${n}次提醒时间 (HH:mm)（共${total}次/日）")
                                    },
                                    singleLine = true,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                        }
                        // This hint appears only for everyTwoDays; the interval counts from
                        // anchorDay, set when the item is first saved.
                        if (supplementFrequencyState.value == SupplementFrequency.everyTwoDays) {
                            Text(
                                "从保存当天起隔一天提醒一次；首页仅在应服日显示。",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // Only supplement and custom kinds show the enabled switch; checkup and
                        // vaccine items always save enabled = true.
                        EnabledRow(enabledState.value) { enabledState.value = it }
                    }
                    ReminderKind.custom -> {
                        Text("频率", style = MaterialTheme.typography.labelMedium)
                        Row(
                            Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Same chip pattern as for supplements, and it resizes the same shared
                            // doseTimes list, so switching between kinds can carry times across.
                            for (f in CustomFrequency.entries) {
                                FilterChip(
                                    selected = customFrequencyState.value == f,
                                    onClick = {
                                        customFrequencyState.value = f
                                        doseTimes.adjustDoseTimesTo(f.doseCount)
                                    },
                                    label = { Text(f.label) },
                                )
                            }
                        }
                        // The custom frequency picks one of three input shapes. once shows a
                        // date-time picker writing atEpochMsState. A multi-dose daily frequency
                        // shows the doseTimes list. Any other frequency shows a single HH:mm field
                        // plus weekday or month-day controls where needed.
                        if (customFrequencyState.value == CustomFrequency.once) {
                            DateTimeFields(atEpochMs = atEpochMsState.value) { atEpochMsState.value = it }
                        } else if (customFrequencyState.value.isMultiDoseDaily) {
                            // The key prefix differs from the supplement list, so these fields get
                            // their own identities even at the same index.
                            doseTimes.forEachIndexed { index, time ->
                                key("custom-dose-$index") {
                                    OutlinedTextField(
                                        value = time,
                                        onValueChange = { doseTimes[index] = it },
                                        label = {
                                            val total = customFrequencyState.value.doseCount
                                            val n = index + 1
                                            if (total == 1) Text("每日提醒时间 (HH:mm)")
                                            else Text("第${n}次提醒时间 (HH:mm)（共${total}次/日）")
                                        },
                                        singleLine = true,
                                        modifier = Modifier.fillMaxWidth(),
                                    )
                                }
                            }
                            // The merged-display hint shows only when the frequency needs more
                            // than one time per day.
                            if (customFrequencyState.value.doseCount > 1) {
                                Text(
                                    "每天按各次时间分别通知；首页合并为一条，用 / 显示各次，点「完成本次」推进。",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        } else {
                            // This text feeds customTimeState; on save it is trimmed, and a blank
                            // value becomes DEFAULT_REMINDER_TIME_HM.
                            OutlinedTextField(
                                value = customTimeState.value,
                                onValueChange = { customTimeState.value = it },
                                label = { Text("提醒时间 (HH:mm)") },
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth(),
                            )
                            if (customFrequencyState.value == CustomFrequency.onceWeekly) {
                                Row(
                                    Modifier.horizontalScroll(rememberScrollState()),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // The chosen weekday is saved as its calendarValue, and only
                                    // when the frequency is onceWeekly.
                                    for (w in WeekdayChoice.entries) {
                                        FilterChip(
                                            selected = weekdayState.value == w,
                                            onClick = { weekdayState.value = w },
                                            label = { Text(w.label) },
                                        )
                                    }
                                }
                            }
                            if (customFrequencyState.value == CustomFrequency.onceMonthly) {
                                // The raw text is kept so the field shows exactly what was typed,
                                // while monthDayState gets the parsed number clamped to 1..31. For
                                // example "40" stores 31 and "0" stores 1. An empty or non-numeric
                                // entry such as "x" leaves the previous number in place.
                                OutlinedTextField(
                                    value = monthDayTextState.value,
                                    onValueChange = { text ->
                                        monthDayTextState.value = text
                                        monthDayState.intValue =
                                            text.toIntOrNull()?.coerceIn(1, 31)
                                                ?: monthDayState.intValue
                                    },
                                    label = { Text("每月几号 (1-31)") },
                                    singleLine = true,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                                // The hint only informs the user; this form stores the day as
                                // entered, clamped to 1..31.
                                Text(
                                    "短月（如 2 月）若没有该日，将自动用当月最后一天。",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            // The every-two-days and every-two-weeks hints both count from
                            // anchorDay, which is fixed at first save.
                            if (customFrequencyState.value == CustomFrequency.everyTwoDays) {
                                Text(
                                    "从保存当天起隔一天提醒一次；首页仅在应办日显示。",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            if (customFrequencyState.value == CustomFrequency.everyTwoWeeks) {
                                Text(
                                    "从保存当天起每两周提醒一次；首页仅在应办日显示。",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        EnabledRow(enabledState.value) { enabledState.value = it }
                    }
                    else -> {
                        // Checkup and vaccine items take a picked instant. The done switch appears
                        // only when editing, because a new item always saves done = false.
                        DateTimeFields(atEpochMs = atEpochMsState.value) { atEpochMsState.value = it }
                        if (existing != null) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("已完成", modifier = Modifier.weight(1f))
                                Switch(
                                    checked = doneState.value,
                                    onCheckedChange = { doneState.value = it },
                                )
                            }
                        }
                    }
                }

                // The note field is shared by every kind and is trimmed on save.
                OutlinedTextField(
                    value = noteState.value,
                    onValueChange = { noteState.value = it },
                    label = { Text("备注") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )

                // Leaves empty space below the note field at the end of the scrolling content.
                Spacer(Modifier.height(24.dp))
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel only calls onDismiss and leaves every state holder as it is.
                TextButton(onClick = onDismiss) { Text("取消") }
                // A title that is blank after trimming makes save return silently. Each dose time
                // is trimmed and kept only if it matches one or two digits, a colon and two
                // digits. For example " 8:05 " is kept as "8:05", while "8:5", "08.05" and "" are
                // dropped. Save passes the item to onSave and does not close the dialog itself.
                TextButton(
                    onClick = {
                        val title = titleState.value.trim()
                        if (title.isEmpty()) return@TextButton
                        val trimmedTime = customTimeState.value.trim()
                        val normalizedCustomTime =
                            trimmedTime.ifEmpty { DEFAULT_REMINDER_TIME_HM }
                        val normalizedDoseTimes = doseTimes.mapNotNull { raw ->
                            raw.trim().takeIf { it.matches(Regex("""^\d{1,2}:\d{2}$""")) }
                        }
                        val builtDoseTimes = when {
                            // Supplement times are the entries that passed the pattern check, with
                            // no padding to doseCount. If none pass, the list falls back to a
                            // single DEFAULT_REMINDER_TIME_HM, so it is never empty.
                            kindState.value == ReminderKind.supplement ->
                                normalizedDoseTimes.ifEmpty { listOf(DEFAULT_REMINDER_TIME_HM) }
                            // Multi-dose custom times are padded or cut to exactly doseCount. With
                            // total 3, ["08:00"] becomes ["08:00","08:00","08:00"], and four valid
                            // times are cut to the first three. ifEmpty guarantees at least one
                            // element, so filled.last() always has something to copy.
                            kindState.value == ReminderKind.custom && customFrequencyState.value.isMultiDoseDaily -> {
                                val total = customFrequencyState.value.doseCount
                                normalizedDoseTimes
                                    .ifEmpty { listOf(normalizedCustomTime) }
                                    .let { times ->
                                        val filled = times.toMutableList()
                                        while (filled.size < total) {
                                            filled.add(filled.last())
                                        }
                                        filled.take(total)
                                    }
                            }
                            // A one-off custom reminder takes its time from customTimeState, not
                            // from doseTimes. Because that field is hidden in once mode, this is
                            // whatever the holder last held, or the default if blank.
                            kindState.value == ReminderKind.custom && customFrequencyState.value == CustomFrequency.once ->
                                listOf(normalizedCustomTime)
                            else -> emptyList()
                        }
                        val resolvedTime = builtDoseTimes.firstOrNull() ?: normalizedCustomTime
                        val item = (existing ?: ReminderItem(babyId = babyId, title = title)).copy(
                            kind = kindState.value,
                            title = title,
                            note = noteState.value.trim(),
                            atEpochMs = when (kindState.value) {
                                // Checkup, vaccine and a one-off custom reminder keep the picked
                                // instant. Supplement and recurring custom items store 0.
                                ReminderKind.supplement -> 0L
                                // Only a one-off custom reminder keeps the picked instant;
                                // recurring custom items store 0.
                                ReminderKind.custom ->
                                    if (customFrequencyState.value == CustomFrequency.once) atEpochMsState.value else 0L
                                else -> atEpochMsState.value
                            },
                            time = when (kindState.value) {
                                // A supplement's time mirrors the first entry of its times list.
                                ReminderKind.supplement ->
                                    builtDoseTimes.firstOrNull() ?: DEFAULT_REMINDER_TIME_HM
                                ReminderKind.custom ->
                                    if (customFrequencyState.value == CustomFrequency.once) {
                                        // For once, builtDoseTimes holds just the normalized
                                        // custom time, so this equals that value.
                                        builtDoseTimes.firstOrNull() ?: DEFAULT_REMINDER_TIME_HM
                                    } else {
                                        // resolvedTime is the first dose for multi-dose daily
                                        // frequencies. For the other recurring frequencies
                                        // builtDoseTimes is empty, so it falls back to the
                                        // normalized single time; a weekly reminder at " 21:00 "
                                        // saves "21:00".
                                        resolvedTime
                                    }
                                // Checkup and vaccine items carry their moment in atEpochMs, so
                                // time is always the default.
                                ReminderKind.checkup,
                                ReminderKind.vaccine,
                                    -> DEFAULT_REMINDER_TIME_HM
                            },
                            times = when (kindState.value) {
                                // Supplements keep every validated dose time, which may be fewer
                                // than the frequency's doseCount.
                                ReminderKind.supplement -> builtDoseTimes
                                // Only multi-dose daily custom reminders keep a dose list. Other
                                // custom frequencies rely on time alone.
                                ReminderKind.custom ->
                                    if (customFrequencyState.value.isMultiDoseDaily) {
                                        builtDoseTimes
                                    } else {
                                        emptyList()
                                    }
                                ReminderKind.checkup,
                                ReminderKind.vaccine,
                                    -> emptyList()
                            },
                            frequency = when (kindState.value) {
                                // Supplement and custom items record their frequency name. Other
                                // kinds store an empty string.
                                ReminderKind.supplement -> supplementFrequencyState.value.name
                                // The enum constant's name is stored as text, for example
                                // "onceWeekly", so reading it back depends on the constant names
                                // staying unchanged.
                                ReminderKind.custom -> customFrequencyState.value.name
                                // Without an else, these when expressions must list every kind;
                                // checkup and vaccine share one empty frequency string.
                                ReminderKind.checkup,
                                ReminderKind.vaccine,
                                    -> ""
                            },
                            weekday = if (kindState.value == ReminderKind.custom &&
                                customFrequencyState.value == CustomFrequency.onceWeekly
                            ) {
                                // The weekday is stored only for weekly custom reminders; every
                                // other item stores 0.
                                weekdayState.value.calendarValue
                            } else {
                                0
                            },
                            monthDay = if (kindState.value == ReminderKind.custom &&
                                customFrequencyState.value == CustomFrequency.onceMonthly
                            ) {
                                // The month day here is the clamped number, never the raw text, so
                                // it is not affected by a non-numeric entry left in the field.
                                monthDayState.intValue
                            } else {
                                0
                            },
                            enabled = when (kindState.value) {
                                // Recurring kinds take the switch value; checkup and vaccine are
                                // always saved enabled.
                                ReminderKind.supplement,
                                ReminderKind.custom,
                                    -> enabledState.value
                                else -> true
                            },
                            done = if (existing != null) {
                                // On edit, supplement and custom items are forced back to not
                                // done, while checkup and vaccine keep the switch value.
                                when (kindState.value) {
                                    ReminderKind.supplement,
                                    ReminderKind.custom,
                                        -> false
                                    else -> doneState.value
                                }
                            } else {
                                // A newly added item is always saved as not done, whatever
                                // doneState holds.
                                false
                            },
                            // Interval rules count from the day of first saving; an edit keeps it.
                            anchorDay = existing?.anchorDay ?: dayKey(System.currentTimeMillis()),
                        )
                        onSave(item)
                    },
                ) { Text("保存") }
            }
        }
    }
}
