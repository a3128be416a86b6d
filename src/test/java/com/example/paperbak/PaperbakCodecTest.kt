/*
 * Round-trips the paper codec. Pages and single text blocks are drawn by the encoder, read back
 * with decodeImageOrig and checked block by block against the input. Direct checks cover the CRC,
 * Reed-Solomon correction and the one-page dpi search.
 */
package com.example.paperbak

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.random.Random

class PaperbakCodecTest {
    private fun readBlocks(page: PaperbakEncoder.EncodedGrayPage): List<ByteArray> {
        val blocks = ArrayList<ByteArray>()
        // Every block handed back must carry the CRC of its first 94 bytes XORed with 0x55AA, and
        // a copy of each block is kept.
        PaperbakPipelines().decodeImageOrig(page.gray, page.width, page.height, { false }) { blk, _, _, _, _, _ ->
            assertEquals((PaperbakCodec.crc16(blk, 94) xor 0x55AA) and 0xFFFF, PaperbakCodec.readBlockCrc(blk))
            blocks.add(blk.copyOf())
        }
        return blocks
    }

    @Test
    fun crcMatchesCcittWithZeroInit() {
        // Only the first 9 bytes count: 0x31C3 is the known zero-init CRC-16 of "123456789", so
        // the trailing x must be ignored.
        assertEquals(0x31C3, PaperbakCodec.crc16("123456789x".toByteArray(), 9))
    }

    @Test
    fun drawnBlocksDecodeBackFieldForField() {
        val data = Random(7).nextBytes(14000)
        // Groups grow 2, 3, ... up to 15, the most that an XOR address can hold, not to 20.
        val pages = PaperbakEncoder.encodeBytesToGrayscalePages("запись.bin", data, dpi = 60, xorSeqLen = 20)
        for (page in pages) {
            val blocks = readBlocks(page)
            // A block whose address reads -1 is a header.
            val headers = blocks.filter { PaperbakCodec.readInt32LE(it, 0) == -1 }
            assertTrue(headers.isNotEmpty())
            for (header in headers) {
                val info = PaperbakCodec.parseSuperblock(header)
                assertEquals(14000L, info.origSize)
                assertEquals(14000L, info.dataSize)
                assertEquals(page.pageNumber, info.page)
                assertEquals(PaperbakCodec.crc16(data, data.size), info.fileCrc)
                assertEquals("запись.bin", info.fileName)
            }
            for (blk in blocks - headers.toSet()) {
                val address = PaperbakCodec.readInt32LE(blk, 0)
                // Addresses with any of the top four bits set are skipped. The rest are byte
                // offsets of 90-byte data slices, with the last one zero-padded; for example,
                // offset 13950 holds 50 bytes and then 40 zeros.
                if (address ushr 28 != 0) continue
                val expected = data.copyOfRange(address, minOf(address + 90, data.size)).copyOf(90)
                assertArrayEquals(expected, blk.copyOfRange(4, 94))
            }
        }
    }

    @Test
    fun reedSolomonCorrectsSixteenBytesAndRefusesSeventeen() {
        val block = Random(3).nextBytes(128)
        PaperbakCodec.encode8(block, 0, block, 96, 127)
        val scratch = PaperbakCodec.RsScratch()
        for ((damaged, expected) in listOf(0 to 0, 16 to 16, 17 to -1)) {
            val copy = block.copyOf()
            // XOR with 0x5A always changes a byte, and the positions 0, 7, ..., 112 are distinct
            // and inside the 128 bytes.
            for (i in 0 until damaged) copy[i * 7] = (copy[i * 7].toInt() xor 0x5A).toByte()
            // decode8 returns the number of corrected bytes, or -1 when the block is beyond
            // repair.
            assertEquals(expected, PaperbakCodec.decode8(copy, scratch, 127))
            if (expected >= 0) assertArrayEquals(block, copy)
        }
    }

    @Test
    fun qBlockShowsItsTextOrHex() {
        // Valid hex text comes back as uppercase hex, and other text comes back as itself.
        for ((input, shown) in listOf("Привет, мир!" to "Привет, мир!", "00ff10ab" to "00FF10AB")) {
            val blocks = readBlocks(PaperbakEncoder.encodeQBlockToGrayscale(input))
            assertEquals(1, blocks.size)
            assertEquals(0L, PaperbakCodec.readUInt32LE(blocks[0], 4))
            assertEquals(shown, PaperbakCodec.decodeQBlockDisplayText(blocks[0]))
        }
    }

    @Test
    fun onePageDpiIsTheSmallestThatFits() {
        val data = ByteArray(20000) { it.toByte() }
        val dpi = PaperbakEncoder.findOnePageDpi(data.size)
        assertEquals(1, PaperbakEncoder.encodeBytesToGrayscalePages("a", data, dpi = dpi).size)
        assertTrue(PaperbakEncoder.encodeBytesToGrayscalePages("a", data, dpi = dpi - 1).size > 1)
    }
}
