/*
 * Turns file bytes, or a short hex or text payload, into grayscale page images made of 128-byte
 * cells, each drawn as 32×32 dots. encodeBytesToGrayscalePages splits the file into 90-byte data
 * blocks and groups them under XOR parity blocks. It packs the groups into per-page plans, padded
 * to whole rows with copies of a page header. It then orders cell positions by blue noise, a
 * seeded shuffle or sequentially, and renders each cell with drawBlock over the grid drawn by
 * fillBorder. findOnePageDpi repeats the same grouping arithmetic to find the lowest DPI whose
 * grid holds everything on one page.
 */
package com.example.paperbak

import java.nio.charset.StandardCharsets

/**
 * PaperbakEncoder — page-encoding layer
 *
 * Converts file bytes or Q-block text into grayscale page images. Handles
 * blue-noise or random block layout, XOR redundancy and superblock header
 * injection. Does NOT perform decoding.
 */
object PaperbakEncoder {

    // ── Blue noise 32×32 texture ──────────────────────────────────────────────
    private val BLUE_NOISE_32 = arrayOf(
        intArrayOf(256, 909, 49, 648, 171, 394, 96, 846, 246, 462, 662, 41, 863, 757, 402, 599, 264, 940, 435, 222, 672, 911, 461, 158, 788, 518, 306, 1022, 152, 841, 39, 465),
        intArrayOf(797, 185, 522, 978, 326, 928, 692, 558, 962, 179, 900, 413, 230, 530, 107, 874, 716, 54, 552, 1015, 318, 97, 588, 993, 327, 879, 58, 570, 737, 334, 682, 210),
        intArrayOf(604, 360, 781, 226, 742, 25, 456, 119, 368, 722, 289, 578, 1018, 676, 301, 494, 335, 638, 830, 187, 701, 811, 416, 1, 656, 199, 694, 451, 93, 932, 404, 968),
        intArrayOf(28, 821, 103, 440, 590, 881, 276, 999, 613, 505, 9, 773, 130, 425, 925, 16, 972, 148, 288, 480, 66, 352, 930, 275, 832, 489, 963, 261, 802, 497, 143, 531),
        intArrayOf(707, 309, 1012, 670, 155, 541, 790, 78, 823, 217, 947, 355, 837, 197, 621, 785, 514, 746, 885, 543, 956, 615, 134, 731, 536, 110, 367, 634, 12, 894, 271, 862),
        intArrayOf(123, 583, 474, 283, 942, 377, 193, 488, 321, 752, 651, 64, 476, 709, 241, 383, 175, 453, 30, 660, 251, 442, 857, 234, 387, 774, 919, 167, 749, 344, 644, 434),
        intArrayOf(247, 906, 73, 770, 4, 704, 872, 630, 917, 145, 525, 399, 893, 92, 986, 567, 851, 363, 997, 214, 769, 87, 562, 981, 667, 42, 592, 423, 551, 845, 182, 990),
        intArrayOf(762, 390, 659, 348, 853, 235, 407, 46, 293, 561, 1006, 257, 595, 794, 314, 74, 681, 125, 580, 799, 392, 899, 340, 190, 468, 871, 225, 1008, 296, 79, 721, 515),
        intArrayOf(617, 203, 973, 546, 132, 571, 684, 960, 447, 801, 33, 696, 165, 437, 733, 915, 266, 876, 500, 162, 706, 14, 623, 810, 120, 316, 688, 62, 628, 945, 448, 20),
        intArrayOf(883, 484, 56, 829, 428, 1021, 262, 100, 728, 212, 848, 345, 937, 202, 533, 38, 459, 645, 304, 949, 429, 284, 1017, 526, 717, 970, 507, 792, 380, 240, 818, 322),
        intArrayOf(159, 786, 300, 602, 176, 747, 509, 887, 385, 640, 113, 470, 665, 330, 815, 611, 1011, 104, 739, 57, 601, 758, 154, 486, 35, 254, 401, 138, 913, 579, 106, 675),
        intArrayOf(955, 411, 714, 221, 923, 85, 337, 607, 244, 983, 519, 868, 19, 965, 140, 379, 228, 842, 349, 927, 206, 408, 826, 338, 936, 566, 839, 649, 196, 463, 1001, 362),
        intArrayOf(502, 117, 895, 369, 653, 460, 813, 13, 775, 157, 305, 584, 412, 715, 496, 763, 549, 279, 686, 472, 557, 890, 76, 669, 181, 729, 91, 538, 865, 280, 741, 50),
        intArrayOf(835, 690, 563, 31, 994, 273, 535, 951, 419, 700, 910, 95, 782, 270, 52, 903, 177, 977, 3, 804, 115, 259, 606, 992, 432, 307, 901, 356, 8, 778, 216, 610),
        intArrayOf(329, 169, 438, 756, 188, 735, 137, 624, 60, 490, 223, 825, 361, 991, 655, 422, 587, 397, 626, 319, 698, 854, 373, 23, 517, 783, 147, 702, 979, 493, 417, 934),
        intArrayOf(529, 1016, 287, 861, 478, 313, 840, 375, 929, 324, 555, 633, 191, 450, 128, 833, 81, 864, 149, 954, 444, 219, 751, 639, 961, 237, 457, 585, 269, 133, 663, 83),
        intArrayOf(806, 0, 637, 109, 577, 975, 40, 678, 174, 761, 1005, 71, 880, 539, 743, 248, 674, 295, 767, 523, 44, 1003, 482, 101, 290, 814, 69, 921, 764, 553, 877, 250),
        intArrayOf(347, 594, 908, 388, 789, 233, 431, 870, 597, 121, 508, 298, 725, 26, 941, 354, 1023, 504, 186, 918, 365, 569, 172, 882, 596, 393, 680, 209, 475, 36, 400, 723),
        intArrayOf(966, 151, 265, 711, 67, 668, 544, 341, 253, 808, 403, 958, 238, 614, 464, 207, 576, 11, 719, 263, 661, 796, 333, 736, 124, 1019, 325, 858, 376, 987, 798, 195),
        intArrayOf(647, 446, 850, 512, 939, 205, 1010, 90, 897, 708, 6, 650, 371, 856, 108, 787, 892, 389, 819, 455, 231, 65, 847, 414, 545, 635, 47, 695, 164, 619, 98, 520),
        intArrayOf(948, 55, 358, 126, 466, 831, 395, 745, 568, 198, 441, 914, 160, 485, 693, 311, 144, 642, 88, 982, 616, 907, 511, 27, 931, 200, 495, 943, 573, 310, 889, 299),
        intArrayOf(229, 750, 559, 772, 292, 15, 622, 142, 481, 985, 282, 528, 822, 48, 969, 550, 436, 933, 343, 532, 131, 302, 710, 272, 760, 351, 828, 245, 424, 732, 21, 673),
        intArrayOf(503, 184, 996, 589, 926, 697, 317, 795, 353, 75, 777, 685, 260, 603, 328, 755, 59, 727, 166, 867, 771, 405, 967, 467, 156, 657, 77, 780, 118, 1007, 454, 816),
        intArrayOf(873, 406, 43, 421, 168, 524, 971, 215, 878, 636, 153, 409, 1000, 180, 844, 220, 1013, 277, 591, 477, 17, 683, 94, 560, 998, 439, 898, 285, 534, 612, 146, 336),
        intArrayOf(89, 687, 902, 258, 852, 102, 658, 452, 29, 581, 952, 501, 37, 671, 516, 418, 629, 381, 807, 211, 946, 255, 836, 192, 705, 5, 598, 386, 843, 213, 916, 631),
        intArrayOf(791, 242, 542, 738, 331, 492, 812, 286, 753, 384, 227, 800, 308, 905, 99, 875, 32, 922, 112, 666, 427, 582, 370, 793, 315, 869, 224, 959, 63, 720, 364, 469),
        intArrayOf(565, 1014, 111, 382, 957, 61, 608, 1020, 129, 886, 703, 80, 458, 734, 339, 564, 713, 243, 491, 989, 291, 888, 51, 625, 499, 135, 744, 430, 652, 178, 976, 10),
        intArrayOf(278, 443, 834, 664, 236, 718, 189, 366, 433, 537, 274, 838, 572, 194, 944, 136, 359, 784, 605, 72, 748, 183, 540, 1009, 346, 924, 527, 267, 809, 487, 320, 768),
        intArrayOf(699, 161, 600, 18, 473, 920, 554, 859, 2, 935, 643, 116, 980, 391, 654, 827, 471, 170, 860, 323, 691, 449, 820, 105, 249, 677, 82, 984, 34, 586, 884, 127),
        intArrayOf(510, 950, 303, 891, 679, 139, 268, 766, 618, 208, 350, 779, 252, 547, 22, 297, 1004, 521, 7, 398, 974, 141, 646, 410, 776, 556, 479, 357, 712, 232, 396, 824),
        intArrayOf(374, 201, 759, 86, 342, 988, 426, 53, 513, 995, 483, 68, 912, 689, 445, 740, 204, 632, 896, 574, 239, 849, 281, 953, 24, 904, 173, 855, 114, 938, 641, 70),
        intArrayOf(726, 575, 415, 866, 498, 627, 805, 312, 730, 150, 817, 593, 332, 163, 964, 84, 803, 372, 122, 765, 506, 45, 724, 378, 609, 218, 754, 420, 620, 294, 548, 1002)
    )

    // ── Public data class ─────────────────────────────────────────────────────

    /** One encoded page rendered as a grayscale image (0=black, 255=white). */
    data class EncodedGrayPage(
        val width: Int,
        val height: Int,
        val gray: ByteArray,
        val pageNumber: Int,
        val totalPages: Int
    )

    // ── Block drawing ─────────────────────────────────────────────────────────

    private fun drawBlock(
        cellIdx: Int, inBlock: ByteArray, bits: ByteArray, width: Int,
        border: Int, nx: Int, dx: Int, dy: Int, px: Int, py: Int, black: Byte = 0
    ) {
        // Works on a copy, so a block passed in for several cells (the page header or the repeated
        // first block) is not changed by the checksum and encoding steps.
        val block = inBlock.copyOf(128)
        // The checksum covers the first 94 bytes, which are the 4-byte leading field plus 90
        // payload bytes, and is masked with 0x55AA before it is written back into the block.
        var crc = PaperbakCodec.crc16(block, 94)
        crc = (crc xor 0x55AA) and 0xFFFF
        PaperbakCodec.writeBlockCrc(block, crc)
        // Called only after the checksum is stored, so it works on the completed block; the dots
        // drawn below come from all 128 bytes as they stand after this call.
        PaperbakCodec.encode8(block, 0, block, 96, 127)
        // Cell origin in pixels is column cellIdx % nx and row cellIdx / nx, with each cell 35
        // pitches wide and data starting 2 pitches past the grid line. With nx=10 and cellIdx=13
        // the cell is column 3, row 1. Callers pass the pitch as dx/dy and the dot size as px/py.
        val startX = (cellIdx % nx) * 35 * dx + 2 * dx + border
        // stride is the linear pixel index of the current dot row's first dot; it advances by dy
        // pixel rows per dot row.
        var stride = ((cellIdx / nx) * 35 * dy + 2 * dy + border) * width + startX
        for (y in 0 until 32) {
            // Each dot row is one little-endian 32-bit word, XORed with 0x55555555 on even rows
            // and 0xAAAAAAAA on odd rows. An all-zero row therefore still yields alternating dots,
            // shifted by one between neighbouring rows.
            var n = PaperbakCodec.readInt32LE(block, y * 4) xor
                    (if ((y and 1) != 0) 0xAAAAAAAA.toInt() else 0x55555555)
            var xOfs = 0
            for (x in 0 until 32) {
                // Bit 0 is the leftmost dot; a set bit paints a px×py black square, and a clear
                // bit leaves the white background.
                if ((n and 1) != 0) {
                    for (yy in 0 until py) {
                        val row = stride + yy * width + xOfs
                        for (xx in 0 until px) bits[row + xx] = black
                    }
                }
                n = n ushr 1
                xOfs += dx
            }
            stride += dy * width
        }
    }

    /**
     * Draws the grid: nx+1 vertical and ny+1 horizontal lines, px or py pixels thick, 35 pitches
     * apart from the border offset. Lines sit at each cell's start, which is why drawBlock begins
     * data 2 pitches in and page widths add one dot width for the closing line.
     */
    private fun fillBorder(
        bits: ByteArray, width: Int, border: Int,
        nx: Int, ny: Int, dx: Int, dy: Int, px: Int, py: Int
    ) {
        for (x in 0..nx) {
            val stride = x * 35 * dx + border
            // Vertical lines run the full grid height plus py so they also cover the bottom
            // horizontal line.
            val rows = ny * 35 * dy + py
            for (y in 0 until rows) {
                val row = (border + y) * width + stride
                for (xx in 0 until px) bits[row + xx] = 0
            }
        }
        // Horizontal lines span all columns plus px so they reach across the right-most vertical
        // line.
        val cols = nx * 35 * dx + px
        for (y in 0..ny) {
            val stride = y * 35 * dy + border
            for (yy in 0 until py) {
                val row = (stride + yy) * width + border
                bits.fill(0, row, row + cols)
            }
        }
    }

    // ── Layout helpers ────────────────────────────────────────────────────────

    private fun applyBlueNoiseLayout(cellIndices: IntArray, nx: Int, ny: Int) {
        // Splits the grid into 32×32 tiles, rounding up; edge tiles use only the top-left part of
        // the texture. Tiles are visited row by row, so nx=40 gives two tile columns, the second
        // one 8 cells wide.
        val blocksX = (nx + 31) / 32
        val blocksY = (ny + 31) / 32
        var idx = 0
        for (by in 0 until blocksY) {
            for (bx in 0 until blocksX) {
                val blkX0 = bx * 32; val blkX1 = minOf(blkX0 + 32, nx)
                val blkY0 = by * 32; val blkY1 = minOf(blkY0 + 32, ny)
                val pairs = ArrayList<Pair<Int, Int>>((blkX1 - blkX0) * (blkY1 - blkY0))
                for (iy in blkY0 until blkY1)
                    for (ix in blkX0 until blkX1)
                        // Pairs each cell's texture value with its row-major grid index.
                        pairs.add(Pair(BLUE_NOISE_32[iy - blkY0][ix - blkX0], iy * nx + ix))
                // After sorting, the i-th item lands on the cell with the i-th smallest texture
                // value in its tile. cellIndices must hold exactly nx*ny entries, and the caller
                // sizes posOrder that way.
                if (pairs.size > 1) pairs.sortBy { it.first }
                for (p in pairs) cellIndices[idx++] = p.second
            }
        }
    }

    /**
     * Fisher–Yates shuffle driven by a 32-bit linear congruential generator, so the same seed
     * always gives the same order. Only the low 32 bits of the seed count, and arrays of size 0 or
     * 1 are left unchanged.
     */
    private fun shuffleIndices(arr: IntArray, seedInit: Long) {
        var seed = seedInit and 0xFFFFFFFFL
        for (k in arr.size - 1 downTo 1) {
            seed = (seed * 1664525L + 1013904223L) and 0xFFFFFFFFL
            // r falls in 0..k, so each position swaps with itself or an earlier one.
            val r = (seed % (k + 1)).toInt()
            val tmp = arr[k]; arr[k] = arr[r]; arr[r] = tmp
        }
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Returns the smallest DPI (40..1200) at which the entire file
     * fits on a single page, given the layout parameters.
     *
     * @param origSize        Original file size in bytes.
     * @param xorSeqLen       Maximum number of data blocks covered by each XOR block (clamped to 2..15).
     * @param minSb           Minimum superblock count to reserve per page.
     * @param disableXor      When true no XOR blocks are counted and groups keep size xorSeqLen.
     * @param firstImportant  When true (and XOR enabled) groups start at size 2 and grow by one
     *                        each group up to xorSeqLen; one extra cell is reserved for the
     *                        repeated first block. When false groups keep size xorSeqLen.
     */
    fun findOnePageDpi(
        origSize: Int,
        xorSeqLen: Int = 10,
        minSb: Int = 2,
        disableXor: Boolean = false,
        firstImportant: Boolean = true
    ): Int {
        // Ceiling division by 90 file bytes per block: 1000 bytes need 12 blocks, and an empty
        // file needs none.
        val blocksNeeded = (origSize + 89) / 90
        for (dpi in 40..1200) {
            // Uses the same grid formula as encodeBytesToGrayscalePages, with at least 10 cells
            // each way; dpi 40 gives nx=10, ny=12 and a capacity of 120.
            val nx = maxOf((7.7700005f * dpi / 35.0f).toInt(), 10)
            val ny = maxOf((11.19f * dpi / 35.0f).toInt(), 10)
            val capacity = nx * ny
            var offset = 0; var dataBlocks = 0; var xorBlocks = 0
            // Reserves the superblocks plus one cell for the repeated first block, counted even
            // when XOR is off, which matches firstPageExtra in the encoder.
            val firstNeededCells = minSb + if (firstImportant && blocksNeeded > 0) 1 else 0
            val baseSeqLen = (if (firstImportant && !disableXor) 2 else xorSeqLen).coerceIn(2, 15)
            var currentSeqLen = baseSeqLen
            // Same grouping as the encoder: 12 blocks with firstImportant and xorSeqLen 10 form
            // groups of 2, 3, 4 and 3, which adds 4 XOR blocks.
            while (offset < blocksNeeded) {
                val len = minOf(currentSeqLen, blocksNeeded - offset)
                dataBlocks += len
                if (!disableXor) xorBlocks++
                offset += len
                if (firstImportant && !disableXor && currentSeqLen < xorSeqLen.coerceIn(2, 15)) currentSeqLen++
            }
            val used = dataBlocks + xorBlocks + firstNeededCells
            // Rounds up to whole rows, as the encoder pads rows with header copies. Continuing the
            // example, used = 12+4+2+1 = 19 and padded = 20, which fits in 120, so 40 is returned.
            val padded = used + ((nx - (used % nx)) % nx)
            if (padded <= capacity) return dpi
        }
        // Reached when no DPI up to 1200 fits; 1200 is returned even though the data still needs
        // more than one page.
        return 1200
    }

    /**
     * Encodes raw file bytes into one or more grayscale page images.
     *
     * @param fileName        Original file name stored in page headers.
     * @param fileData        Raw bytes of the file to backup.
     * @param dpi             Target DPI; 0 or less defaults to 200.
     * @param dotSize         Dot size percentage (default 90).
     * @param xorSeqLen       Maximum blocks per XOR group (clamped to 2..15).
     * @param superblocksPerPage Minimum superblocks per page.
     * @param layoutStrategy  "blue_noise", "random", or anything else for sequential order.
     * @param userSeed        Seed for "random" layout; 0 = derived from page number and file CRC.
     * @param disableXor      When true no XOR blocks are written.
     * @param firstImportant  When true the first data block is repeated on page 1 and
     *                        XOR groups start small and grow.
     */
    fun encodeBytesToGrayscalePages(
        fileName: String,
        fileData: ByteArray,
        dpi: Int = 100,
        dotSize: Int = 90,
        xorSeqLen: Int = 10,
        superblocksPerPage: Int = 2,
        layoutStrategy: String = "blue_noise",
        userSeed: Long = 0L,
        disableXor: Boolean = false,
        firstImportant: Boolean = true
    ): List<EncodedGrayPage> {
        // Page plan: the cells placed on one page
        class Plan(
            val dataItems: ArrayList<ByteArray> = ArrayList(),
            val xorItems:  ArrayList<ByteArray> = ArrayList(),
            var sbCount:    Int = 0,
            var totalCells: Int = 0,
            var nyPlan:     Int = 0
        )

        val origSize   = fileData.size
        // The whole-file CRC goes into every header and also feeds the default random layout seed.
        val fileCrc    = PaperbakCodec.crc16(fileData, fileData.size)
        val totalBlocks = (origSize + 89) / 90
        val effectiveDpi = if (dpi <= 0) 200 else dpi
        // Grid size in cells, computed exactly as in findOnePageDpi so that its answer agrees with
        // the page count here.
        val nx = maxOf((7.7700005f * effectiveDpi / 35.0f).toInt(), 10)
        val ny = maxOf((11.19f * effectiveDpi / 35.0f).toInt(), 10)

        // sc is the pixel pitch of one dot: 4 up to 100 dpi, 3 up to 150, and 2 above that.
        val sc = when { effectiveDpi <= 100 -> 4; effectiveDpi <= 150 -> 3; else -> 2 }
        // Dot size in pixels, rounded and never below 1: dotSize 90 gives (360+50)/100 = 4 with sc
        // 4, and 2 with sc 2. The drawing helpers receive this as the dot size and sc as the
        // pitch.
        val dx = maxOf(((dotSize * sc + 50) / 100), 1)
        val dy = dx
        val border        = sc * 4
        val maxFixedCells = nx * ny

        // ── Build file header template ────────────────────────────────────────
        val fileHeaderTemplate = ByteArray(128)
        // Puts -1 where data blocks hold their non-negative byte offset, so header cells and data
        // cells differ in their first word. Bytes 8 and 18 are filled per page later.
        PaperbakCodec.writeInt32LE(fileHeaderTemplate, 0,  -1)
        PaperbakCodec.writeInt32LE(fileHeaderTemplate, 4,  origSize)
        PaperbakCodec.writeInt32LE(fileHeaderTemplate, 12, origSize)
        fileHeaderTemplate[16] = 0
        fileHeaderTemplate[17] = 32
        // Creation time in Unix seconds, stored as a 64-bit little-endian value.
        PaperbakCodec.writeInt64LE(fileHeaderTemplate, 20, System.currentTimeMillis() / 1000L)
        PaperbakCodec.writeUInt16LE(fileHeaderTemplate, 28, fileCrc)
        val nameBytes = fileName.toByteArray(StandardCharsets.UTF_8)
        // The UTF-8 name is cut at 63 bytes, so it ends by byte 92, inside the 94 checksummed
        // bytes.
        System.arraycopy(nameBytes, 0, fileHeaderTemplate, 30, minOf(nameBytes.size, 63))

        // ── Build page plans ──────────────────────────────────────────────────
        val plans = ArrayList<Plan>()
        var offset     = 0
        // Group size carries across pages. With firstImportant and XOR on, it starts at 2 and
        // grows by one per group up to the clamped xorSeqLen, and it does not reset on a new page.
        var currentSeqLen = (if (firstImportant && !disableXor) 2 else xorSeqLen).coerceIn(2, 15)
        // At least one superblock per page, and at most one fewer than the grid's cell count.
        val spp = superblocksPerPage.coerceIn(1, maxFixedCells - 1)

        // plans.isEmpty() forces one page even for an empty file; that page holds only header
        // cells.
        while (offset < totalBlocks || plans.isEmpty()) {
            val plan = Plan()
            // Only the first page reserves a cell for the repeated first data block.
            val firstPageExtra = if (plans.isEmpty() && firstImportant && totalBlocks > 0) 1 else 0
            while (offset < totalBlocks) {
                val len = minOf(currentSeqLen, totalBlocks - offset)
                val xorEst  = plan.xorItems.size + if (disableXor) 0 else 1
                // Estimates the page's cells if the next group and its XOR block are added, then
                // rounds up to whole rows.
                val estUsed = plan.dataItems.size + len + xorEst + spp + firstPageExtra
                val padded  = estUsed + ((nx - (estUsed % nx)) % nx)
                // A page with no data yet always takes the group, so each outer pass advances
                // offset and the loop ends.
                if (padded > maxFixedCells && plan.dataItems.isNotEmpty()) break

                val start      = offset * 90
                // Parity starts as all 0xFF bytes and XORs in each block's payload bytes 4..93,
                // not its offset field. A short last block adds zeros past the end of the file.
                val xorPayload = ByteArray(90) { 0xFF.toByte() }

                for (j in 0 until len) {
                    val inBlock = ByteArray(128)
                    val blkIdx  = offset + j
                    // Data block layout is the little-endian byte offset of its chunk followed by
                    // up to 90 file bytes; the rest stays zero until drawBlock adds the checksum
                    // and encoding.
                    PaperbakCodec.writeInt32LE(inBlock, 0, blkIdx * 90)
                    val chunkSize = minOf(origSize - blkIdx * 90, 90)
                    if (chunkSize > 0) System.arraycopy(fileData, blkIdx * 90, inBlock, 4, chunkSize)
                    plan.dataItems.add(inBlock)
                    for (k in 0 until 90) xorPayload[k] = (xorPayload[k].toInt() xor inBlock[k + 4].toInt()).toByte()
                }
                if (!disableXor) {
                    val xorItem = ByteArray(128)
                    // Packs the group length into the top 4 bits (len is at most 15) and the start
                    // byte offset into the low 28 bits. For example, 3 blocks from offset 180 give
                    // 0x300000B4.
                    PaperbakCodec.writeInt32LE(xorItem, 0, (len shl 28) or (start and 0x0FFFFFFF))
                    System.arraycopy(xorPayload, 0, xorItem, 4, 90)
                    plan.xorItems.add(xorItem)
                }
                offset += len
                // Group sizes increase one block per group when firstImportant and XOR is on, else stay fixed
                if (firstImportant && !disableXor && currentSeqLen < xorSeqLen.coerceIn(2, 15)) currentSeqLen++
            }
            // The final count is padded to whole rows with extra header copies. With nx=10 and 19
            // cells, padSb is 1, totalCells 20 and nyPlan 2, so a page can have fewer rows than
            // ny.
            val moduleCount = plan.dataItems.size + plan.xorItems.size + spp + firstPageExtra
            val padSb       = (nx - (moduleCount % nx)) % nx
            plan.sbCount    = spp + padSb
            plan.totalCells = moduleCount + padSb
            plan.nyPlan     = plan.totalCells / nx
            plans.add(plan)
            if (offset >= totalBlocks) break
        }

        // ── Place items onto pages and render ────────────────────────────────
        val pages = ArrayList<EncodedGrayPage>(plans.size)
        for (pagePlanIndex in plans.indices) {
            val plan       = plans[pagePlanIndex]
            val pageNumber = pagePlanIndex + 1
            val pageHeader = fileHeaderTemplate.copyOf(128)
            // Each page gets its own copy of the template with its page number, and every header
            // cell on that page draws from this one array.
            PaperbakCodec.writeUInt16LE(pageHeader, 18, pageNumber)
            
            // Give each page an equal slice of the file (if it needs multiple pages)
            val originalBytesOnPage = if (plans.size > 1) {
                // Ceiling of file size over page count, at least 1: 1000 bytes on 3 pages gives
                // 334, and a single page gets the whole size.
                maxOf((origSize + plans.size - 1) / plans.size, 1)
            } else {
                maxOf(origSize, 1)
            }
            PaperbakCodec.writeInt32LE(pageHeader, 8, originalBytesOnPage)

            // Items are ordered as data blocks, XOR blocks, the repeated first block on page 1,
            // then header copies; their count equals plan.totalCells, so every grid cell is
            // filled.
            val cells = ArrayList<ByteArray>(plan.totalCells)
            cells.addAll(plan.dataItems)
            cells.addAll(plan.xorItems)
            // Page 1 repeats the first data block
            if (pagePlanIndex == 0 && firstImportant && totalBlocks > 0) cells.add(plan.dataItems[0])
            for (i in 0 until plan.sbCount) cells.add(pageHeader)

            // posOrder[i] is the grid cell for the i-th item; each layout permutes it in place.
            val posOrder = IntArray(plan.totalCells) { it }
            when (layoutStrategy) {
                "random" -> {
                    // Without a user seed, the seed mixes the page number with the file CRC, so
                    // pages are shuffled differently but the same file always reproduces the same
                    // layout.
                    val seed = (if (userSeed != 0L) userSeed else ((pagePlanIndex + 1).toLong() * 2654435761L) xor fileCrc.toLong())
                    shuffleIndices(posOrder, seed)
                }
                "blue_noise" -> applyBlueNoiseLayout(posOrder, nx, plan.nyPlan)
                // "sequential": posOrder stays 0,1,2,... (identity)
            }

            // Width is nx cells of 35·sc pixels, a border on each side, and one dot width for the
            // last grid line; height uses the plan's rows, not ny.
            val width    = nx * 35 * sc + border * 2 + dx
            val height   = plan.nyPlan * 35 * sc + border * 2 + dy

            // Starts as an all-white image; only grid lines and set bits are painted black.
            val bits = ByteArray(width * height) { 0xFF.toByte() }
            fillBorder(bits, width, border, nx, plan.nyPlan, sc, sc, dx, dy)

            for (i in cells.indices)
                // Passes sc as the pitch and dx/dy as the dot size, matching drawBlock's dx/dy and
                // px/py parameters.
                drawBlock(posOrder[i], cells[i], bits, width, border, nx, sc, sc, dx, dy, 0)

            pages.add(EncodedGrayPage(width, height, bits, pageNumber, plans.size))
        }
        return pages
    }

    /**
     * Encodes a Q-block (up to 86 bytes of hex or text) as a single grayscale page.
     */
    fun encodeQBlockToGrayscale(input: String, dotSize: Int = 90): EncodedGrayPage {
        // 86 bytes fill bytes 8..93, which ends exactly at the end of the checksummed region.
        val dataBytes = ByteArray(86)
        // Input that passes the hex check is parsed as hex; any other input is converted to
        // CP1251, at most 86 bytes.
        if (PaperbakCodec.isValidHexString(input)) PaperbakCodec.parseHexString(input, dataBytes)
        else                                       PaperbakCodec.utf8ToCp1251(input, dataBytes, 86)

        val inBlock = ByteArray(128)
        // A first word of -1 and a zero second word come before the payload.
        PaperbakCodec.writeInt32LE(inBlock, 0,  -1)
        PaperbakCodec.writeInt32LE(inBlock, 4,   0)
        System.arraycopy(dataBytes, 0, inBlock, 8, 86)

        val sc  = 4
        val dx  = maxOf(((dotSize * sc + 50) / 100), 1)
        val dy  = dx
        // Single-cell image with a fixed 32-pixel border and pitch 4: dotSize 90 gives dx 4 and a
        // 208×208 image.
        val w   = sc * 35 + 32 * 2 + dx
        val h   = sc * 35 + 32 * 2 + dy
        val bits = ByteArray(w * h) { 0xFF.toByte() }
        // A 1×1 grid and cell index 0 place the block inside the frame drawn by fillBorder.
        fillBorder(bits, w, 32, 1, 1, sc, sc, dx, dy)
        drawBlock(0, inBlock, bits, w, 32, 1, sc, sc, dx, dy, 0)
        return EncodedGrayPage(w, h, bits, 1, 1)
    }
}
