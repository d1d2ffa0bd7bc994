/*
 * MainActivity asks for notification permission on a fresh start, then hands the whole UI to
 * AppRoot, which reads its state from the BabyFeedApp instance. AppRoot watches three flows: toast
 * text, which it shows as a snackbar and then clears; the unlock flag, which shows only
 * UnlockScreen until set; and tab requests, which it copies into the local selected tab and then
 * consumes. Bottom bar clicks also go through requestTab, so every tab change follows one path:
 * request flow, then LaunchedEffect, then tab, then consumeTabRequest.
 */
package com.fenrilin.babyfeed

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.fenrilin.babyfeed.ui.BabyFeedTheme
import com.fenrilin.babyfeed.ui.screens.HomeScreen
import com.fenrilin.babyfeed.ui.screens.LogScreen
import com.fenrilin.babyfeed.ui.screens.MoreScreen
import com.fenrilin.babyfeed.ui.screens.MusicScreen
import com.fenrilin.babyfeed.ui.screens.RemindScreen
import com.fenrilin.babyfeed.ui.screens.UnlockScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reminders post notifications, which Android 13 and later allow only after this request.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // The savedInstanceState check limits this to a fresh start, so recreation such as
            // rotation does not ask again.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        setContent { BabyFeedTheme { AppRoot(application as BabyFeedApp) } }
    }
}

@Composable
fun AppRoot(app: BabyFeedApp) {
    val snackbar = remember { SnackbarHostState() }
    val toast by app.repository.toast.collectAsState()
    val unlocked by app.licenseManager.unlocked.collectAsState()

    // Keyed on the text, so a new toast restarts this effect and cancels the snackbar still
    // waiting; clearToast runs only after showSnackbar returns.
    LaunchedEffect(toast) {
        toast?.let {
            snackbar.showSnackbar(it)
            app.repository.clearToast()
        }
    }

    // 解锁门槛:未解锁时主页面不可用
    if (!unlocked) {
        // onUnlocked can stay empty because a change in the unlocked flow recomposes AppRoot past
        // this branch.
        UnlockScreen(licenseManager = app.licenseManager, onUnlocked = {})
        // Returning here skips the remember below, so the selected tab state exists only while
        // unlocked and starts again at 0 after a relock.
        return
    }

    var tab by remember { mutableIntStateOf(0) }
    val requestedTab by app.navigateToTab.collectAsState()
    // After a requested index is applied, consumeTabRequest runs so the request is handled once.
    LaunchedEffect(requestedTab) {
        requestedTab?.let {
            tab = it
            app.consumeTabRequest()
        }
    }

    Scaffold(
        bottomBar = {
            NavigationBar {
                NavigationBarContent(tab)
            }
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // 按当前选中的标签显示对应页面
            when (tab) {
                0 -> HomeScreen(app)
                1 -> LogScreen(app)
                2 -> RemindScreen(app)
                3 -> MusicScreen(app)
                else -> MoreScreen(app)
            }
        }
    }
}

/**
 * The list order is the tab index, so it must match the when branches in AppRoot.
 */
private val tabs = listOf(
    "首页" to Icons.Filled.Home,
    "记录" to Icons.Filled.Edit,
    "提醒" to Icons.Filled.Notifications,
    "音乐" to Icons.Filled.PlayArrow,
    "我的" to Icons.Filled.Person,
)

/** The five tab items in AppRoot's page order; a click goes through requestTab like any other request. */
@Composable
fun RowScope.NavigationBarContent(tab: Int) {
    tabs.forEachIndexed { index, (label, icon) ->
        NavigationBarItem(
            selected = tab == index,
            onClick = { BabyFeedApp.getInstance().requestTab(index) },
            icon = { Icon(icon, contentDescription = null) },
            label = { Text(label) },
        )
    }
}
