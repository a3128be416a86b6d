package com.example.paperbak

/** Parameters of the detected grid, for an overlay. */
data class DetectedGridOverlay(
    val imageWidth: Int,
    val imageHeight: Int,
    val gridXMin: Int,
    val gridXMax: Int,
    val gridYMin: Int,
    val gridYMax: Int,
    val xPeak: Float,
    val xStep: Float,
    val xAngle: Float,
    val nPosX: Int,
    val yPeak: Float,
    val yStep: Float,
    val yAngle: Float,
    val nPosY: Int
)
