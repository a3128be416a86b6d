/*
 * Turns encoded images and camera frames into 8-bit grayscale buffers. decodeOriginalGrayscale
 * decodes at full size. decodeBaseGrayscale reads the bounds first, subsamples with
 * computeSafeInSampleSize and rescales to computeTargetDimensions, which caps the longest side at
 * 4000 once it exceeds 5000. Both decoders end in bitmapToGrayscaleAndRecycle, which frees the
 * bitmap. buildPyramidDimensions derives that base size plus an optional 2000-pixel level, and
 * bilinearResizeGrayscale can resample buffers to such sizes. extractUprightYPlane copies a camera
 * frame's first plane into a packed buffer turned upright.
 */
package com.example.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.camera.core.ImageProxy
import kotlin.math.max
import kotlin.math.roundToInt

object ImagePreprocessor {
    const val PYRAMID_LEVEL_2000 = 2000
    const val MAX_ALLOWED_SIDE = 5000
    const val DOWNSCALE_TARGET_SIDE = 4000

    /**
     * Pixels are row-major, one unsigned byte each, at index y * width + x.
     */
    data class GrayscaleImage(val width: Int, val height: Int, val data: ByteArray)

    /**
     * Sizes up to 5000 pass through unchanged; larger ones shrink to 4000. For example, 6000x3000
     * becomes 4000x2000, while 5000x100 stays as it is.
     */
    fun computeTargetDimensions(width: Int, height: Int): Pair<Int, Int> {
        val longest = max(width, height)
        if (longest <= MAX_ALLOWED_SIDE) return width to height
        return scaleToLongestSide(width, height, DOWNSCALE_TARGET_SIDE)
    }

    fun scaleToLongestSide(width: Int, height: Int, targetLongestSide: Int): Pair<Int, Int> {
        val longest = max(width, height)
        if (longest <= targetLongestSide) return width to height
        val scale = targetLongestSide.toDouble() / longest.toDouble()
        // Clamping to 1 keeps thin images non-empty: 9000x1 scales by about 0.444, so its height
        // rounds to 0 and becomes 1.
        val targetW = max((width * scale).roundToInt(), 1)
        val targetH = max((height * scale).roundToInt(), 1)
        return targetW to targetH
    }

    /**
     * Returns at most two sizes, smallest first. For example, 3000x1500 gives [2000x1000,
     * 3000x1500], while 1500x1000 gives only itself.
     */
    fun buildPyramidDimensions(origWidth: Int, origHeight: Int): List<Pair<Int, Int>> {
        val baseDimensions = computeTargetDimensions(origWidth, origHeight)
        val longest = max(baseDimensions.first, baseDimensions.second)
        val dimensions = ArrayList<Pair<Int, Int>>(2)
        if (longest > PYRAMID_LEVEL_2000) {
            dimensions += scaleToLongestSide(baseDimensions.first, baseDimensions.second, PYRAMID_LEVEL_2000)
        }
        dimensions += baseDimensions
        return dimensions
    }

    fun bilinearResizeGrayscale(src: ByteArray, srcW: Int, srcH: Int, dstW: Int, dstH: Int): ByteArray {
        // On equal sizes the input array itself is returned, not a copy.
        if (srcW == dstW && srcH == dstH) return src
        val dst = ByteArray(dstW * dstH)
        // The ratios align the corner pixels of source and destination; a single-pixel destination
        // dimension samples only the first row or column.
        val xRatio = if (dstW > 1) (srcW - 1).toFloat() / (dstW - 1).toFloat() else 0f
        val yRatio = if (dstH > 1) (srcH - 1).toFloat() / (dstH - 1).toFloat() else 0f
        val x0s = IntArray(dstW)
        val x1s = IntArray(dstW)
        val xws = IntArray(dstW)
        for (x in 0 until dstW) {
            val sx = x * xRatio
            val x0 = sx.toInt()
            x0s[x] = x0
            // The neighbour index is clamped so the last column never reads past srcW - 1.
            x1s[x] = if (x0 + 1 < srcW) x0 + 1 else srcW - 1
            // Fractions become fixed-point weights in 0..256 and are precomputed once per column
            // for reuse on every row.
            xws[x] = ((sx - x0) * 256f + 0.5f).toInt().coerceIn(0, 256)
        }
        for (y in 0 until dstH) {
            val sy = y * yRatio
            val y0 = sy.toInt()
            val y1 = if (y0 + 1 < srcH) y0 + 1 else srcH - 1
            val wy = ((sy - y0) * 256f + 0.5f).toInt().coerceIn(0, 256)
            val invWy = 256 - wy
            val row0 = y0 * srcW
            val row1 = y1 * srcW
            val dstRow = y * dstW
            for (x in 0 until dstW) {
                val x0 = x0s[x]
                val x1 = x1s[x]
                val wx = xws[x]
                val invWx = 256 - wx
                val p00 = src[row0 + x0].toInt() and 0xFF
                val p01 = src[row0 + x1].toInt() and 0xFF
                val p10 = src[row1 + x0].toInt() and 0xFF
                val p11 = src[row1 + x1].toInt() and 0xFF
                val top = invWx * p00 + wx * p01
                val bot = invWx * p10 + wx * p11
                // Two 256-scale weights give a 65536-scale sum, and adding 32768 rounds it. For
                // example, p00=0 and p01=255 with wx=128 and wy=0 give top=32640, and
                // (256*32640+32768) ushr 16 = 128.
                val result = (invWy * top + wy * bot + 32768) ushr 16
                dst[dstRow + x] = result.toByte()
            }
        }
        return dst
    }

    /**
     * Picks the first power of two whose next doubling would drop the longest side below 4000. For
     * 9000, size 1 gives 9000/2=4500, which is too big, so it returns 2 (a 4500-pixel decode). For
     * 6000, it returns 1, since 6000/2=3000.
     */
    internal fun computeSafeInSampleSize(width: Int, height: Int): Int {
        val longest = max(width, height)
        if (longest <= MAX_ALLOWED_SIDE) return 1
        val chosenSize = generateSequence(1) { it * 2 }
            .firstOrNull { size -> longest / (size * 2) < DOWNSCALE_TARGET_SIDE }
        return chosenSize ?: 1
    }

    fun decodeOriginalGrayscale(imageBytes: ByteArray): GrayscaleImage? {
        val options = BitmapFactory.Options().apply {
            inSampleSize = 1
            // Disabling inScaled keeps BitmapFactory from applying density scaling, so the pixel
            // size matches the encoded image.
            inScaled = false
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, options) ?: return null
        return bitmapToGrayscaleAndRecycle(bitmap)
    }

    fun decodeBaseGrayscale(imageBytes: ByteArray): GrayscaleImage? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds, only outWidth and outHeight are filled and no pixels are
        // allocated; undecodable data leaves them non-positive.
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, bounds)
        val origW = bounds.outWidth
        val origH = bounds.outHeight
        if (origW <= 0 || origH <= 0) return null

        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = computeSafeInSampleSize(origW, origH)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        var bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, decodeOptions) ?: return null

        val (targetW, targetH) = computeTargetDimensions(origW, origH)
        // Subsampling only divides by powers of two, so this exact resize reaches the target. For
        // example, 9000 decoded at 4500 ends at 4000.
        if (bitmap.width != targetW || bitmap.height != targetH) {
            val scaled = Bitmap.createScaledBitmap(bitmap, targetW, targetH, true)
            // createScaledBitmap may hand back the source instance, and recycling it then would
            // destroy the bitmap that gets returned.
            if (scaled !== bitmap) {
                bitmap.recycle()
                bitmap = scaled
            }
        }
        return bitmapToGrayscaleAndRecycle(bitmap)
    }

    /**
     * Consumes the bitmap: it is recycled even if reading fails, so callers must not touch it
     * afterwards.
     */
    private fun bitmapToGrayscaleAndRecycle(bitmap: Bitmap): GrayscaleImage {
        val w = bitmap.width
        val h = bitmap.height
        val gray = ByteArray(w * h)
        val rowPixels = IntArray(w)
        try {
            for (y in 0 until h) {
                // Reading one row at a time bounds the temporary int buffer to the image width.
                bitmap.getPixels(rowPixels, 0, w, 0, y, w, 1)
                val rowOffset = y * w
                for (x in 0 until w) {
                    val pixel = rowPixels[x]
                    val r = (pixel ushr 16) and 0xFF
                    val g = (pixel ushr 8) and 0xFF
                    val b = pixel and 0xFF
                    // Alpha is ignored and the channels are plainly averaged. For example, pure
                    // red (255,0,0) becomes 85.
                    gray[rowOffset + x] = ((r + g + b) / 3).toByte()
                }
            }
        } finally {
            bitmap.recycle()
        }
        return GrayscaleImage(w, h, gray)
    }

    /**
     * The result is laid out upright according to rotationDegrees. A reused buffer is taken only
     * if large enough and may be longer than width * height.
     */
    fun extractUprightYPlane(
        imageProxy: ImageProxy,
        reuseBuf: ByteArray? = null,
    ): GrayscaleImage? {
        val yPlane = imageProxy.planes.firstOrNull() ?: return null
        val srcW = imageProxy.width
        val srcH = imageProxy.height
        if (srcW <= 0 || srcH <= 0) return null

        val buf = yPlane.buffer
        val rowStride = yPlane.rowStride
        val pixStride = yPlane.pixelStride
        // Normalizes negative or wrapped angles, so -90 becomes 270.
        val rotation = ((imageProxy.imageInfo.rotationDegrees % 360) + 360) % 360

        val dstW = if (rotation == 90 || rotation == 270) srcH else srcW
        val dstH = if (rotation == 90 || rotation == 270) srcW else srcH
        val dst = if (reuseBuf != null && reuseBuf.size >= dstW * dstH) {
            reuseBuf
        } else {
            ByteArray(dstW * dstH)
        }

        // Reuse the row buffer across iterations to avoid one allocation per Y row.
        val rowBytes = ByteArray(rowStride)

        when (rotation) {
            0 -> for (srcY in 0 until srcH) {
                val rowStart = srcY * rowStride
                buf.position(rowStart)
                // The last row can be shorter than rowStride, so the copy is limited to the bytes
                // remaining.
                buf.get(rowBytes, 0, minOf(rowStride, buf.remaining()))
                val dstRow = srcY * dstW
                // With a pixel stride of 1, a row is contiguous and copied in one block; otherwise
                // every pixStride-th byte is taken.
                if (pixStride == 1) {
                    System.arraycopy(rowBytes, 0, dst, dstRow, srcW)
                } else {
                    for (srcX in 0 until srcW) {
                        dst[dstRow + srcX] = rowBytes[srcX * pixStride]
                    }
                }
            }
            180 -> for (srcY in 0 until srcH) {
                val rowStart = srcY * rowStride
                buf.position(rowStart)
                buf.get(rowBytes, 0, minOf(rowStride, buf.remaining()))
                // A 180-degree turn mirrors both axes.
                val dstY = (srcH - 1) - srcY
                val dstRow = dstY * dstW
                for (srcX in 0 until srcW) {
                    dst[dstRow + ((srcW - 1) - srcX)] = rowBytes[srcX * pixStride]
                }
            }
            90 -> for (srcY in 0 until srcH) {
                val rowStart = srcY * rowStride
                buf.position(rowStart)
                buf.get(rowBytes, 0, minOf(rowStride, buf.remaining()))
                for (srcX in 0 until srcW) {
                    // Source (x, y) lands at (srcH-1-y, x). For a 4x3 frame, the source's top-left
                    // pixel goes to the destination's top-right, (2, 0).
                    val dstX = (srcH - 1) - srcY
                    val dstY = srcX
                    dst[dstY * dstW + dstX] = rowBytes[srcX * pixStride]
                }
            }
            270 -> for (srcY in 0 until srcH) {
                val rowStart = srcY * rowStride
                buf.position(rowStart)
                buf.get(rowBytes, 0, minOf(rowStride, buf.remaining()))
                for (srcX in 0 until srcW) {
                    // Source (x, y) lands at (y, srcW-1-x). For a 4x3 frame, the source's top-left
                    // pixel goes to the bottom-left, (0, 3).
                    val dstX = srcY
                    val dstY = (srcW - 1) - srcX
                    dst[dstY * dstW + dstX] = rowBytes[srcX * pixStride]
                }
            }
        }

        return GrayscaleImage(dstW, dstH, dst)
    }
}
