/*
 * Feeds PaperbakSession decoded blocks through ingestBlock directly, without images. pageBlocks
 * encodes pages in the sequential layout, runs the classic pipeline on each clean page, and keeps
 * the first copy of each block keyed by its leading little-endian 32-bit word. ingestAll ingests
 * blocks in order and returns the last result. The tests cover a header arriving late, XOR
 * rebuilding of a missing block, a bad file CRC, and a header from another file.
 */
package com.example.paperbak

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.random.Random

class PaperbakSessionTest {
    private val data = Random(11).nextBytes(700)

    /** Blocks of each page of a file, as the classic pipeline reads them, without repeats. */
    private fun pageBlocks(name: String, bytes: ByteArray, dpi: Int = 60): List<List<ByteArray>> =
        PaperbakEncoder.encodeBytesToGrayscalePages(name, bytes, dpi = dpi, layoutStrategy = "sequential").map { page ->
            val blocks = LinkedHashMap<Int, ByteArray>()
            // putIfAbsent drops later repeats of a block number, and copyOf keeps each stored
            // block apart from the array passed to the callback.
            PaperbakPipelines().decodeImageOrig(page.gray, page.width, page.height, { false }) { blk, _, _, _, _, _ ->
                blocks.putIfAbsent(PaperbakCodec.readInt32LE(blk, 0), blk.copyOf())
                true
            }
            blocks.values.toList()
        }

    private fun PaperbakSession.ingestAll(blocks: List<ByteArray>, errorCount: Int = 0) =
        blocks.map { ingestBlock(it, errorCount, it, false) }.last()

    /**
     * A leading word of -1 marks a header; a data block also needs its top four bits clear, so
     * 0x10000000 is not data.
     */
    private fun isData(blk: ByteArray) = PaperbakCodec.readInt32LE(blk, 0).let { it != -1 && it ushr 28 == 0 }

    @Test
    fun blocksBeforeTheHeaderAreKeptAndXorRebuildsAMissingBlock() {
        val blocks = pageBlocks("f.bin", data).flatten()
        // The fourth data block is left out, to be rebuilt from its XOR group.
        val missing = blocks.filter(::isData)[3]
        val session = PaperbakSession()
        // Data first, header last: the data waits for the header.
        session.ingestAll(blocks.filter { it !== missing }.sortedBy { !isData(it) })
        session.finishImagePass(setOf(1), 0L)
        assertTrue(session.snapshot.isComplete)
        assertArrayEquals(data, session.restoredFileBytes)

        // Two missing blocks of one group can't be rebuilt.
        val twoMissing = PaperbakSession()
        // The first two data blocks are taken as members of one group.
        val group = blocks.filter(::isData).take(2).toSet()
        twoMissing.ingestAll(blocks.filter { it !in group })
        assertFalse(twoMissing.snapshot.isComplete)
        assertEquals(null, twoMissing.restoredFileBytes)
    }

    @Test
    fun fileCrcMismatchIsFlaggedAndRepairedFromAGroupAtTheLimit() {
        val blocks = pageBlocks("f.bin", data).flatten()
        // Flips the lowest bit of byte 10 in a copy of the sixth data block.
        val bad = blocks.filter(::isData)[5].copyOf().also { it[10] = (it[10].toInt() xor 1).toByte() }
        // Swaps the corrupted copy in for the block with the same leading word.
        val withBad = blocks.map { if (isData(it) && PaperbakCodec.readInt32LE(it, 0) == PaperbakCodec.readInt32LE(bad, 0)) bad else it }

        val flagged = PaperbakSession()
        flagged.ingestAll(withBad)
        assertTrue(flagged.snapshot.crcMismatch)
        assertFalse(flagged.snapshot.isComplete)

        // Read at the correction limit, the bad block is dropped and rebuilt from its XOR group.
        val repaired = PaperbakSession()
        // Only the bad block is reported with an error count of 16.
        withBad.forEach { repaired.ingestBlock(it, if (it === bad) 16 else 0, it, false) }
        repaired.finishImagePass(setOf(1), 0L)
        assertTrue(repaired.snapshot.isComplete)
        assertArrayEquals(data, repaired.restoredFileBytes)
    }

    @Test
    fun headerOfAnotherFileIsRefusedAndProgressKept() {
        val session = PaperbakSession()
        val pages = pageBlocks("f.bin", Random(5).nextBytes(12000), dpi = 40)
        assertTrue(pages.size > 1)
        session.ingestAll(pages[0])
        val progress = session.snapshot.pageProgress
        // The header of a different file (g.bin), found by its leading word of -1.
        val otherHeader = pageBlocks("g.bin", data)[0].first { PaperbakCodec.readInt32LE(it, 0) == -1 }
        assertTrue(session.ingestBlock(otherHeader, 0, otherHeader, false).superblockMismatch)
        assertEquals(progress, session.snapshot.pageProgress)
        // The 12000-byte file fills two pages, and the first page fed in reports 100 percent.
        assertEquals(2, progress.size)
        assertEquals(100, progress[0].percent)
    }
}
