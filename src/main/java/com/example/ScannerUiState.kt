/*
 * Immutable snapshot of scanner UI state in which every field has a default, so ScannerUiState()
 * gives the empty starting state: no superblock, file name or page progress.
 */
package com.example

import com.example.paperbak.PageProgress

data class ScannerUiState(
    val hasSuperblock: Boolean = false,
    val fileName: String? = null,
    val pageProgress: List<PageProgress> = emptyList(),
    val isComplete: Boolean = false,
    val inFlightCount: Int = 0,
    val advancedAlgorithm: Boolean = false,
    val isSaving: Boolean = false,
)
