/*
 * Bundles a pill's text label with its background and foreground colors.
 */
package com.example.ui.screens

import androidx.compose.ui.graphics.Color

data class AgingPillStyle(
    val label: String,
    val background: Color,
    val foreground: Color,
)
