/*
 * Builds light and dark Material 3 color schemes and a composable wrapper that applies one of them
 * to its content, chosen by the system dark-theme setting.
 */
package com.syvator.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only the listed roles are overridden; every other role keeps the lightColorScheme default.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF8C4A60),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFD9E2),
    onPrimaryContainer = Color(0xFF3A071C),
    secondary = Color(0xFF4E6E5D),
    secondaryContainer = Color(0xFFD0E8D9),
    background = Color(0xFFFFF8FA),
    surface = Color(0xFFFFF8FA),
    surfaceVariant = Color(0xFFF2E3E7),
)

/**
 * Sets fewer roles than the light scheme, so containers, surfaceVariant and the rest fall back to
 * darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFFFB0C5),
    onPrimary = Color(0xFF55142D),
    secondary = Color(0xFFB4CCBD),
    background = Color(0xFF1A1114),
    surface = Color(0xFF1A1114),
)

@Composable
fun SyvaTorTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content,
    )
}
