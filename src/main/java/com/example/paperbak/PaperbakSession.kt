/*
 * Rebuilds one file from blocks decoded out of grayscale photos and tracks how far the rebuild has
 * got. processGrayscaleImage runs the pipelines with a callback that passes each block to
 * ingestBlock. ingestBlock handles each kind of block: Q-blocks only yield display text,
 * superblocks size the buffers, and data and recovery blocks are stored. Data blocks that arrive
 * before the first superblock are queued and replayed once it comes. After new data, XOR recovery
 * fills any group with a single gap, and once every block is present evaluateCompletion checks the
 * file CRC and tries repairs. Public entry points are synchronized on the instance, and isComplete
 * is volatile so isSessionComplete can be read without the lock.
 */
package com.example.paperbak

class PaperbakSession {
    private var active = false
    private var storedFileName = ""
    private var origSize = 0
    private var dataSize = 0
    private var pageSize = 0
    /**
     * Page size in bytes estimated by finishImagePass from photos that show a single page;
     * computePageProgressList uses the larger of this and pageSize.
     */
    private var inferredPageBytes = 0L
    private var fileCrc = 0
    private var totalPages = 0
    private var scannedPagesMask = IntArray(32) // 1024 bitów: strony 1..1023
    private var scannedPagesCount = 0

    private var totalBlocks = 0
    private var decodedBlocks = 0

    private var data = ByteArray(0)
    private var dataValid = BooleanArray(0)
    /**
     * Error count of the stored copy of each data block. It starts at 255 so any real decode is
     * lower, XOR recovery writes 254, and tryRepairFileCrc treats 16 as suspect.
     */
    private var blockErrs = IntArray(0)
    /**
     * Uncorrected 128-byte codeword kept for each data block so tryRepairFileCrc can decode it
     * again with single bits flipped.
     */
    private var rawBlocks = arrayOfNulls<ByteArray>(0)

    private val recBlocks = mutableListOf<RecoveryBlock>()
    /**
     * Blocks that arrive while no superblock is known; addSuperblock replays them with overwrite
     * set.
     */
    private val pendingBlocks = mutableListOf<PendingBlock>()
    /**
     * Scratch state for decode8, reused across every brute-force attempt in tryRepairFileCrc.
     */
    private val rsScratch = PaperbakCodec.RsScratch()

    @Volatile
    private var isComplete = false
    private var crcValid = false
    private var crcMismatch = false

    private var photosProcessed = 0

    /**
     * groupStart is the byte offset of the first covered data block, and nGroup is the block's
     * type nibble, used as the count of consecutive data blocks the 90-byte parity covers.
     */
    private class RecoveryBlock(
        val groupStart: Int,
        val nGroup: Int,
        val data: ByteArray
    )

    private class PendingBlock(
        val block: ByteArray,
        val errorCount: Int,
        val rawUncorrected: ByteArray
    )

    val isSessionComplete: Boolean get() = isComplete

    @Synchronized
    fun reset() {
        active = false
        storedFileName = ""
        origSize = 0
        dataSize = 0
        pageSize = 0
        inferredPageBytes = 0L
        fileCrc = 0
        totalPages = 0
        scannedPagesMask.fill(0)
        scannedPagesCount = 0
        totalBlocks = 0
        decodedBlocks = 0
        data = ByteArray(0)
        dataValid = BooleanArray(0)
        blockErrs = IntArray(0)
        rawBlocks = arrayOfNulls(0)
        recBlocks.clear()
        pendingBlocks.clear()
        isComplete = false
        crcValid = false
        crcMismatch = false
        photosProcessed = 0
    }

    val snapshot: SessionSnapshot
        /**
         * Built under the lock, so the counts, pending size and page progress all come from one
         * consistent state.
         */
        @Synchronized get() = SessionSnapshot(
            hasSuperblock = active,
            fileName = if (active) storedFileName else null,
            decodedBlocks = decodedBlocks,
            totalBlocks = totalBlocks,
            pendingBlocksCount = pendingBlocks.size,
            pageProgress = computePageProgressList(),
            isComplete = isComplete,
            crcValid = crcValid,
            crcMismatch = crcMismatch
        )

    val restoredFileBytes: ByteArray?
        @Synchronized get() {
            if (!active || !isComplete) return null
            // The buffer is padded to whole 90-byte blocks; copyOf(origSize) drops the padding,
            // e.g. origSize 100 gives a 180-byte buffer trimmed to 100 bytes.
            return data.copyOf(origSize)
        }

    val fileName: String?
        @Synchronized get() = if (active) storedFileName else null

    private fun computePageProgressList(): List<PageProgress> {
        if (!active) return emptyList()
        val displayPages = totalPages.coerceAtLeast(1)
        // An empty file has no blocks, so every page reports 100%.
        if (totalBlocks == 0) {
            return List(displayPages) { index -> PageProgress(index + 1, 100) }
        }

        val validInPage = IntArray(displayPages)
        val totalInPage = IntArray(displayPages)
        val pageBytes = maxOf(pageSize.toLong(), inferredPageBytes)
        
        // With one page or no known page size, every block is counted on page 1.
        if (displayPages == 1 || pageBytes <= 0) {
            totalInPage[0] = totalBlocks
            validInPage[0] = decodedBlocks
        } else {
            for (b in 0 until totalBlocks) {
                // Block b starts at byte b*90; e.g. with pageBytes 9000, block 150 starts at 13500
                // and falls on page index 1. Indexes beyond the last page are clamped to it.
                val page = ((b * 90L) / pageBytes).toInt().coerceIn(0, displayPages - 1)
                totalInPage[page]++
                if (dataValid[b]) validInPage[page]++
            }
        }
        
        return List(displayPages) { index ->
            val total = totalInPage[index]
            val valid = validInPage[index]
            // The result is capped at 99 until every block on the page is valid, so 100 means the
            // page is complete; e.g. 99 of 100 blocks gives 99.
            val percent = if (total <= 0 || valid >= total) {
                100
            } else {
                ((valid * 100) / total).coerceIn(0, 99)
            }
            PageProgress(index + 1, percent)
        }
    }

    @Synchronized
    fun ingestBlock(blk: ByteArray, errorCount: Int, rawUncorrected: ByteArray, overwrite: Boolean): BlockIngestResult {
        // The prior values are kept so the result's changed flag reports whether this block
        // altered anything visible in the snapshot.
        val prevDecoded = decodedBlocks
        val prevActive = active
        val prevTotalPages = totalPages
        val prevIsComplete = isComplete
        val prevRecSize = recBlocks.size
        val prevPendingSize = pendingBlocks.size

        val marker = PaperbakCodec.readInt32LE(blk, 0)
        // A marker of -1 identifies non-data blocks. Type 0 is a Q-block whose text is returned
        // without touching state, with empty text returned as null; any other type is parsed as a
        // superblock.
        if (marker == -1) {
            val type = PaperbakCodec.readUInt32LE(blk, 4)
            if (type == 0L) {
                val qText = PaperbakCodec.decodeQBlockDisplayText(blk)
                return BlockIngestResult(snapshot, qText.ifEmpty { null }, false, false)
            } else {
                val sb = PaperbakCodec.parseSuperblock(blk)
                if (!addSuperblock(sb)) {
                    // A rejected superblock sets superblockMismatch in the result and skips all
                    // further processing.
                    return BlockIngestResult(snapshot, null, true, false)
                }
            }
        } else {
            addBlock(blk, errorCount, rawUncorrected, overwrite)
        }
        // Until a superblock is known, or once the file is complete, recovery and completion
        // checks are skipped.
        if (!active || isComplete) {
            val changed = active != prevActive ||
                decodedBlocks != prevDecoded ||
                totalPages != prevTotalPages ||
                isComplete != prevIsComplete ||
                pendingBlocks.size != prevPendingSize
            return BlockIngestResult(snapshot, null, false, changed)
        }

        // Recovery reruns only when a data block was added, a recovery block was added, or the
        // session has just been activated, which is when pending blocks were replayed.
        if (decodedBlocks != prevDecoded || recBlocks.size != prevRecSize || !prevActive) {
            runXorRecovery()
        }
        // The CRC check runs only once every block is present, and runs again on later blocks
        // while the CRC still fails.
        if (decodedBlocks >= totalBlocks) {
            evaluateCompletion()
        }
        val changed = active != prevActive ||
            decodedBlocks != prevDecoded ||
            totalPages != prevTotalPages ||
            isComplete != prevIsComplete ||
            pendingBlocks.size != prevPendingSize
        return BlockIngestResult(snapshot, null, false, changed)
    }

    @Synchronized
    fun finishImagePass(pagesSeenInPhoto: Set<Int>, maxDataBlockEndByteInPhoto: Long): SessionSnapshot {
        // Zdjęcie z jedną stroną > 1: rozmiar strony szacowany z końca najdalszego bloku danych
        if (active && totalPages > 1 && pagesSeenInPhoto.size == 1 && maxDataBlockEndByteInPhoto > 0L) {
            val page = pagesSeenInPhoto.first()
            // Only a page below the last page is used. Because page p ends at byte p*pageBytes,
            // the page size must be at least the furthest data end divided by p, rounded up; e.g.
            // page 2 with end 18090 gives 9045.
            if (page >= 1 && page < totalPages) {
                val pageL = page.toLong()
                val candidate = (maxDataBlockEndByteInPhoto + pageL - 1L) / pageL
                val limit = totalBlocks * 90L
                // The estimate is only ever raised, and it must leave the data spread over
                // totalPages - 1 full pages smaller than all the file's block bytes.
                if (candidate > inferredPageBytes && (totalPages - 1) * candidate < limit) {
                    inferredPageBytes = candidate
                }
            }
        }
        // This runs after every pass even if the block count did not change, so recovery blocks
        // that arrived late still take effect.
        if (active && !isComplete) {
            runXorRecovery()
            evaluateCompletion()
        }
        return snapshot
    }

    @Synchronized
    fun processGrayscaleImage(
        gray: ByteArray,
        width: Int,
        height: Int,
        mode: DecodeMode = DecodeMode.CLASSIC_ONLY,
        shouldCancel: () -> Boolean = { false },
        incrementPhotoCounter: Boolean = true
    ): DecodePhotoResult {
        if (incrementPhotoCounter) {
            photosProcessed++
        }
        // A fresh pipeline object is made for each photo.
        val pipelines = PaperbakPipelines()
        val qBlockTexts = LinkedHashSet<String>()
        val pagesSeen = HashSet<Int>()
        var maxDataEnd = 0L
        var superblockMismatch = false

        // Before ingesting, the callback records page numbers from superblocks and the furthest
        // data end seen. Its return value tells the pipeline whether to go on: false on a
        // superblock mismatch, on completion or on cancel. ingestBlock is synchronized on this
        // same object; JVM monitors are reentrant, so the call is allowed while the lock is held.
        val callback = PaperbakPipelines.BlockCallback { blk, errorCount, rawUncorrected, _, _, overwrite ->
            val marker = PaperbakCodec.readInt32LE(blk, 0)
            if (marker == -1) {
                if (PaperbakCodec.readUInt32LE(blk, 4) != 0L) {
                    val info = PaperbakCodec.parseSuperblock(blk)
                    if (info.page > 0) {
                        pagesSeen.add(info.page)
                    }
                }
            } else if (((marker ushr 28) and 0xF) == 0) {
                val end = (marker and 0xFFFFFFF) + 90L
                if (end > maxDataEnd) {
                    maxDataEnd = end
                }
            }
            val result = ingestBlock(blk, errorCount, rawUncorrected, overwrite)
            result.qBlockText?.let { qBlockTexts.add(it) }
            if (result.superblockMismatch) {
                superblockMismatch = true
                false
            } else {
                !isComplete && !shouldCancel()
            }
        }

        var blocksFound = 0
        // The classic pass runs first. The modern pass runs only in BOTH mode and only if the file
        // is still incomplete, with no mismatch and no cancel.
        if (!superblockMismatch && !isComplete && !shouldCancel()) {
            val found = pipelines.decodeImageOrig(gray, width, height, shouldCancel, callback)
            // blocksFound sums the positive counts from both passes.
            if (found > 0) {
                blocksFound = found
            }
            if (!superblockMismatch && !shouldCancel()) {
                finishImagePass(pagesSeen, maxDataEnd)
            }
        }
        if (mode == DecodeMode.BOTH && !superblockMismatch && !isComplete && !shouldCancel()) {
            val found = pipelines.decodeImageModern(gray, width, height, shouldCancel, callback)
            if (found > 0) {
                blocksFound += found
            }
            if (!superblockMismatch && !shouldCancel()) {
                finishImagePass(pagesSeen, maxDataEnd)
            }
        }
        val snap = snapshot
        return DecodePhotoResult(
            snap.hasSuperblock,
            snap.fileName,
            snap.decodedBlocks,
            snap.totalBlocks,
            snap.pendingBlocksCount,
            snap.pageProgress,
            snap.isComplete,
            snap.crcValid,
            snap.crcMismatch,
            superblockMismatch,
            blocksFound,
            photosProcessed,
            qBlockTexts.toList()
        )
    }

    private fun addBlock(blk: ByteArray, errorCount: Int, rawUncorrected: ByteArray, overwrite: Boolean) {
        if (!active) {
            // Before a superblock, the block cannot be placed, so 128-byte copies are queued.
            pendingBlocks.add(PendingBlock(blk.copyOf(128), errorCount, rawUncorrected.copyOf(128)))
            return
        }
        val marker = PaperbakCodec.readInt32LE(blk, 0)
        val bType = (marker ushr 28) and 0xF
        // The low 28 bits are the byte offset in the file; for data blocks the block index is
        // offset / 90.
        val pos = marker and 0xFFFFFFF

        if (bType == 0) {
            val idx = pos / 90
            // Blocks whose index or byte range lies outside the buffer are dropped.
            if (idx < 0 || idx >= totalBlocks || pos + 90 > data.size) return
            // The first copy of a block is what counts toward decodedBlocks. A later copy replaces
            // it only when overwrite is set and it needed fewer corrections, and the count does
            // not change.
            if (!dataValid[idx]) {
                System.arraycopy(blk, 4, data, pos, 90)
                dataValid[idx] = true
                decodedBlocks++
                blockErrs[idx] = errorCount
                rawBlocks[idx] = rawUncorrected.copyOf(128)
            } else if (overwrite && errorCount < blockErrs[idx]) {
                System.arraycopy(blk, 4, data, pos, 90)
                blockErrs[idx] = errorCount
                rawBlocks[idx] = rawUncorrected.copyOf(128)
            }
        } else {
            // Recovery blocks are deduplicated by offset and group size, and the first copy
            // received is kept.
            val exists = recBlocks.any { it.groupStart == pos && it.nGroup == bType }
            if (!exists) {
                val recData = ByteArray(90)
                System.arraycopy(blk, 4, recData, 0, 90)
                recBlocks.add(RecoveryBlock(pos, bType, recData))
            }
        }
    }

    private fun addSuperblock(sb: PaperbakCodec.SuperblockInfo): Boolean {
        val oSize = sb.origSize.toInt()
        val dSize = sb.dataSize.toInt()
        val pSize = sb.pageSize.toInt()

        // A superblock whose original size lies outside 0..64 MiB is rejected as a mismatch.
        if (oSize !in 0..(64 * 1024 * 1024)) return false

        if (!active) {
            active = true
            storedFileName = sb.fileName
            origSize = oSize
            dataSize = dSize
            pageSize = pSize
            fileCrc = sb.fileCrc
            // Block count is origSize / 90 rounded up; e.g. 181 bytes gives 3 blocks and a
            // 270-byte buffer.
            totalBlocks = if (origSize == 0) 0 else (origSize + 89) / 90
            decodedBlocks = 0
            data = ByteArray(totalBlocks * 90)
            // The flag arrays get at least one slot, so an empty file still has arrays.
            dataValid = BooleanArray(totalBlocks.coerceAtLeast(1))
            blockErrs = IntArray(totalBlocks.coerceAtLeast(1)) { 255 }
            rawBlocks = arrayOfNulls(totalBlocks.coerceAtLeast(1))
            recBlocks.clear()
            // The page count is dataSize / pageSize rounded up. It is only ever raised, including
            // by the superblock's own page number, and it is at least 1.
            if (pageSize > 0 && dataSize > 0) {
                val calcPages = (dataSize + pageSize - 1) / pageSize
                if (calcPages > totalPages) totalPages = calcPages
            }
            if (sb.page > totalPages) totalPages = sb.page
            if (totalPages < 1) totalPages = 1
            markPageScanned(sb.page)
            if (pendingBlocks.isNotEmpty()) {
                // The queue is copied and cleared before replay. Replay passes overwrite = true,
                // so when a block appears twice in the queue, the copy with fewer errors wins.
                val blocks = pendingBlocks.toList()
                pendingBlocks.clear()
                blocks.forEach { addBlock(it.block, it.errorCount, it.rawUncorrected, true) }
            }
            return true
        } else {
            // Later superblocks must match the stored name, original size and file CRC, or the
            // photo is reported as a mismatch.
            if (storedFileName != sb.fileName || origSize != oSize || fileCrc != sb.fileCrc) {
                return false
            }
            // pageSize is only filled in if it was unknown; dataSize is never updated after the
            // first superblock.
            if (pSize > 0 && pageSize == 0) pageSize = pSize
            if (pSize > 0 && dSize > 0) {
                val calcPages = (dSize + pSize - 1) / pSize
                if (calcPages > totalPages) totalPages = calcPages
            }
            if (sb.page > totalPages) totalPages = sb.page
            markPageScanned(sb.page)
            return true
        }
    }

    /**
     * Page p sets bit p % 32 of word p / 32, e.g. page 33 sets bit 1 of word 1. The count rises
     * once per page, and page 0 and pages above 1023 are ignored.
     */
    private fun markPageScanned(page: Int) {
        if (page !in 1..1023) return
        val idx = page / 32
        val bit = 1 shl (page % 32)
        if ((scannedPagesMask[idx] and bit) == 0) {
            scannedPagesMask[idx] = scannedPagesMask[idx] or bit
            scannedPagesCount++
        }
    }

    private fun runXorRecovery() {
        if (!active || totalBlocks == 0 || recBlocks.isEmpty()) return
        var changed = true
        // Passes repeat until one fills nothing, because a recovered block can leave another group
        // with a single gap.
        while (changed) {
            changed = false
            for (rec in recBlocks) {
                val groupIdx = rec.groupStart / 90
                val n = rec.nGroup
                var missing = 0
                var missingIdx = -1
                for (k in 0 until n) {
                    val gi = groupIdx + k
                    // Group members at or past totalBlocks are skipped, both when counting gaps
                    // and when XOR-ing.
                    if (gi >= 0 && gi < totalBlocks && !dataValid[gi]) {
                        missing++
                        missingIdx = gi
                    }
                }
                // Recovery is possible only when exactly one member is missing. The parity is
                // XOR-ed with every other member's stored bytes to get the missing one.
                if (missing == 1 && missingIdx >= 0) {
                    val rec90 = rec.data.copyOf(90)
                    for (k in 0 until n) {
                        val gi = groupIdx + k
                        if (gi != missingIdx && gi >= 0 && gi < totalBlocks) {
                            val basePos = gi * 90
                            for (j in 0 until 90) {
                                rec90[j] = (rec90[j].toInt() xor data[basePos + j].toInt()).toByte()
                            }
                        }
                    }
                    // Blok odtworzeniowy to XOR danych grupy zanegowany przez 0xFF.
                    for (j in 0 until 90) {
                        rec90[j] = (rec90[j].toInt() xor 0xFF).toByte()
                    }
                    System.arraycopy(rec90, 0, data, missingIdx * 90, 90)
                    dataValid[missingIdx] = true
                    decodedBlocks++
                    blockErrs[missingIdx] = 254 // Tag recovered blocks
                    changed = true
                }
            }
        }
    }

    private fun evaluateCompletion() {
        if (!active) return
        // An empty file is complete as soon as a superblock is known.
        if (totalBlocks == 0) {
            isComplete = true
            crcValid = true
            crcMismatch = false
            return
        }
        // Any gap clears all three flags, so a prior mismatch is no longer reported.
        if (decodedBlocks < totalBlocks) {
            isComplete = false
            crcValid = false
            crcMismatch = false
            return
        }

        // The CRC covers dataSize bytes when that lies within the buffer, and origSize bytes
        // otherwise.
        val crcRange = if (dataSize in 1..data.size) dataSize else origSize
        var computedCrc = PaperbakCodec.crc16(data, crcRange)
        
        // Fallback: CRC liczone po origSize zamiast dataSize
        if (computedCrc != fileCrc && dataSize > 0 && dataSize != origSize && origSize <= data.size) {
            val legacyCrc = PaperbakCodec.crc16(data, origSize)
            if (legacyCrc == fileCrc) {
                computedCrc = legacyCrc
            }
        }

        if (computedCrc != fileCrc) {
            computedCrc = tryRepairFileCrc(crcRange, computedCrc)
        }

        if (computedCrc == fileCrc) {
            crcValid = true
            isComplete = true
            crcMismatch = false
        } else {
            crcValid = false
            isComplete = false
            crcMismatch = true
        }
    }

    private fun tryRepairFileCrc(crcRange: Int, currentCrc: Int): Int {
        // Data and validity are backed up so stage 1 can be undone if it does not fix the CRC.
        val backup = data.copyOf()
        val backupValid = dataValid.copyOf()

        // 1. Heurystyka: blok z 16 poprawionymi błędami (granica korekcji RS) unieważniamy i odtwarzamy z XOR, jeśli reszta grupy jest pewna.
        for (b in 0 until totalBlocks) {
            // A block at 16 corrections is made invalid only if some recovery group covering it
            // has all other members valid and below 16. runXorRecovery then rebuilds it from
            // parity.
            if (blockErrs[b] == 16) {
                for (rec in recBlocks) {
                    val groupIdx = rec.groupStart / 90
                    if (groupIdx <= b && b < groupIdx + rec.nGroup) {
                        var othersValid = true
                        for (k in 0 until rec.nGroup) {
                            val gi = groupIdx + k
                            if (gi != b && gi >= 0 && gi < totalBlocks) {
                                if (!dataValid[gi] || blockErrs[gi] == 16) {
                                    othersValid = false
                                    break
                                }
                            }
                        }
                        if (othersValid) {
                            dataValid[b] = false
                            decodedBlocks--
                            break
                        }
                    }
                }
            }
        }

        runXorRecovery()

        var computedCrc = PaperbakCodec.crc16(data, crcRange)
        if (computedCrc != fileCrc && dataSize > 0 && dataSize != origSize && origSize <= data.size) {
            val legacyCrc = PaperbakCodec.crc16(data, origSize)
            if (legacyCrc == fileCrc) {
                computedCrc = legacyCrc
            }
        }

        if (computedCrc != fileCrc) {
            // Przywróć backup po nieudanej sztuczce heurystycznej
            System.arraycopy(backup, 0, data, 0, backup.size)
            System.arraycopy(backupValid, 0, dataValid, 0, backupValid.size)
            // This method is reached only after every block was present, so the count is set back
            // to the full total.
            decodedBlocks = totalBlocks

            // 2. Brute-force dla TYLKO JEDNEGO poprawionego po błędzie bloku.
            val testFw = ByteArray(128)
            val originalData90 = ByteArray(90)
            
            // Blocks are tried from 15 corrections down to 1. Blocks without a raw codeword, such
            // as XOR-recovered ones, are skipped.
            for (errLev in 15 downTo 1) {
                for (b in 0 until totalBlocks) {
                    val rin = rawBlocks[b] ?: continue
                    if (blockErrs[b] != errLev) continue
                    
                    // Each of the 127*8 = 1016 single-bit flips in the first 127 bytes is decoded
                    // again. A candidate is kept only if it decodes within 16 errors and its block
                    // CRC over the first 94 bytes matches.
                    for (byteI in 0 until 127) {
                        for (bit in 0 until 8) {
                            // Odwróć pojedynczy bit
                            System.arraycopy(rin, 0, testFw, 0, 128)
                            testFw[byteI] = (testFw[byteI].toInt() xor (1 shl bit)).toByte()
                            
                            val localErr = PaperbakCodec.decode8(testFw, rsScratch, 127)
                            // CRC bloku odrzuca błędne korekcje RS
                            if (localErr in 0..16) {
                                if (((PaperbakCodec.crc16(testFw, 94) xor 0x55AA) and 0xFFFF) == PaperbakCodec.readBlockCrc(testFw)) {
                                    val pos = b * 90
                                    var wouldChange = false
                                    // Weryfikacja czy test w ogóle wpływa na obliczenia w pamięci.
                                    for (j in 0 until 90) {
                                        if (testFw[j + 4] != data[pos + j]) {
                                            wouldChange = true
                                            break
                                        }
                                    }
                                    // Candidates that decode to the bytes already stored cannot
                                    // change the file CRC, so they are skipped.
                                    if (!wouldChange) continue
                                    
                                    System.arraycopy(data, pos, originalData90, 0, 90)
                                    System.arraycopy(testFw, 4, data, pos, 90)
                                    
                                    // The candidate is accepted only if the whole-file CRC over
                                    // origSize then matches, and its new error count is stored.
                                    // Otherwise the previous 90 bytes are put back.
                                    val fCrc = PaperbakCodec.crc16(data, origSize)
                                    if (fCrc == fileCrc) {
                                        blockErrs[b] = localErr
                                        return fCrc
                                    }
                                    
                                    System.arraycopy(originalData90, 0, data, pos, 90)
                                }
                            }
                        }
                    }
                }
            }
        }
        // If neither stage matched, the CRC from stage 1 is returned and the data is as it was
        // before this call.
        return computedCrc
    }
}
