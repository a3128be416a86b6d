/*
 * Extension that forwards the resolver and URI unchanged to resolveDisplayName.
 */
package com.example

import android.content.ContentResolver
import android.net.Uri

internal fun ScannerViewModel.resolveUriDisplayName(contentResolver: ContentResolver, uri: Uri) = resolveDisplayName(contentResolver, uri)
