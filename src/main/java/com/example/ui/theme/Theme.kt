/*
 * Wraps composable content in Material 3 theming, using one fixed dark color scheme built from the
 * Kds palette, together with KdsTypography.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Amber serves as both primary and primaryContainer, so filled and tonal components share one
 * accent; roles left out keep the darkColorScheme defaults.
 */
private val KdsDarkColorScheme = darkColorScheme(
    primary = KdsAmber,
    onPrimary = KdsInk,
    primaryContainer = KdsAmber,
    onPrimaryContainer = KdsInk,
    secondary = KdsInfo,
    onSecondary = KdsIvory,
    secondaryContainer = KdsSlate,
    onSecondaryContainer = KdsIvory,
    tertiary = KdsTertiary,
    onTertiary = KdsInk,
    background = KdsOnyx,
    onBackground = KdsOnSurface,
    surface = KdsSurface,
    onSurface = KdsOnSurface,
    surfaceVariant = KdsSurfaceContainerHighest,
    onSurfaceVariant = KdsOnSurfaceVariant,
    error = KdsAlert,
    onError = KdsIvory,
    errorContainer = KdsErrorContainer,
    onErrorContainer = KdsIvory,
    outline = KdsMutedMid,
    outlineVariant = KdsDividerSlate
)

@Composable
fun MyApplicationTheme(
    content: @Composable () -> Unit
) {
    // There is no light scheme or system-theme check, so every screen wrapped here renders dark.
    MaterialTheme(
        colorScheme = KdsDarkColorScheme,
        typography = KdsTypography,
        content = content
    )
}
