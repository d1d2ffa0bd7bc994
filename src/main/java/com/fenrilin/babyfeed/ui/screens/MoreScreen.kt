/*
 * Builds the settings screen for profiles, the sleep timer, the weekly report, backups, links and
 * the machine ID. It collects the repository's data flow as Compose state, so every section reads
 * one snapshot and recomposes when that data changes. Buttons call repository methods directly.
 * Three local flags decide which dialog is drawn after the scrolling column: the add-baby dialog,
 * the edit dialog or the sleep-timer confirmation. Import goes from the system document picker to
 * the content resolver, then to importJson, and ends with a toast for the result.
 */
package com.fenrilin.babyfeed.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenrilin.babyfeed.BabyFeedApp
import com.fenrilin.babyfeed.data.Baby
import com.fenrilin.babyfeed.data.ageText
import com.fenrilin.babyfeed.ui.components.AvatarCircle
import com.fenrilin.babyfeed.ui.components.BabyEditDialog
import com.fenrilin.babyfeed.ui.components.SectionLabel
import com.fenrilin.babyfeed.ui.components.StatTile

@Composable
fun MoreScreen(app: BabyFeedApp) {
    // Everything below reads from this snapshot, so a repository update (switching baby, import,
    // settings) redraws the whole screen.
    val data by app.repository.data.collectAsState()
    val ctx = LocalContext.current

    // These three flags live only in composition. The dialogs at the end of the function are shown
    // or hidden by them, not by anything in the repository.
    var showAddBaby by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Baby?>(null) }
    var confirmSleepTimer by remember { mutableStateOf(false) }

    // OpenDocument yields a null Uri when the picker is cancelled, so cancelling returns early
    // with no toast.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // runCatching covers both the stream read and importJson, so an I/O error or anything
        // importJson throws shows the failure toast. If openInputStream returns null, the use
        // block is skipped and neither toast appears.
        runCatching {
            ctx.contentResolver.openInputStream(uri)?.use { input ->
                val text = input.readBytes().toString(Charsets.UTF_8)
                app.repository.importJson(text)
                app.repository.showToast("导入成功")
            }
        }.onFailure {
            app.repository.showToast("导入失败")
        }
    }

    // padding comes after verticalScroll, so the 16dp inset scrolls with the content instead of
    // staying fixed at the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("我的", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("内测版 · 侧载分发", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

        SectionLabel("宝宝档案")
        // One row per baby. With an empty list, only the add button appears under this heading.
        data.babies.forEach { baby ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                AvatarCircle(baby.name, 40.dp)
                Column(Modifier.weight(1f).padding(start = 10.dp)) {
                    Text(baby.name, fontWeight = FontWeight.SemiBold)
                    Text(
                        "${baby.gender.label} · ${formatYmd(baby.birthDateEpochMs)} · ${ageText(baby.birthDateEpochMs)}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The current baby's button still calls setCurrentBaby when tapped; only its label
                // differs.
                TextButton(onClick = { app.repository.setCurrentBaby(baby.id) }) {
                    Text(if (data.currentBabyId == baby.id) "当前" else "切换")
                }
                // Setting editing to this baby is what makes the edit dialog below appear.
                TextButton(onClick = { editing = baby }) { Text("编辑") }
            }
        }
        Button(onClick = { showAddBaby = true }) { Text("添加宝宝") }

        SectionLabel("睡眠正计时")
        Text(
            "默认关闭。开启后需手动结束，忘记结束会一直计时。",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("启用「宝宝进入睡眠多少分钟」", Modifier.weight(1f))
            // The switch shows the stored setting, so turning it on only opens the confirmation
            // and the switch stays off until the user confirms. Turning it off applies at once.
            Switch(
                checked = data.settings.sleepTimerEnabled,
                onCheckedChange = { on ->
                    if (on) confirmSleepTimer = true
                    else app.repository.setSleepTimerEnabled(false)
                }
            )
        }
        // The start and end buttons exist only while the timer is enabled.
        if (data.settings.sleepTimerEnabled) {
            // If there is no current baby, baby is null and both buttons do nothing.
            val baby = app.repository.currentBaby(data)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = { baby?.let { app.repository.startSleep(it.id) } },
                    modifier = Modifier.weight(1f)
                ) { Text("开始睡眠") }
                OutlinedButton(
                    onClick = { baby?.let { app.repository.endSleep(it.id) } },
                    modifier = Modifier.weight(1f)
                ) { Text("结束睡眠") }
            }
        }

        SectionLabel("周报")
        // The report always follows the current baby and is fetched again on every recomposition
        // of this screen.
        val baby = app.repository.currentBaby(data)
        if (baby != null) {
            val w = app.repository.weekReport(baby.id)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                StatTile("近7日喂养", "${w.feedCount} 次", modifier = Modifier.weight(1f))
                StatTile("夜间喂养", "${w.nightFeeds} 次", modifier = Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // toInt drops the fraction, so 95.8 minutes shows as 95.
                StatTile("睡眠合计", "${w.sleepMin.toInt()} 分", modifier = Modifier.weight(1f))
                StatTile("便便异常", "${w.oddDiapers} 次", modifier = Modifier.weight(1f))
            }
            // Each caregiver entry becomes a short label plus its count, for example two entries
            // give "A 3 · B 2". An empty map gives an empty string, which the next line shows as
            // "暂无".
            val contrib = w.byCaregiver.entries.joinToString(" · ") { (k, v) -> "${CaregiverUi.shortLabel(k)} $v" }
            Text("记录人贡献：${contrib.ifEmpty { "暂无" }}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            Text("请先添加宝宝", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        SectionLabel("数据备份")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The backup is sent as plain text in EXTRA_TEXT rather than as a file. The subject
            // carries the backup file name.
            OutlinedButton(onClick = {
                val text = app.repository.exportJson()
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "application/json"
                    putExtra(Intent.EXTRA_TEXT, text)
                    putExtra(Intent.EXTRA_SUBJECT, "babyfeed-backup.json")
                }
                ctx.startActivity(Intent.createChooser(intent, "导出备份"))
            }) { Text("导出 JSON") }
            OutlinedButton(onClick = {
                importLauncher.launch(arrayOf("application/json", "text/*", "*/*"))
            }) { Text("导入 JSON") }
        }

        SectionLabel("关于与支持")
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each link goes through openUrl, so a missing browser leaves the tap with no effect.
            Text("隐私政策", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable {
                openUrl(ctx, "https://www.company.example/apps/baby-feed-care-log/privacy/")
            })
            Text("服务条款", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable {
                openUrl(ctx, "https://www.company.example/apps/baby-feed-care-log/terms/")
            })
            Text("技术支持", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable {
                openUrl(ctx, "https://www.company.example/support")
            })
        }

        SectionLabel("本机授权")
        // The machine ID is read from licenseManager on each recomposition and shown as-is.
        Text(
            "机器码：${app.licenseManager.machineId}",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The toast is shown right after the copy call without checking whether the copy
        // succeeded.
        TextButton(onClick = {
            app.licenseManager.copyMachineIdToClipboard()
            app.repository.showToast("机器码已复制")
        }) { Text("重新复制机器码") }

        Spacer(Modifier.height(12.dp))
        Column(
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(
                "© 示例公司",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                "www.company.example",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.clickable { openUrl(ctx, "https://www.company.example") }
            )
        }
    }

    // A null initial value puts the shared dialog in add mode. Saving upserts the new baby and
    // closes the dialog.
    if (showAddBaby) {
        BabyEditDialog(
            initial = null,
            onDismiss = { showAddBaby = false },
            onSave = { b ->
                app.repository.upsertBaby(b)
                showAddBaby = false
            }
        )
    }
    // The same dialog handles editing, with the existing baby passed as its initial value.
    // Clearing `editing` on save, delete or dismiss is what closes it.
    editing?.let { b ->
        BabyEditDialog(
            initial = b,
            onDismiss = { editing = null },
            onSave = { b2 ->
                app.repository.upsertBaby(b2)
                editing = null
            },
            onDelete = {
                app.repository.deleteBaby(b.id)
                editing = null
            }
        )
    }

    // Only the confirm button enables the timer. Dismissing or cancelling just closes the dialog,
    // so the setting stays off.
    if (confirmSleepTimer) {
        AlertDialog(
            onDismissRequest = { confirmSleepTimer = false },
            title = { Text("开启睡眠正计时") },
            text = { Text("开启后，睡眠记录需手动更新。若忘记结束，系统会一直计时，家人可据此判断是否忘记更新状态。确定开启？") },
            confirmButton = {
                TextButton(onClick = {
                    app.repository.setSleepTimerEnabled(true)
                    confirmSleepTimer = false
                }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { confirmSleepTimer = false }) { Text("取消") }
            }
        )
    }
}

/**
 * runCatching swallows any startActivity failure, such as no app able to open the URL, so the
 * click silently does nothing.
 */
private fun openUrl(context: Context, url: String) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
