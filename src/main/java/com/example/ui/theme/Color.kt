/*
 * Fully opaque ARGB color constants; the theme builds its scheme from the beige and black ones.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val PaperBeige = Color(0xFFCBB279)
val GridLineRed = Color(0xFFFF0000)
val PitchBlack = Color(0xFF000000)
