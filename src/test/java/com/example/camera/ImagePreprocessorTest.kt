/*
 * Checks the pure image helpers: turning a padded Y plane upright for each camera rotation, plus
 * the size arithmetic and resizing done before decoding.
 */
package com.example.camera

import com.example.stubs.StubImageProxy
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ImagePreprocessorTest {
    @Test
    fun everyRotationOfAPaddedYPlaneComesOutUpright() {
        val w = 5
        val h = 3
        val upright = ByteArray(w * h) { it.toByte() }
        for (rotation in listOf(0, 90, 180, 270)) {
            // The sensor's frame: the upright image turned back by the rotation, rows padded to 8.
            val turned = rotation == 90 || rotation == 270
            val sw = if (turned) h else w
            val sh = if (turned) w else h
            // The 8-byte row stride is wider than any width used here, so the extractor must drop
            // the padding to match row for row.
            val frame = ByteArray(sh * 8)
            for (y in 0 until h) for (x in 0 until w) {
                // Finds where upright pixel (x, y) sits in the sensor frame; for rotation 90,
                // pixel (0, 0) of the 5 by 3 image lands at column 0, row 4 of the 3-wide frame.
                val (sx, sy) = when (rotation) {
                    90 -> y to (w - 1 - x)
                    180 -> (w - 1 - x) to (h - 1 - y)
                    270 -> (h - 1 - y) to x
                    else -> x to y
                }
                frame[sy * 8 + sx] = upright[y * w + x]
            }
            val image = ImagePreprocessor.extractUprightYPlane(StubImageProxy.yPlane(frame, sw, sh, 8, rotation))!!
            assertEquals(w to h, image.width to image.height)
            assertArrayEquals("rotation $rotation", upright, image.data.copyOf(w * h))
        }
    }

    @Test
    fun largePhotosShrinkAndPyramidLevelsGrow() {
        // 6000x4500 scales by 2/3 to 4000x3000, while 5000x100 is left as it is.
        assertEquals(4000 to 3000, ImagePreprocessor.computeTargetDimensions(6000, 4500))
        assertEquals(5000 to 100, ImagePreprocessor.computeTargetDimensions(5000, 100))
        assertEquals(2, ImagePreprocessor.computeSafeInSampleSize(10000, 5000))
        assertEquals(listOf(2000 to 1500, 4000 to 3000), ImagePreprocessor.buildPyramidDimensions(6000, 4500))
        assertEquals(listOf(1800 to 900), ImagePreprocessor.buildPyramidDimensions(1800, 900))
        // Corner-aligned: the ends stay, the middle is the mean.
        val resized = ImagePreprocessor.bilinearResizeGrayscale(byteArrayOf(0, 100, 100, 200.toByte()), 2, 2, 3, 3)
        // Corner-aligned sampling maps output column 1 to input 0.5, giving 50 between 0 and 100,
        // and the centre averages all four inputs to 100.
        assertEquals(listOf(0, 50, 100, 50, 100, 150, 100, 150, 200), resized.map { it.toInt() and 0xFF })
    }
}
