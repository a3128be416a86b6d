/*
 * Reads a URI's whole content into memory, returning null when the stream cannot be opened or any
 * exception occurs.
 */
package com.example

import android.content.ContentResolver
import android.net.Uri

internal fun readUriBytes(contentResolver: ContentResolver, uri: Uri): ByteArray? {
    return try {
        contentResolver.openInputStream(uri)?.use { it.readBytes() }
    } catch (e: Exception) {
        null
    }
}
