/*
 * Picks one of two fixed Material 3 color schemes and wraps composable content in MaterialTheme
 * with it. By default the choice follows the system dark-mode setting.
 */
package com.welvaza.ai.presentation.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Any color role not named here keeps the darkColorScheme default.
 */
private val DarkScheme = darkColorScheme(
    primary = Color(0xFF6EA8FF),
    secondary = Color(0xFF4DD4FF),
    tertiary = Color(0xFF38D996),
    background = Color(0xFF07111F),
    surface = Color(0xFF0C1728),
    surfaceVariant = Color(0xFF122033),
    error = Color(0xFFFF6B6B),
)

private val LightScheme = lightColorScheme(
    primary = Color(0xFF214FC6),
    secondary = Color(0xFF0EA5E9),
    tertiary = Color(0xFF0E9F6E),
    background = Color(0xFFF4F7FB),
    surface = Color(0xFFFFFFFF),
    surfaceVariant = Color(0xFFE8EEF8),
    error = Color(0xFFD92D20),
)

/**
 * Passing darkTheme explicitly overrides the system setting: true selects DarkScheme and false
 * selects LightScheme.
 */
@Composable
fun WelvaZaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkScheme else LightScheme,
        content = content,
    )
}
