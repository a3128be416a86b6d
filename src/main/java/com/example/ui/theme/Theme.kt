/*
 * Wraps content in MaterialTheme with a dark beige-on-black scheme and one uniform typography.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not set here, such as secondary or error, keep the darkColorScheme defaults, so those
 * colors can still appear.
 */
private val PaperbakPrimitiveColorScheme = darkColorScheme(
    primary = PaperBeige,
    onPrimary = PitchBlack,
    background = PitchBlack,
    onBackground = PaperBeige,
    surface = PitchBlack,
    onSurface = PaperBeige,
    outline = PaperBeige
)

@Composable
fun PaperbakTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = PaperbakPrimitiveColorScheme,
        typography = Typography,
        content = content
    )
}
