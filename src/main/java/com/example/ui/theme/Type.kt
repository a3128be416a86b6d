/*
 * Builds a Typography in which every listed text role shares one 15sp, normal-weight, default-font
 * style, so headings and labels look like body text.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * An 18sp line height is 1.2 times the 15sp font size, which leaves 3sp between lines.
 */
val UniformTextStyle = TextStyle(
    fontSize = 15.sp,
    fontWeight = FontWeight.Normal,
    fontFamily = FontFamily.Default,
    lineHeight = 18.sp
)

/**
 * All fifteen roles get the same style instance, so a change to UniformTextStyle restyles every
 * one of them at once.
 */
val Typography = Typography(
    displayLarge = UniformTextStyle,
    displayMedium = UniformTextStyle,
    displaySmall = UniformTextStyle,
    headlineLarge = UniformTextStyle,
    headlineMedium = UniformTextStyle,
    headlineSmall = UniformTextStyle,
    titleLarge = UniformTextStyle,
    titleMedium = UniformTextStyle,
    titleSmall = UniformTextStyle,
    bodyLarge = UniformTextStyle,
    bodyMedium = UniformTextStyle,
    bodySmall = UniformTextStyle,
    labelLarge = UniformTextStyle,
    labelMedium = UniformTextStyle,
    labelSmall = UniformTextStyle
)
