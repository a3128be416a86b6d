package com.example.paperbak

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Reads blocks from an 8-bit grayscale photo of a page. decodeImageOrig places every cell from one
 * affine fit of the whole grid; decodeImageModern places each cell from its own measured corners,
 * so perspective and lens bend still read. Buffers are reused, so one instance must not be shared
 * across threads.
 */
class PaperbakPipelines {

    /**
     * Receives each block whose CRC holds, with the corrected byte count, the bytes before
     * correction and the cell's column and row on the page. Returning false stops the decode.
     */
    fun interface BlockCallback {
        fun onBlock(
            blk: ByteArray,
            errorCount: Int,
            rawUncorrected: ByteArray,
            col: Int,
            row: Int,
            overwrite: Boolean
        ): Boolean
    }

    private val rs = PaperbakCodec.RsScratch()
    private val dots = FloatArray(1024)
    private val work = ByteArray(128)

    /** Decodes every cell placed by one affine fit of the grid; returns the number of good blocks. */
    fun decodeImageOrig(
        gray: ByteArray,
        width: Int,
        height: Int,
        shouldCancel: () -> Boolean,
        callback: BlockCallback
    ): Int {
        val page = Page.open(gray, width, height) ?: return 0
        val g = page.grid
        val p = FloatArray(2)
        for (k in -PAD..g.nPosY + PAD) {
            if (shouldCancel()) return 0
            for (i in -PAD..g.nPosX + PAD) {
                page.gridPoint(i, k, p)
                if (!page.inside(p[0], p[1])) continue
                if (page.refine(p[0], p[1], page.ux, page.uy, page.vx, page.vy, page.wideRange, p)) {
                    page.set(i, k, p[0], p[1])
                }
            }
        }
        val fit = page.fitAffine() ?: return 0
        // Cells run between the outermost lines that held up against the fit.
        var iMin = Int.MAX_VALUE; var iMax = Int.MIN_VALUE
        var kMin = Int.MAX_VALUE; var kMax = Int.MIN_VALUE
        page.forEachPoint { i, k ->
            iMin = minOf(iMin, i); iMax = maxOf(iMax, i); kMin = minOf(kMin, k); kMax = maxOf(kMax, k)
        }
        var found = 0
        val c = FloatArray(8)
        for (k in kMin until kMax) {
            for (i in iMin until iMax) {
                if (shouldCancel()) return found
                for (n in 0 until 4) {
                    val ci = i + (n and 1); val ck = k + (n shr 1)
                    c[2 * n] = fit[0] + ci * fit[1] + ck * fit[2]
                    c[2 * n + 1] = fit[3] + ci * fit[4] + ck * fit[5]
                }
                val r = decodeCell(page, c, i - iMin, k - kMin, callback)
                if (r > 0) found++
                if (r == STOP) return found
            }
        }
        return found
    }

    /**
     * Decodes every cell from its own four corners, each found from the grid lines near it; the
     * lattice grows outward from the centre of the data area. Returns the number of good blocks.
     */
    fun decodeImageModern(
        gray: ByteArray,
        width: Int,
        height: Int,
        shouldCancel: () -> Boolean,
        callback: BlockCallback
    ): Int {
        val page = Page.open(gray, width, height) ?: return 0
        val g = page.grid
        val n = page.cols * page.rows
        // Local steps to the next vertical (u) and horizontal (v) line at every refined point.
        val step = FloatArray(4 * n)
        val state = ByteArray(n)
        val queue = IntArray(n)
        var head = 0; var tail = 0
        val p = FloatArray(6)

        // Start at the lattice point nearest to the centre of the data area that refines.
        val cx = (g.gridXMin + g.gridXMax) / 2f; val cy = (g.gridYMin + g.gridYMax) / 2f
        val order = (0 until n).sortedBy { idx ->
            page.gridPoint(idx % page.cols - PAD, idx / page.cols - PAD, p)
            (p[0] - cx) * (p[0] - cx) + (p[1] - cy) * (p[1] - cy)
        }
        for (idx in order.take(25)) {
            page.gridPoint(idx % page.cols - PAD, idx / page.cols - PAD, p)
            if (!page.inside(p[0], p[1])) continue
            if (page.refine(p[0], p[1], page.ux, page.uy, page.vx, page.vy, page.wideRange, p)) {
                page.set(idx % page.cols - PAD, idx / page.cols - PAD, p[0], p[1])
                setSteps(step, idx, p, page.cellU, page.cellV)
                state[idx] = DONE
                queue[tail++] = idx
                break
            }
        }

        val du = intArrayOf(1, -1, 0, 0)
        val dk = intArrayOf(0, 0, 1, -1)
        while (head < tail) {
            if (shouldCancel()) return 0
            val from = queue[head++]
            val fi = from % page.cols; val fk = from / page.cols
            for (d in 0 until 4) {
                val i = fi + du[d]; val k = fk + dk[d]
                if (i !in 0 until page.cols || k !in 0 until page.rows) continue
                val q = k * page.cols + i
                if (state[q] != UNSEEN) continue
                // Predicted from every refined neighbour plus that neighbour's local step.
                var sx = 0f; var sy = 0f; var su = 0f; var suy = 0f; var sv = 0f; var svy = 0f; var m = 0
                for (e in 0 until 4) {
                    val ni = i - du[e]; val nk = k - dk[e]
                    if (ni !in 0 until page.cols || nk !in 0 until page.rows) continue
                    val nb = nk * page.cols + ni
                    if (state[nb] != DONE) continue
                    sx += page.px[nb] + du[e] * step[4 * nb] + dk[e] * step[4 * nb + 2]
                    sy += page.py[nb] + du[e] * step[4 * nb + 1] + dk[e] * step[4 * nb + 3]
                    su += step[4 * nb]; suy += step[4 * nb + 1]
                    sv += step[4 * nb + 2]; svy += step[4 * nb + 3]
                    m++
                }
                su /= m; suy /= m; sv /= m; svy /= m
                p[0] = sx / m; p[1] = sy / m
                val near = 4f * page.pitch
                if (!page.inside(p[0], p[1]) || !page.refine(p[0], p[1], su, suy, sv, svy, near, p)) {
                    state[q] = FAILED
                    continue
                }
                page.set(i - PAD, k - PAD, p[0], p[1])
                state[q] = DONE
                queue[tail++] = q
                // Steps measured against refined neighbours where there are some.
                setSteps(step, q, p, sqrt(su * su + suy * suy), sqrt(sv * sv + svy * svy))
                for (e in 0 until 4) {
                    val ni = i + du[e]; val nk = k + dk[e]
                    if (ni !in 0 until page.cols || nk !in 0 until page.rows) continue
                    val nb = nk * page.cols + ni
                    if (state[nb] != DONE) continue
                    val o = if (e < 2) 0 else 2
                    val sgn = if (e == 0 || e == 2) 1f else -1f
                    step[4 * q + o] = sgn * (page.px[nb] - p[0])
                    step[4 * q + o + 1] = sgn * (page.py[nb] - p[1])
                    step[4 * nb + o] = step[4 * q + o]
                    step[4 * nb + o + 1] = step[4 * q + o + 1]
                }
            }
        }

        var iMin = Int.MAX_VALUE; var kMin = Int.MAX_VALUE
        page.forEachPoint { i, k -> if (iMin > i) iMin = i; if (kMin > k) kMin = k }
        var found = 0
        val c = FloatArray(8)
        for (k in 0 until page.rows - 1) {
            for (i in 0 until page.cols - 1) {
                var all = true
                for (corner in 0 until 4) {
                    val q = (k + (corner shr 1)) * page.cols + i + (corner and 1)
                    if (state[q] != DONE) { all = false; break }
                    c[2 * corner] = page.px[q]; c[2 * corner + 1] = page.py[q]
                }
                if (!all) continue
                if (shouldCancel()) return found
                val r = decodeCell(page, c, i - PAD - iMin, k - PAD - kMin, callback)
                if (r > 0) found++
                if (r == STOP) return found
            }
        }
        return found
    }

    /** Steps of lattice point q along its measured line directions, with the given lengths. */
    private fun setSteps(step: FloatArray, q: Int, p: FloatArray, lu: Float, lv: Float) {
        step[4 * q] = p[4] * lu; step[4 * q + 1] = p[5] * lu
        step[4 * q + 2] = p[2] * lv; step[4 * q + 3] = p[3] * lv
    }

    /**
     * Samples the 32x32 dots of the cell with corners c (top-left, top-right, bottom-left,
     * bottom-right line crossings) and hands a good block to the callback. Returns 1 for a good
     * block, STOP for a good block after which the callback asks to stop, and 0 when no candidate
     * decodes.
     */
    private fun decodeCell(page: Page, c: FloatArray, col: Int, row: Int, callback: BlockCallback): Int {
        for (cand in 0 until CANDIDATES) {
            sampleDots(page, c, CAND_DX[cand], CAND_DY[cand])
            val t = threshold(dots)
            for (y in 0 until 32) {
                var n = 0
                for (x in 0 until 32) if (dots[y * 32 + x] < t) n = n or (1 shl x)
                n = n xor (if ((y and 1) != 0) 0xAAAAAAAA.toInt() else 0x55555555)
                PaperbakCodec.writeInt32LE(work, y * 4, n)
            }
            val raw = work.copyOf()
            val errors = PaperbakCodec.decode8(work, rs, 127)
            if (errors < 0) continue
            val crc = (PaperbakCodec.crc16(work, 94) xor 0x55AA) and 0xFFFF
            if (crc != PaperbakCodec.readBlockCrc(work)) continue
            return if (callback.onBlock(work.copyOf(), errors, raw, col, row, true)) 1 else STOP
        }
        return 0
    }

    /** Dot (x, y) sits (2 + x, 2 + y) pitches from the top-left crossing, a cell being 35 pitches. */
    private fun sampleDots(page: Page, c: FloatArray, ox: Float, oy: Float) {
        for (y in 0 until 32) {
            val v = (2 + y + oy) / 35f
            // Left and right edges of this dot row, then linear along it.
            val lx = c[0] + (c[4] - c[0]) * v; val ly = c[1] + (c[5] - c[1]) * v
            val rx = c[2] + (c[6] - c[2]) * v; val ry = c[3] + (c[7] - c[3]) * v
            for (x in 0 until 32) {
                val u = (2 + x + ox) / 35f
                dots[y * 32 + x] = page.sample(lx + (rx - lx) * u, ly + (ry - ly) * u)
            }
        }
    }

    /** Two-means threshold between the dark and the light dots. */
    private fun threshold(v: FloatArray): Float {
        var t = v.average().toFloat()
        repeat(8) {
            var s0 = 0f; var n0 = 0; var s1 = 0f; var n1 = 0
            for (x in v) if (x < t) { s0 += x; n0++ } else { s1 += x; n1++ }
            if (n0 == 0 || n1 == 0) return t
            t = (s0 / n0 + s1 / n1) / 2f
        }
        return t
    }

    /** The image, the detected grid and the lattice points refined so far. */
    private class Page(val gray: ByteArray, val w: Int, val h: Int, val grid: DetectedGridOverlay) {
        val cols = grid.nPosX + 1 + 2 * PAD
        val rows = grid.nPosY + 1 + 2 * PAD
        val px = FloatArray(cols * rows)
        val py = FloatArray(cols * rows)
        val ok = BooleanArray(cols * rows)

        /** Detector steps between crossings along a horizontal (u) and a vertical (v) line. */
        val ux: Float
        val uy: Float
        val vx: Float
        val vy: Float
        /** Lengths of those steps. */
        val cellU: Float
        val cellV: Float
        /** Dot pitch in pixels: a cell is 35 pitches. */
        val pitch: Float
        /** Search range around a detector prediction: a share of the cell step. */
        val wideRange: Float
        /** Darkness a line needs against the gaps beside it; set from the page's contrast. */
        var minScore = 8f
        private val profile = FloatArray(4096)

        init {
            val den = 1f - grid.xAngle * grid.yAngle
            ux = grid.xStep / den; uy = grid.yAngle * ux
            vx = grid.xAngle * grid.yStep / den; vy = grid.yStep + grid.yAngle * vx
            pitch = (grid.xStep + grid.yStep) / 70f
            wideRange = RANGE * 35f * pitch
            cellU = sqrt(ux * ux + uy * uy)
            cellV = sqrt(vx * vx + vy * vy)
        }

        /** Crossing of vertical line i and horizontal line k as the detector predicts it. */
        fun gridPoint(i: Int, k: Int, out: FloatArray) {
            val bx = grid.xPeak + i * grid.xStep
            val by = grid.yPeak + k * grid.yStep
            val x = (grid.xAngle * by + bx) / (1f - grid.xAngle * grid.yAngle)
            out[0] = x; out[1] = grid.yAngle * x + by
        }

        fun inside(x: Float, y: Float) = x >= 0f && y >= 0f && x <= w - 1f && y <= h - 1f

        fun set(i: Int, k: Int, x: Float, y: Float) {
            val q = (k + PAD) * cols + i + PAD
            px[q] = x; py[q] = y; ok[q] = true
        }

        inline fun forEachPoint(f: (Int, Int) -> Unit) {
            for (q in ok.indices) if (ok[q]) f(q % cols - PAD, q / cols - PAD)
        }

        /** Bilinear sample with pixel centres at whole coordinates, clamped to the image. */
        fun sample(x: Float, y: Float): Float {
            val fx = x.coerceIn(0f, w - 1.001f)
            val fy = y.coerceIn(0f, h - 1.001f)
            val x0 = fx.toInt(); val y0 = fy.toInt()
            val ax = fx - x0; val ay = fy - y0
            val i = y0 * w + x0
            val p00 = gray[i].toInt() and 0xFF; val p10 = gray[i + 1].toInt() and 0xFF
            val p01 = gray[i + w].toInt() and 0xFF; val p11 = gray[i + w + 1].toInt() and 0xFF
            val top = p00 + (p10 - p00) * ax
            return top + (p01 + (p11 - p01) * ax - top) * ay
        }

        /**
         * Moves (x, y) onto the crossing of the two grid lines nearest to it; (ux, uy) and (vx, vy)
         * are the local steps to the next vertical and horizontal line, range how far off the lines
         * may be. out gets the crossing and, when it has room, the measured unit directions of the
         * vertical and the horizontal line. False when either line is not clearly there.
         */
        fun refine(
            x: Float, y: Float, ux: Float, uy: Float, vx: Float, vy: Float, range: Float, out: FloatArray
        ): Boolean {
            val a = FloatArray(4)
            val b = FloatArray(4)
            if (!lineNear(x, y, vx, vy, range, a) || !lineNear(x, y, ux, uy, range, b)) return false
            // Crossing of a + s * da and b + t * db.
            val den = a[2] * b[3] - a[3] * b[2]
            if (abs(den) < 1e-3f) return false
            val s = ((b[0] - a[0]) * b[3] - (b[1] - a[1]) * b[2]) / den
            val nx = a[0] + s * a[2]; val ny = a[1] + s * a[3]
            if (abs(nx - x) > 1.5f * range || abs(ny - y) > 1.5f * range) return false
            out[0] = nx; out[1] = ny
            if (out.size >= 6) { out[2] = a[2]; out[3] = a[3]; out[4] = b[2]; out[5] = b[3] }
            return true
        }

        /**
         * Measures the grid line through (x, y) running along the step (sx, sy) at four short
         * pieces, two on each side of the crossing and clear of the crossing line, and fits a
         * straight line to their offsets. out gets its point nearest (x, y) and its unit direction.
         */
        private fun lineNear(
            x: Float, y: Float, sx: Float, sy: Float, range: Float, out: FloatArray
        ): Boolean {
            val len = sqrt(sx * sx + sy * sy)
            val dx = sx / len; val dy = sy / len
            val nx = dy; val ny = -dx
            var n = 0
            for (side in 0 until 2) {
                // The whole side first, within range; then its two halves close to that.
                val ts = (if (side == 0) -0.255f else 0.255f) * len
                val ds = findLine(x + ts * dx, y + ts * dy, dx, dy, 0.17f * len, 0f, range)
                if (ds.isNaN()) continue
                for (j in 2 * side until 2 * side + 2) {
                    val t = PIECES[j] * len
                    val d = findLine(x + t * dx, y + t * dy, dx, dy, 0.085f * len, ds, 0.8f * pitch)
                    if (d.isNaN()) continue
                    pieceT[n] = t; pieceD[n] = d; n++
                }
            }
            // Offsets d = d0 + slope * t; the worst piece is dropped when it is off by half a pitch.
            var d0 = 0f; var slope = 0f
            for (pass in 0 until 2) {
                if (n < 2) return false
                var st = 0f; var sd = 0f; var stt = 0f; var std = 0f
                for (j in 0 until n) {
                    st += pieceT[j]; sd += pieceD[j]
                    stt += pieceT[j] * pieceT[j]; std += pieceT[j] * pieceD[j]
                }
                val den = n * stt - st * st
                slope = if (abs(den) > 1e-3f) (n * std - st * sd) / den else 0f
                d0 = (sd - slope * st) / n
                if (n < 3) break
                var worst = 0; var worstErr = 0f
                for (j in 0 until n) {
                    val e = abs(pieceD[j] - d0 - slope * pieceT[j])
                    if (e > worstErr) { worstErr = e; worst = j }
                }
                if (worstErr < pitch / 2f) break
                pieceT[worst] = pieceT[n - 1]; pieceD[worst] = pieceD[n - 1]; n--
            }
            val ex = dx + slope * nx; val ey = dy + slope * ny
            val el = sqrt(ex * ex + ey * ey)
            out[0] = x + d0 * nx; out[1] = y + d0 * ny; out[2] = ex / el; out[3] = ey / el
            return true
        }

        private val pieceT = FloatArray(4)
        private val pieceD = FloatArray(4)

        /**
         * Offset across the direction (dx, dy) of the grid line near the segment of half length
         * half centred at (cx, cy): the darkest offset with light gaps one pitch to either side.
         * NaN when no such line is found within range of center.
         */
        private fun findLine(
            cx: Float, cy: Float, dx: Float, dy: Float, half: Float, center: Float, range: Float
        ): Float {
            val nx = dy; val ny = -dx
            val step = minOf(0.5f, pitch / 5f)
            val gap = maxOf(1, (pitch / step + 0.5f).toInt())
            val reach = range + gap * step
            val count = minOf(profile.size, 2 * (reach / step).toInt() + 1)
            val start = center - (count / 2) * step
            val samples = maxOf(4, (2f * half).toInt())
            val ts = 2f * half / (samples - 1)
            for (m in 0 until count) {
                val d = start + m * step
                var x = cx - half * dx + d * nx; var y = cy - half * dy + d * ny
                var sum = 0f
                for (t in 0 until samples) {
                    sum += sample(x, y)
                    x += ts * dx; y += ts * dy
                }
                profile[m] = sum / samples
            }
            var best = -1; var bestScore = 0f
            for (m in gap until count - gap) {
                val s = minOf(profile[m - gap], profile[m + gap]) - profile[m]
                if (s > bestScore) { bestScore = s; best = m }
            }
            if (best < 0 || bestScore < minScore) return Float.NaN
            // Centroid of the darker half of the dip.
            val ref = profile[best] + bestScore / 2f
            var sw = 0f; var sd = 0f
            val w = (gap * 3) / 4
            for (m in maxOf(0, best - w)..minOf(count - 1, best + w)) {
                val wt = ref - profile[m]
                if (wt > 0f) { sw += wt; sd += wt * m }
            }
            return start + (if (sw > 0f) sd / sw else best.toFloat()) * step
        }

        /**
         * Least-squares fit of x = a0 + i * a1 + k * a2 and y = a3 + i * a4 + k * a5 over the refined
         * points, dropping those far off the fit; null with too few points.
         */
        fun fitAffine(): FloatArray? {
            var fit: FloatArray? = null
            for (pass in 0 until 3) {
                val m = DoubleArray(9); val bx = DoubleArray(3); val by = DoubleArray(3)
                var n = 0
                for (q in ok.indices) {
                    if (!ok[q]) continue
                    val i = (q % cols - PAD).toDouble(); val k = (q / cols - PAD).toDouble()
                    val r = doubleArrayOf(1.0, i, k)
                    for (a in 0 until 3) {
                        for (b in 0 until 3) m[a * 3 + b] += r[a] * r[b]
                        bx[a] += r[a] * px[q]; by[a] += r[a] * py[q]
                    }
                    n++
                }
                if (n < 4) return fit
                val sx = solve3(m, bx) ?: return null
                val sy = solve3(m, by) ?: return null
                val f = floatArrayOf(
                    sx[0].toFloat(), sx[1].toFloat(), sx[2].toFloat(),
                    sy[0].toFloat(), sy[1].toFloat(), sy[2].toFloat()
                )
                fit = f
                if (pass == 2) break
                // Points off the fit by more than a third of a pitch (or 3x the median) are dropped.
                val res = FloatArray(n)
                var j = 0
                forEachPoint { i, k -> res[j++] = residual(f, i, k) }
                res.sort()
                val limit = maxOf(pitch / 3f, 3f * res[n / 2])
                for (q in ok.indices) {
                    if (ok[q] && residual(f, q % cols - PAD, q / cols - PAD) > limit) ok[q] = false
                }
            }
            return fit
        }

        private fun residual(f: FloatArray, i: Int, k: Int): Float {
            val q = (k + PAD) * cols + i + PAD
            val ex = f[0] + i * f[1] + k * f[2] - px[q]
            val ey = f[3] + i * f[4] + k * f[5] - py[q]
            return sqrt(ex * ex + ey * ey)
        }

        companion object {
            /** Detects the grid and sets the line contrast needed from the data area's gray levels. */
            fun open(gray: ByteArray, width: Int, height: Int): Page? {
                val grid = detect(gray, width, height) ?: return null
                val page = Page(gray, width, height, grid)
                val hist = IntArray(256)
                var total = 0
                val x0 = grid.gridXMin.coerceIn(0, width - 1)
                val x1 = grid.gridXMax.coerceIn(x0, width - 1)
                val y0 = grid.gridYMin.coerceIn(0, height - 1)
                val y1 = grid.gridYMax.coerceIn(y0, height - 1)
                // About 250 000 samples, whatever the size of the data area.
                val stride = maxOf(1, sqrt((x1 - x0).toFloat() * (y1 - y0) / 250_000f).toInt())
                for (y in y0..y1 step stride) for (x in x0..x1 step stride) {
                    hist[gray[y * width + x].toInt() and 0xFF]++; total++
                }
                var lo = 0; var acc = 0
                while (lo < 255 && acc + hist[lo] < total / 20) { acc += hist[lo]; lo++ }
                var hi = 255; acc = 0
                while (hi > 0 && acc + hist[hi] < total / 20) { acc += hist[hi]; hi-- }
                page.minScore = maxOf(8f, 0.25f * (hi - lo))
                return page
            }

            private fun detect(gray: ByteArray, width: Int, height: Int): DetectedGridOverlay? {
                val found = PaperbakGridOverlayDetector().detectGrid(gray, width, height) ?: return null
                // Cells are square. With few rows or columns the detector can lock onto every other
                // line or the outer lines alone, so the axis with fewer lines takes the other's step.
                val linesX = (found.gridXMax - found.gridXMin) / found.xStep
                val linesY = (found.gridYMax - found.gridYMin) / found.yStep
                val g = when {
                    found.yStep in found.xStep / 1.3f..found.xStep * 1.3f -> found
                    linesX >= linesY -> found.copy(yStep = found.xStep)
                    else -> found.copy(xStep = found.yStep)
                }
                // Lines x = xAngle * y + xPeak + i * xStep that cross the image, and likewise for y.
                val sx = g.xAngle * height; val sy = g.yAngle * width
                val i0 = kotlin.math.ceil((-maxOf(0f, sx) - g.xPeak) / g.xStep).toInt()
                val i1 = kotlin.math.floor((width - minOf(0f, sx) - g.xPeak) / g.xStep).toInt()
                val k0 = kotlin.math.ceil((-maxOf(0f, sy) - g.yPeak) / g.yStep).toInt()
                val k1 = kotlin.math.floor((height - minOf(0f, sy) - g.yPeak) / g.yStep).toInt()
                if (i1 < i0 || k1 < k0) return null
                return g.copy(
                    xPeak = g.xPeak + i0 * g.xStep, nPosX = i1 - i0,
                    yPeak = g.yPeak + k0 * g.yStep, nPosY = k1 - k0
                )
            }

            private fun solve3(m: DoubleArray, b: DoubleArray): DoubleArray? {
                fun det(a: DoubleArray) =
                    a[0] * (a[4] * a[8] - a[5] * a[7]) - a[1] * (a[3] * a[8] - a[5] * a[6]) +
                        a[2] * (a[3] * a[7] - a[4] * a[6])
                val d = det(m)
                if (abs(d) < 1e-9) return null
                return DoubleArray(3) { c ->
                    val a = m.copyOf()
                    for (r in 0 until 3) a[r * 3 + c] = b[r]
                    det(a) / d
                }
            }
        }
    }

    private companion object {
        /** Lattice indices kept beyond the detector's lines on each side. */
        const val PAD = 2
        /** How far from its prediction a line is searched for, as a share of the cell step. */
        const val RANGE = 0.3f
        /** Centres of the line pieces measured around a crossing, as a share of the cell step. */
        val PIECES = floatArrayOf(-0.3425f, -0.1675f, 0.1675f, 0.3425f)
        const val STOP = 2
        const val UNSEEN: Byte = 0
        const val DONE: Byte = 1
        const val FAILED: Byte = 2

        /** Dot offsets in pitches tried in turn when a cell does not decode. */
        const val CANDIDATES = 5
        val CAND_DX = floatArrayOf(0f, 0.3f, -0.3f, 0f, 0f)
        val CAND_DY = floatArrayOf(0f, 0f, 0f, 0.3f, -0.3f)
    }
}
