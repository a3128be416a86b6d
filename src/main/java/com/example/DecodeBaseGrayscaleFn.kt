/*
 * Adapts ImagePreprocessor.decodeBaseGrayscale into a plain function value over image bytes.
 */
package com.example

import com.example.camera.ImagePreprocessor

internal class DecodeBaseGrayscaleFn(private val receiver: ImagePreprocessor) : (ByteArray) -> ImagePreprocessor.GrayscaleImage? by (receiver::decodeBaseGrayscale)
