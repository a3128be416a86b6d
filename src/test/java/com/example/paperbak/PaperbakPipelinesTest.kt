/*
 * Encodes seeded random bytes into grayscale pages with PaperbakEncoder and checks that
 * PaperbakSession or PaperbakPipelines reads them back, either from clean pages or from simulated
 * phone photos. pages() builds the input images and photo() degrades them. restore() passes every
 * page to a single session in order and returns its restored bytes. The last test uses the cancel
 * lambda and the block callback to count how far each pipeline reads.
 */
package com.example.paperbak

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.awt.image.BufferedImage
import java.awt.image.ConvolveOp
import java.awt.image.Kernel
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Random
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class PaperbakPipelinesTest {
    private class Gray(val w: Int, val h: Int, val px: ByteArray)

    /**
     * The generator is seeded with the size, so a second data(700) call yields the same bytes and
     * the tests can compare against it without keeping the original.
     */
    private fun data(size: Int) = ByteArray(size).also { Random(size.toLong()).nextBytes(it) }

    private fun pages(data: ByteArray, dpi: Int, dot: Int, layout: String = "blue_noise", spp: Int = 2) =
        PaperbakEncoder.encodeBytesToGrayscalePages(
            "t.bin", data, dpi, dot, superblocksPerPage = spp, layoutStrategy = layout
        ).map { Gray(it.width, it.height, it.gray) }

    /** A phone-like copy: scaled, turned, top edge narrower by keystone, blurred, noisy, JPEG. */
    private fun photo(p: Gray, scale: Double, degrees: Double, keystone: Double = 0.0): Gray {
        val c = cos(Math.toRadians(degrees)); val s = sin(Math.toRadians(degrees))
        // Bounding box of the rotated page at the given scale, plus a 60 pixel margin; e.g. a 1000
        // pixel wide page at 0 degrees and scale 0.7 gives 760.
        val w = ((p.w * c + p.h * abs(s)) * scale).toInt() + 60
        val h = ((p.w * abs(s) + p.h * c) * scale).toInt() + 60
        val k = -keystone / p.h
        val img = BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY)
        for (y in 0 until h) for (x in 0 until w) {
            // Each output pixel is mapped back to source coordinates (inverse rotation, then
            // scale, then keystone), so the output has no holes.
            val u = (c * (x - w / 2.0) + s * (y - h / 2.0)) / scale
            val v = (-s * (x - w / 2.0) + c * (y - h / 2.0)) / scale
            val sy = v / (1 - k * v) + p.h / 2.0
            // The row factor is 1 + keystone/2 at the top (sy = 0) and 1 - keystone/2 at the
            // bottom; with 0.06 that is 1.03 and 0.97, so the top reads a wider span of the source
            // and looks narrower.
            val sx = u * (1 + k * (sy - p.h / 2.0)) + p.w / 2.0
            var g = 255.0
            // The upper bound stops one pixel short so the bilinear sample at(1, 1) stays inside
            // the page; points outside it stay white.
            if (sx >= 0 && sy >= 0 && sx < p.w - 1 && sy < p.h - 1) {
                val x0 = sx.toInt(); val y0 = sy.toInt(); val fx = sx - x0; val fy = sy - y0
                fun at(i: Int, j: Int) = (p.px[(y0 + j) * p.w + x0 + i].toInt() and 0xFF).toDouble()
                g = (at(0, 0) * (1 - fx) + at(1, 0) * fx) * (1 - fy) +
                    (at(0, 1) * (1 - fx) + at(1, 1) * fx) * fy
            }
            // Maps 0..255 onto 40..231, which lowers the contrast.
            img.raster.setSample(x, y, 0, (g * 0.75 + 40).toInt())
        }
        // Binomial weights summing to 16, divided by 16 so overall brightness is kept; EDGE_NO_OP
        // leaves the border pixels unblurred.
        val kernel = Kernel(3, 3, floatArrayOf(1f, 2f, 1f, 2f, 4f, 2f, 1f, 2f, 1f).map { it / 16f }.toFloatArray())
        val blurred = ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null).filter(img, null)
        // Fixed seed keeps the noise, and so the test result, reproducible.
        val rnd = Random(7)
        for (y in 0 until h) for (x in 0 until w) {
            val g = blurred.raster.getSample(x, y, 0) + rnd.nextGaussian() * 4
            blurred.raster.setSample(x, y, 0, g.toInt().coerceIn(0, 255))
        }
        val jpeg = ByteArrayOutputStream()
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val param = writer.defaultWriteParam.apply {
            compressionMode = ImageWriteParam.MODE_EXPLICIT
            compressionQuality = 0.85f
        }
        ImageIO.createImageOutputStream(jpeg).use {
            writer.output = it
            writer.write(null, IIOImage(blurred, null, null), param)
        }
        writer.dispose()
        // Decoding the JPEG again gives the pipeline real compression artifacts to handle.
        val back = ImageIO.read(ByteArrayInputStream(jpeg.toByteArray()))
        // The cast assumes the decoded raster stores one byte per pixel.
        return Gray(w, h, back.raster.getDataElements(0, 0, w, h, ByteArray(w * h)) as ByteArray)
    }

    private fun restore(images: List<Gray>, mode: DecodeMode): ByteArray? {
        val session = PaperbakSession()
        for (p in images) session.processGrayscaleImage(p.px, p.w, p.h, mode)
        // Null when the session could not restore the file.
        return session.restoredFileBytes
    }

    @Test
    fun drawnPagesRestoreInClassicMode() {
        // Two DPIs and two dot sizes, the three layouts, one page and several.
        val cases = listOf(
            700 to pages(data(700), 40, 90),
            500 to pages(data(500), 150, 70, "random"),
            2000 to pages(data(2000), 40, 70, "sequential", spp = 100)
        )
        // Confirms the sequential case spans several pages, so restore() is exercised across
        // pages.
        assertTrue(cases.last().second.size > 1)
        for ((size, images) in cases) assertArrayEquals(data(size), restore(images, DecodeMode.CLASSIC_ONLY))
    }

    @Test
    fun phonePhotoRestoresInClassicMode() {
        val images = pages(data(2000), 40, 90, spp = 50).map { photo(it, 0.7, 2.5) }
        assertArrayEquals(data(2000), restore(images, DecodeMode.CLASSIC_ONLY))
    }

    @Test
    fun modernPipelineAloneReadsEveryCell() {
        val page = photo(pages(data(1500), 40, 70).single(), 1.3, -3.0)
        // Never cancels and accepts every block; the returned count is compared with the number of
        // cells.
        val cells = PaperbakPipelines().decodeImageModern(page.px, page.w, page.h, { false }) { _, _, _, _, _, _ -> true }
        // The encoder fills whole rows of ten cells at 40 dpi.
        assertEquals(30, cells)
    }

    @Test
    fun bothModeCompletesPerspectivePhoto() {
        // Adds keystone distortion and the random layout, and decodes in BOTH mode.
        val images = pages(data(2000), 40, 90, "random", spp = 50).map { photo(it, 0.8, 1.5, keystone = 0.06) }
        assertArrayEquals(data(2000), restore(images, DecodeMode.BOTH))
    }

    @Test
    fun falseCallbackOrCancelStopsAtOnce() {
        val page = pages(data(700), 40, 90).single()
        var calls = 0
        // A callback that returns false should end each pipeline after its first block.
        val stop = PaperbakPipelines.BlockCallback { _, _, _, _, _, _ -> calls++; false }
        assertEquals(1, PaperbakPipelines().decodeImageOrig(page.px, page.w, page.h, { false }, stop))
        assertEquals(1, PaperbakPipelines().decodeImageModern(page.px, page.w, page.h, { false }, stop))
        val go = PaperbakPipelines.BlockCallback { _, _, _, _, _, _ -> calls++; true }
        // calls is 2 here, so the cancel check turns true after one accepted block (calls 3); the
        // modern run then stops at 4.
        assertEquals(1, PaperbakPipelines().decodeImageOrig(page.px, page.w, page.h, { calls > 2 }, go))
        assertEquals(1, PaperbakPipelines().decodeImageModern(page.px, page.w, page.h, { calls > 3 }, go))
        assertEquals(4, calls)
    }
}
