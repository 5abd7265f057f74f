/*
 * Defines the app's fixed palette as packed ARGB colors: brand and status tones first, then dark
 * surface shades and the colors drawn on them.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val KdsOnyx = Color(0xFF0D0D0D)
val KdsSlate = Color(0xFF1E2A38)
val KdsInk = Color(0xFF1A1A1A)
val KdsIvory = Color(0xFFF7F5F1)
val KdsLinen = Color(0xFFE8E4DC)
val KdsAmber = Color(0xFFD4820A)
val KdsSuccess = Color(0xFF2D7D46)
val KdsAlert = Color(0xFFC0392B)
val KdsInfo = Color(0xFF2563EB)
val KdsPendingOchre = Color(0xFFB8860B)
val KdsMutedMid = Color(0xFF6B7280)

/**
 * Surface containers step from lowest to highest as layered dark backgrounds.
 */
val KdsSurface = Color(0xFF131313)
val KdsSurfaceContainerLowest = Color(0xFF0E0E0E)
val KdsSurfaceContainerLow = Color(0xFF1C1B1B)
val KdsSurfaceContainer = Color(0xFF201F1F)
val KdsSurfaceContainerHigh = Color(0xFF2A2A2A)
val KdsSurfaceContainerHighest = Color(0xFF353534)
val KdsOnSurface = Color(0xFFE5E2E1)
val KdsOnSurfaceVariant = Color(0xFFD9C3AF)
/**
 * The 0x99 alpha prefix makes these two partly transparent, so they blend with what lies beneath.
 */
val KdsBorderResting = Color(0x99F7F5F1)
val KdsDividerSlate = Color(0x991E2A38)
val KdsErrorContainer = Color(0xFF93000A)
val KdsTertiary = Color(0xFF87D898)
