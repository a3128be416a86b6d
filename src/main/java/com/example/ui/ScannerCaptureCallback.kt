/*
 * Receives an in-memory CameraX capture, copies its first plane into a byte array for the view
 * model, and reports read or camera errors as messages.
 */
package com.example.ui

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import com.example.ScannerViewModel

class ScannerCaptureCallback(
    private val viewModel: ScannerViewModel
) : ImageCapture.OnImageCapturedCallback() {
    override fun onCaptureSuccess(image: ImageProxy) {
        try {
            val buffer = image.planes[0].buffer
            val bytes = ByteArray(buffer.remaining())
            // The bytes are copied because the buffer belongs to the ImageProxy and must not be
            // used after it is closed.
            buffer.get(bytes)
            viewModel.enqueueCapturedPhoto(bytes)
        } catch (exception: Exception) {
            viewModel.onCaptureFailed(exception.localizedMessage ?: "Ошибка чтения кадра")
        } finally {
            // Closing in finally releases the frame even when reading throws; frames left open can
            // block later captures.
            image.close()
        }
    }

    override fun onError(exception: ImageCaptureException) {
        viewModel.onCaptureFailed(exception.localizedMessage ?: "Ошибка камеры")
    }
}
