/*
 * Progress state of a decode session, including block counts, per-page progress and CRC outcome.
 */
package com.example.paperbak

data class SessionSnapshot(
    val hasSuperblock: Boolean,
    val fileName: String?,
    val decodedBlocks: Int,
    val totalBlocks: Int,
    val pendingBlocksCount: Int,
    val pageProgress: List<PageProgress>,
    val isComplete: Boolean,
    val crcValid: Boolean,
    val crcMismatch: Boolean
)
