/*
 * Finds a regular, possibly slightly skewed grid of dark lines in a row-major 8-bit grayscale
 * image, and reports its position, pitch, slope and line count. detectGrid first bounds the
 * high-contrast area using contrast sums per column and per row, then takes a window of at most
 * 1024×1024 pixels centred on that area. For each trial slope it averages pixels along sheared
 * columns, and then along sheared rows, into a profile. averageProfile fills gaps in that profile,
 * and findPeaksOrig turns it into a pitch, a start and a score through fpStep and fpPeak. All
 * scratch arrays and both fit fields belong to the instance, so calls on one instance share them.
 */
package com.example.paperbak

import kotlin.math.abs

class PaperbakGridOverlayDetector {
    /**
     * distrx and distry hold the contrast sums for at most 256 sampled columns and rows.
     */
    private val distrx = IntArray(256)
    private val distry = IntArray(256)
    /**
     * distrc is a 256-bin histogram of window intensities. distrd holds absolute differences to
     * the right and lower neighbours.
     */
    private val distrc = IntArray(256)
    private val distrd = IntArray(256)
    /**
     * h holds the profile sums and nh the sample counts per profile index. 1024 entries fit the
     * largest window side.
     */
    private val h = IntArray(1024)
    private val nh = IntArray(1024)
    /**
     * lBuf first holds the envelope dips, then is reused as the histogram of peak distances.
     */
    private val lBuf = IntArray(1024)
    /**
     * peakBuf and heightBuf hold up to 32 peak centroids and their dip heights.
     */
    private val peakBuf = FloatArray(32)
    private val heightBuf = IntArray(32)
    /**
     * These are written only by a successful fit in findPeaksOrig, and detectGrid reads them
     * straight after a call that returned a positive score.
     */
    private var fpPeak = 0f
    private var fpStep = 0f

    /**
     * Pixel (x, y) is gray[x + y * sizex]. Returns null when the image is too small, the contrast
     * is too flat, the pitch is under 32 pixels, the two pitches disagree, or the line count falls
     * outside 1..256.
     */
    fun detectGrid(gray: ByteArray, sizex: Int, sizey: Int): DetectedGridOverlay? {
        if (sizex < 36 || sizey < 36) return null
        if (gray.size < sizex * sizey) return null

        // Keeps the samples to about 256 per axis. For example, sizex = 1000 gives stepx = 4 and
        // (998) / 4 = 249 columns.
        val stepx = 1 + sizex / 256
        var distrXCount = (sizex - 2) / stepx
        if (distrXCount > 256) distrXCount = 256
        val stepy = 1 + sizey / 256
        var distrYCount = (sizey - 2) / stepy
        if (distrYCount > 256) distrYCount = 256
        if (distrXCount <= 0 || distrYCount <= 0) return null

        distrx.fill(0, 0, distrXCount)
        distry.fill(0, 0, distrYCount)

        // Local contrast (max - min over a 3x3 cross) summed per column and per row
        var y = 0
        while (y < distrYCount) {
            // The five taps sit at offsets (0,0), (2,0), (1,1), (0,2) and (2,2). The "- 2" in the
            // counts keeps the +2 row and column inside the image.
            var base = y * stepy * sizex
            var x = 0
            while (x < distrXCount) {
                var maxT = gray[base].toInt() and 0xFF
                var minT = gray[base + 2].toInt() and 0xFF
                if (minT > maxT) {
                    val temp = minT
                    minT = maxT
                    maxT = temp
                }
                val t1 = gray[base + sizex + 1].toInt() and 0xFF
                if (t1 < minT) minT = t1
                if (t1 > maxT) maxT = t1
                val t2 = gray[base + 2 * sizex].toInt() and 0xFF
                if (t2 < minT) minT = t2
                if (t2 > maxT) maxT = t2
                val t3 = gray[base + 2 * sizex + 2].toInt() and 0xFF
                if (t3 < minT) minT = t3
                if (t3 > maxT) maxT = t3
                distrx[x] += maxT - minT
                distry[y] += maxT - minT
                base += stepx
                x += 1
            }
            y += 1
        }

        var maxDy = 0
        for (i in 0 until distrXCount) {
            if (distrx[i] > maxDy) maxDy = distrx[i]
        }
        val threshx = maxDy / 2
        var l = 0
        var r = distrXCount - 1
        // Trims the columns whose contrast is under half the strongest column, from both ends. l <
        // r and r > 0 stop the scan on a flat profile.
        while (l < r && distrx[l] < threshx) l += 1
        val xleft = l * stepx
        while (r > 0 && distrx[r] < threshx) r -= 1
        val xright = r * stepx

        maxDy = 0
        for (i in 0 until distrYCount) {
            if (distry[i] > maxDy) maxDy = distry[i]
        }
        val threshy = maxDy / 2
        l = 0
        r = distrYCount - 1
        while (l < r && distry[l] < threshy) l += 1
        val ytop = l * stepy
        while (r > 0 && distry[r] < threshy) r -= 1
        val ybottom = r * stepy

        // The content must span at least 32 pixels on each axis.
        if (xright - xleft < 32 || ybottom - ytop < 32) return null

        val xcenter = (xleft + xright) / 2
        val ycenter = (ytop + ybottom) / 2
        // For example, sizex = 3000 with xcenter = 1500 gives the columns 988..2012. Near the
        // border the window is clamped and can shrink.
        var x1 = xcenter - 512
        if (x1 < 0) x1 = 0
        var x2 = x1 + 1024
        if (x2 > sizex) x2 = sizex
        var y1 = ycenter - 512
        if (y1 < 0) y1 = 0
        var y2 = y1 + 1024
        if (y2 > sizey) y2 = sizey

        val windowWidth = x2 - x1
        val windowHeight = y2 - y1
        if (windowWidth < 16 || windowHeight < 16) return null

        distrc.fill(0)
        distrd.fill(0)
        var total = 0
        y = 0
        while (y < windowHeight - 1) {
            var idx = x1 + (y1 + y) * sizex
            var x = 0
            while (x < windowWidth - 1) {
                val c = gray[idx].toInt() and 0xFF
                distrc[c] += 1
                total += 1
                distrd[abs((gray[idx + 1].toInt() and 0xFF) - c)] += 1
                distrd[abs((gray[idx + sizex].toInt() and 0xFF) - c)] += 1
                idx += 1
                x += 1
            }
            y += 1
        }
        if (total == 0) return null

        // About 3% of the samples. C1 and C2 are the intensities where the darkest and brightest
        // 3% are reached, and they must differ.
        val sigma = total / 33
        var C1 = 0
        var acc = 0
        while (C1 < 255) {
            acc += distrc[C1]
            if (acc >= sigma) break
            C1 += 1
        }
        var C2 = 255
        acc = 0
        while (C2 > 0) {
            acc += distrc[C2]
            if (acc >= sigma) break
            C2 -= 1
        }
        if (C2 - C1 < 1) return null

        // Try slopes in 1/1024 units and keep the one with the strongest vertical grid lines
        val stepy2 = maxOf(1, windowHeight / 256)
        var angvx = 0f
        var stepvx = 0f
        var startvx = 0f
        var sumvx = 0f
        // This gives 103 even slopes from -102/1024 to 102/1024, about ±0.1 pixel of shift per
        // row.
        var py = -102
        while (py <= 102) {
            h.fill(0, 0, windowWidth)
            nh.fill(0, 0, windowWidth)
            y = 0
            while (y < windowHeight) {
                val cy = y1 + y
                // Profile index x collects the pixels x1 + x + cy * py / 1024, a line slanted by
                // py/1024 that passes through x1 + x at row 0.
                var cx1 = cy * py / 1024 + x1
                var idx = cy * sizex + cx1
                var x = 0
                while (x < windowWidth) {
                    // Off-image pixels still advance x, so the indices stay aligned with the
                    // window. The right edge ends the row.
                    if (cx1 < 0) {
                        cx1 += 1
                        idx += 1
                    } else {
                        if (cx1 >= sizex) break
                        h[x] += gray[idx].toInt() and 0xFF
                        nh[x] += 1
                        cx1 += 1
                        idx += 1
                    }
                    x += 1
                }
                y += stepy2
            }
            averageProfile(windowWidth)
            // This bonus is 0.1 at slope 0 and about 0.009 at ±102, so it favours the flatter
            // slope on a near tie. A slope with no peaks never wins, since fpPeak and fpStep are
            // then left from an earlier profile.
            val vminpeak = 1f / (10f + abs(py))
            val peaks = findPeaksOrig(h, windowWidth)
            val peakx = peaks + vminpeak
            if (peaks > 0f && peakx > sumvx) {
                // This is the absolute x of the first fitted line at row 0. The line's x at row y
                // is startvx + y * angvx.
                startvx = x1 + fpPeak
                angvx = py / 1024f
                stepvx = fpStep
                sumvx = peakx
            }
            py += 2
        }
        if (sumvx == 0f || stepvx < 32f) return null

        // Same search for the horizontal grid lines
        val stepx2 = maxOf(1, windowWidth / 256)
        var angvy = 0f
        var stepvy = 0f
        var startvy = 0f
        var sumvy = 0f
        var px = -102
        while (px <= 102) {
            h.fill(0, 0, windowHeight)
            nh.fill(0, 0, windowHeight)
            var x = 0
            while (x < windowWidth) {
                val cx = x1 + x
                // Same shear, transposed. cx stays below sizex because the window lies inside the
                // image.
                var cy = cx * px / 1024 + y1
                y = 0
                while (y < windowHeight) {
                    if (cy < 0) {
                        cy += 1
                    } else {
                        if (cy >= sizey) break
                        h[y] += gray[cy * sizex + cx].toInt() and 0xFF
                        nh[y] += 1
                        cy += 1
                    }
                    y += 1
                }
                x += stepx2
            }
            averageProfile(windowHeight)
            val vminpeak = 1f / (10f + abs(px))
            val peaks = findPeaksOrig(h, windowHeight)
            val peakx = peaks + vminpeak
            if (peaks > 0f && peakx > sumvy) {
                startvy = y1 + fpPeak
                angvy = px / 1024f
                stepvy = fpStep
                sumvy = peakx
            }
            px += 2
        }
        // The row pitch must lie within 0.4 to 2.5 times the column pitch.
        if (sumvy == 0f || stepvy < 32f || stepvy < 0.4f * stepvx || stepvy > 2.5f * stepvx) return null

        val maxAng = maxOf(abs(angvy), abs(angvx))
        // For example, a largest slope of 0.05 gives a margin of 0.65 of a pitch.
        val inaccuracy = 0.4f + 5f * maxAng

        // Move the first line back towards the image border
        var startix = startvx
        val skewx = abs(angvx * sizey)
        val ang1height = if (angvx < 0f) 0f else skewx
        // With a positive slope, lines move right further down, so a line must start as far left
        // as -skewx to reach x = 0 at the bottom. Example: stepvx = 40, angle 0, start 130 gives
        // the bound -16, and the loop goes 130, 90, 50, 10.
        while (startix - stepvx > -ang1height - stepvx * inaccuracy) {
            startix -= stepvx
        }
        // The lines needed to cover the width plus the skew. sizex = 1000, no skew and a pitch of
        // 40 give 25.
        val n1 = ((skewx + sizex) / stepvx).toInt()

        val skewy = abs(sizex * angvy)
        val ang1width = if (angvy < 0f) 0f else skewy
        var startiy = startvy
        while (startiy - stepvy > -ang1width - stepvy * inaccuracy) {
            startiy -= stepvy
        }
        val n2 = ((sizey + skewy) / stepvy).toInt()

        if (n1 <= 0 || n2 <= 0 || n1 > 256 || n2 > 256) return null

        return DetectedGridOverlay(
            sizex,
            sizey,
            xleft,
            xright,
            ytop,
            ybottom,
            startix,
            stepvx,
            angvx,
            n1,
            startiy,
            stepvy,
            angvy,
            n2
        )
    }

    /**
     * Turns the sums in h into averages. An entry that got no samples takes the average of its
     * nearest filled neighbour, so it doesn't read as a black line.
     */
    private fun averageProfile(n: Int) {
        var last = -1
        for (i in 0 until n) {
            if (nh[i] > 0) {
                h[i] /= nh[i]
                // The first filled average also fills every empty entry before it. An all-empty
                // profile keeps its zero sums.
                if (last < 0) h.fill(h[i], 0, i)
                last = i
            } else if (last >= 0) {
                h[i] = h[last]
            }
        }
    }

    private fun findPeaksOrig(h: IntArray, n0: Int): Float {
        // Needs at least 16 entries. n is capped at 1024 to fit lBuf.
        if (n0 < 16) return 0f
        val n = if (n0 > 1024) 1024 else n0
        val sz = 32

        var hmin = h[0]
        var hmax = h[0]
        var i = 1
        while (i < n) {
            if (h[i] < hmin) hmin = h[i]
            if (h[i] > hmax) hmax = h[i]
            i += 1
        }

        // Envelope with limited slope; its distance to the profile marks the peaks
        val step = (hmax - hmin + 16) / sz
        var accum = h[0]
        i = 0
        while (i < n) {
            accum -= step
            if (accum > h[i]) {
                lBuf[i] = accum
            } else {
                accum = h[i]
                lBuf[i] = accum
            }
            i += 1
        }
        // The backward pass makes the envelope decay from both sides, and lBuf then becomes the
        // depth by which the profile dips under it.
        accum = lBuf[n - 1]
        i = n - 1
        while (i >= 0) {
            accum -= step
            if (accum < lBuf[i]) {
                accum = lBuf[i]
            }
            lBuf[i] = accum - h[i]
            i -= 1
        }

        hmax = 0
        i = 0
        while (i < n) {
            if (lBuf[i] > hmax) hmax = lBuf[i]
            i += 1
        }
        // Only dips deeper than 3/4 of the deepest count. The minimum of 1 keeps a flat profile
        // from yielding peaks.
        var limit = hmax * 3 / 4
        if (limit == 0) limit = 1

        var peaks = 0
        // Skip a peak that is cut by the left edge
        i = 0
        while (i < n) {
            if (lBuf[i] <= limit) break
            i += 1
        }

        // peakBuf holds at most 32 peaks.
        while (i < n && peaks < 32) {
            while (i < n && lBuf[i] <= limit) {
                i += 1
            }
            var maxValue = 0
            var totalWeight = 0f
            var weightedSum = 0f
            // The centroid is weighted by the depth beyond limit.
            while (i < n && lBuf[i] > limit) {
                totalWeight += lBuf[i] - limit
                weightedSum += (lBuf[i] - limit).toFloat() * i
                if (lBuf[i] > maxValue) maxValue = lBuf[i]
                i += 1
            }
            // A dip still open at the right edge is dropped.
            if (i >= n) break
            if (peaks > 0) {
                // A dip under 1/8 of the previous kept one is ignored. One over 8 times stronger
                // replaces the previous one.
                if (maxValue * 8 < heightBuf[peaks - 1]) {
                    continue
                }
                if (maxValue > heightBuf[peaks - 1] * 8) {
                    peaks -= 1
                }
            }
            if (totalWeight == 0f) continue
            peakBuf[peaks] = weightedSum / totalWeight
            heightBuf[peaks] = maxValue
            peaks += 1
        }

        if (peaks < 2) return 0f

        // Histogram of distances between peaks
        val distr = lBuf
        distr.fill(0, 0, n)
        i = 0
        while (i < peaks - 1) {
            var j = i + 1
            while (j < peaks) {
                // Every pair is counted, not only neighbours, so multiples of the pitch also add
                // entries. The distance is truncated.
                val dist = (peakBuf[j] - peakBuf[i]).toInt()
                if (dist in 0 until n) {
                    distr[dist] += 1
                }
                j += 1
            }
            i += 1
        }

        var distMax = 0
        var bestIndex = 0
        // Each distance from 16 up is scored together with its next dist/33 + 1 bins, a tolerance
        // of about 3%. With the strict >, the smallest distance wins a tie. For example, dist = 66
        // sums the bins 66..68.
        var dist = 16
        while (dist < n) {
            if (distr[dist] != 0) {
                var testSum = 0
                var j = dist
                while (j <= dist + dist / 33 + 1 && j < n) {
                    testSum += distr[j]
                    j += 1
                }
                if (testSum > distMax) {
                    distMax = testSum
                    bestIndex = dist
                }
            }
            dist += 1
        }
        if (bestIndex == 0) return 0f

        // Least squares fit of peak positions to start + k * step
        var sumK = 0f
        var pointCount = 0f
        var sumK2 = 0f
        var sumKPos = 0f
        var sumPos = 0f
        var heightSum = 0f
        i = 0
        while (i < peaks - 1) {
            var j = i + 1
            while (j < peaks) {
                val a = peakBuf[i]
                val b = peakBuf[j]
                val step = b - a
                // Only pairs inside that chosen distance window are fitted.
                if (step < bestIndex || step >= bestIndex + bestIndex / 33 + 1) {
                    j += 1
                    continue
                }
                var k = 0
                if (pointCount != 0f) {
                    val denom = sumK * sumK - pointCount * sumK2
                    if (denom != 0f) {
                        val fitStart = (sumK * sumKPos - sumK2 * sumPos) / denom
                        val fitStep = (sumK * sumPos - pointCount * sumKPos) / denom
                        if (fitStep != 0f) {
                            // Line index of a under the current fit fitStart + fitStep * k,
                            // rounded. The first pair gets k=0.
                            k = ((a - fitStart + fitStep / 2f) / fitStep).toInt()
                        }
                    }
                }
                // Least-squares sums: point count, Σk, Σk², Σpos and Σk·pos; heightSum weighs the
                // result. fitStart is the intercept and fitStep is the pitch.
                pointCount += 2f
                // Each pair adds the points (k, a) and (k + 1, b).
                sumK += (2 * k + 1).toFloat()
                sumPos += a + b
                sumK2 += (k * k + (k + 1) * (k + 1)).toFloat()
                sumKPos += a * k + b * (k + 1)
                heightSum += (heightBuf[i] + heightBuf[j]).toFloat()
                j += 1
            }
            i += 1
        }

        val det = sumK * sumK - pointCount * sumK2
        if (pointCount == 0f || det == 0f) return 0f
        // These are written only when the fit is not degenerate, so a failed call leaves the
        // previous values in place.
        fpPeak = (sumK * sumKPos - sumK2 * sumPos) / det
        fpStep = (sumK * sumPos - pointCount * sumKPos) / det

        // The score is the mean dip height per fitted point.
        return heightSum / pointCount
    }
}
