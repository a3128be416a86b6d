/*
 * Writes bytes to a content URI and returns null on success, otherwise an error message: a fixed
 * text when no stream opens, else the exception's localized message or a fixed fallback.
 */
package com.example

import android.content.ContentResolver
import android.net.Uri

internal fun writeRestoredBytes(contentResolver: ContentResolver, uri: Uri, bytes: ByteArray): String? {
    return try {
        val stream = contentResolver.openOutputStream(uri)
            ?: return "Не удалось открыть файл для записи"
        stream.use {
            it.write(bytes)
            it.flush()
        }
        null
    } catch (error: Exception) {
        error.localizedMessage ?: "Ошибка сохранения"
    }
}
