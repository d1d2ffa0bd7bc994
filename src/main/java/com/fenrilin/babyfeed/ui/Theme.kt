/*
 * Wraps composable content in a Material 3 theme whose colour scheme is chosen from the system's
 * dark-mode setting.
 */
package com.fenrilin.babyfeed.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Accent = Color(0xFF2F8F74)
private val AccentSoft = Color(0xFFDFF3EB)
private val Bg = Color(0xFFF3F7F5)

/**
 * One accent fills primary, secondary and tertiary; roles not named here keep lightColorScheme
 * defaults.
 */
private val LightColors = lightColorScheme(
    primary = Accent,
    primaryContainer = AccentSoft,
    secondary = Accent,
    tertiary = Accent,
    background = Bg,
    surface = Color.White,
)

/**
 * Only primary and secondary are overridden, so every other dark role keeps darkColorScheme
 * defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF59C79E),
    secondary = Color(0xFF59C79E),
)

@Composable
fun BabyFeedTheme(content: @Composable () -> Unit) {
    // The scheme is picked anew on each composition.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content,
    )
}
