/*
 * Defines the closed set of reassembly messages: decoded blocks, end-of-pass and end-of-image
 * notices, resets and shutdown, each tagged with a generation number that a receiver can compare
 * across messages.
 */
package com.example

sealed interface ReassemblyMsg {
    val generation: Long

    data class Block(
        override val generation: Long,
        val block: ByteArray,
        val errorCount: Int,
        val rawUncorrected: ByteArray,
        val overwrite: Boolean,
    ) : ReassemblyMsg

    data class PassFinished(
        override val generation: Long,
        val pagesSeenInPhoto: Set<Int>,
        val maxDataBlockEndByteInPhoto: Long,
    ) : ReassemblyMsg

    data class ImageDone(
        override val generation: Long,
    ) : ReassemblyMsg

    data class Reset(
        override val generation: Long,
    ) : ReassemblyMsg

    data object Shutdown : ReassemblyMsg {
        /**
         * Fixed at -1 because Shutdown is a singleton object and so cannot take a caller-supplied
         * generation like the other messages.
         */
        override val generation: Long = -1 
    }
}
