package com.example.paperbak

/** Result of decoding one photo. */
data class DecodePhotoResult(
    val hasSuperblock: Boolean,
    val fileName: String?,
    val decodedBlocks: Int,
    val totalBlocks: Int,
    val pendingBlocksCount: Int,
    val pageProgress: List<PageProgress>,
    val isComplete: Boolean,
    val crcValid: Boolean,
    val crcMismatch: Boolean,
    val superblockMismatch: Boolean,
    val recognizedInPhoto: Int,
    val photosProcessed: Int,
    val qBlockTexts: List<String>
)
