package com.example.stubs

import android.graphics.ImageFormat
import android.graphics.Rect
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import java.nio.ByteBuffer

/**
 * Stand-in for the camera device: one frame as CameraX hands it over. A capture carries the JPEG
 * file in plane 0; an analysis frame carries a Y plane of width x height pixels, rowStride bytes a
 * row, taken with the sensor turned by rotationDegrees. [closed] tells whether the frame was
 * released.
 */
class StubImageProxy private constructor(
    bytes: ByteArray,
    private val width: Int,
    private val height: Int,
    private val stride: Int,
    private val format: Int,
    private val rotation: Int
) : ImageProxy {
    var closed = false
        private set

    private val data = ByteBuffer.wrap(bytes)

    private val plane = object : ImageProxy.PlaneProxy {
        override fun getRowStride(): Int = stride
        override fun getPixelStride(): Int = 1
        override fun getBuffer(): ByteBuffer = data
    }

    private val info = object : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp(): Long = 0L
        override fun getRotationDegrees(): Int = rotation
        override fun populateExifData(exifBuilder: ExifData.Builder) {}
    }

    override fun close() {
        closed = true
    }

    override fun getCropRect(): Rect = Rect(0, 0, width, height)
    override fun setCropRect(rect: Rect?) {}
    override fun getFormat(): Int = format
    override fun getWidth(): Int = width
    override fun getHeight(): Int = height
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(plane)
    override fun getImageInfo(): ImageInfo = info
    override fun getImage() = null

    companion object {
        /** A photo as ImageCapture delivers it: the whole JPEG file in plane 0. */
        fun jpeg(bytes: ByteArray, width: Int, height: Int) =
            StubImageProxy(bytes, width, height, 0, ImageFormat.JPEG, 0)

        /** An analysis frame's luminance plane, [rowStride] bytes a row. */
        fun yPlane(luma: ByteArray, width: Int, height: Int, rowStride: Int = width, rotationDegrees: Int = 0) =
            StubImageProxy(luma, width, height, rowStride, ImageFormat.YUV_420_888, rotationDegrees)
    }
}
