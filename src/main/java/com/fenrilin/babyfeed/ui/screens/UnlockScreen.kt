/*
 * Renders the activation gate, which shows the device's machine code, lets the user copy it, and
 * takes an unlock code typed into a text field. Pressing the unlock button passes the current text
 * to tryUnlock. On success, control leaves through onUnlocked. Otherwise an error line appears
 * under the button. Both buttons write the same message state, so the copy confirmation and the
 * failure text replace each other, and both are drawn in the error colour.
 */
package com.fenrilin.babyfeed.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenrilin.babyfeed.license.LicenseManager

/** The licence gate: shows the machine code and accepts only a code that tryUnlock passes. */
@Composable
fun UnlockScreen(licenseManager: LicenseManager, onUnlocked: () -> Unit) {
    // The code is not trimmed or checked here, so an empty field still reaches tryUnlock.
    var code by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    // Read once when the screen enters composition and kept by remember, so recompositions never
    // ask the license manager again.
    val machineId = remember { licenseManager.machineId }

    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("激活", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("请把机器码发给我们获取授权码，输入后即可使用。", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text("机器码：$machineId", fontWeight = FontWeight.SemiBold)
        OutlinedButton(onClick = {
            licenseManager.copyMachineIdToClipboard()
            message = "机器码已复制"
        }) { Text("复制机器码") }
        OutlinedTextField(
            value = code,
            onValueChange = { code = it },
            label = { Text("授权码") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Button(onClick = {
            if (licenseManager.tryUnlock(code)) onUnlocked() else message = "授权码无效，请核对后重试"
        }, modifier = Modifier.fillMaxWidth()) { Text("解锁") }
        // Null until a button is pressed; after that the latest message stays, since typing in the
        // field never clears it.
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
