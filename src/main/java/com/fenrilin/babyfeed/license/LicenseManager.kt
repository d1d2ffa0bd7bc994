/*
 * Keeps an offline unlock flag in private SharedPreferences: a machine id is generated once and
 * stored, and tryUnlock compares the normalized input with an 8-character code derived from that
 * id by SHA-256. A successful check writes the flag and pushes true into the unlocked StateFlow,
 * so observers see the change at once. Nothing in this class ever clears the flag.
 */
package com.fenrilin.babyfeed.license

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 机器码授权：完全本地、无服务器。
 *  - 用户安装后自动生成稳定的机器码
 *  - App 自校验，不联网
 *
 * 算法：
 *   alphabet="23456789ABCDEFGHJKLMNPQRSTUVWXYZ"，去掉 0/1/I/O，32 字符
 *   授权码 = SHA-256("<SECRET>|<machineId 原文大写>") 的前 8 字节各字节 % 32 → 字母
 */
class LicenseManager(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Seeded from the stored flag, so an earlier unlock survives restarts.
     */
    private val _unlocked = MutableStateFlow(prefs.getBoolean(KEY_UNLOCKED, false))
    val unlocked: StateFlow<Boolean> = _unlocked.asStateFlow()

    /** 首次读取时生成一份稳定的机器码（大写 UUID）。 */
    val machineId: String
        get() {
            val existing = prefs.getString(KEY_MACHINE_ID, null)
            // A missing or blank stored value is replaced by a new id; otherwise the same id is
            // returned on every read.
            if (!existing.isNullOrBlank()) return existing
            val id = UUID.randomUUID().toString().uppercase()
            prefs.edit().putString(KEY_MACHINE_ID, id).apply()
            return id
        }

    val isUnlocked: Boolean get() = _unlocked.value

    /** 输入授权码解锁。返回 true 表示通过（并持久化）。 */
    fun tryUnlock(input: String): Boolean {
        // Reading machineId here may generate and store the id first if none exists yet.
        val ok = normalize(input) == expectedCode(machineId)
        if (ok) {
            prefs.edit().putBoolean(KEY_UNLOCKED, true).apply()
            _unlocked.value = true
        }
        return ok
    }

    /** 复制机器码到剪贴板。 */
    fun copyMachineIdToClipboard() {
        val cm = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("machineId", machineId))
    }

    private val appContext = context.applicationContext

    companion object {
        private const val PREFS = "babyfeed.license.v1"
        private const val KEY_MACHINE_ID = "machine_id"
        private const val KEY_UNLOCKED = "unlocked"

        // 密钥（UTF-8）。
        private const val SECRET = "YOUR_LICENSE_SECRET"

        private const val ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"

        /** 规范化用户输入：大写 + 去首尾空白 + 去中间空格。 */
        fun normalize(raw: String): String = raw.trim().uppercase().replace(" ", "")

        /** 为 [machineId] 计算授权码。 */
        fun expectedCode(machineId: String): String {
            val md = MessageDigest.getInstance("SHA-256")
            val hash = md.digest("$SECRET|$machineId".toByteArray(Charsets.UTF_8))
            val sb = StringBuilder(8)
            for (i in 0 until 8) {
                // Masking with 0xff turns the signed byte into 0..255, and modulo 32 picks an
                // index into the 32-character alphabet, e.g. byte -3 becomes 253 and 253 % 32 =
                // 29.
                val v = (hash[i].toInt() and 0xff) % 32
                sb.append(ALPHABET[v])
            }
            return sb.toString()
        }
    }
}
