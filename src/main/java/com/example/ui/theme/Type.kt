package com.example.ui.theme

import androidx.compose.material3.Typography

/** Material 3's default type scale; the screens set their own sizes and weights. */
val KdsTypography = Typography()
