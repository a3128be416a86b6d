/*
 * Carries a session snapshot plus optional text and two flags that default to false.
 */
package com.example.paperbak

data class BlockIngestResult(
    val snapshot: SessionSnapshot,
    val qBlockText: String? = null,
    val superblockMismatch: Boolean = false,
    val stateChanged: Boolean = false
)
