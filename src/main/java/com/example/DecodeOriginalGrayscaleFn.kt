/*
 * Adapts ImagePreprocessor.decodeOriginalGrayscale into a plain function value, so callers can
 * pass the decoder around.
 */
package com.example

import com.example.camera.ImagePreprocessor

internal class DecodeOriginalGrayscaleFn(private val receiver: ImagePreprocessor) : (ByteArray) -> ImagePreprocessor.GrayscaleImage? by (receiver::decodeOriginalGrayscale)
