/*
 * Turns ARGB bitmaps into GIF palette indices through one shared palette. Every frame is first fed
 * to a Quantizer, which sums opaque pixels into a histogram of 6-bit-per-channel colour codes.
 * build then takes the most frequent codes, reserves index 0 for transparency, and precomputes the
 * nearest entry for all 262,144 codes. The resulting Palette maps each frame through toIndices,
 * either by plain lookup or with dithering. Its rgb array fits GifEncoder.addFrame's 2..256
 * palette check.
 */
package com.ixleza.watermark

import android.graphics.Bitmap
import kotlin.math.min

/**
 * GIF colour quantiser: a single global palette built from a histogram
 * of the fed frames, then reused for every frame so the same colours
 * map to the same indices. Colours are binned at 6 bits per channel and
 * the most frequent bins become the palette entries. Floyd–Steinberg
 * error diffusion is optional when mapping a frame to indices.
 */
object GifQuant {

    private const val LEVELS = 64                        // 6 bits per channel
    /**
     * A code is r6 * 4096 + g6 * 64 + b6. For example, (200, 100, 50) drops to (50, 25, 12) and
     * becomes 206,412.
     */
    private const val TOTAL = LEVELS * LEVELS * LEVELS   // 262,144 colour codes

    /** Map 8-bit r, g, b to a 6-bit-per-channel colour code. */
    private fun keyOf(r: Int, g: Int, b: Int): Int =
        (((r shr 2) shl 12) or ((g shr 2) shl 6) or (b shr 2))

    /** Accumulates a global histogram across frames. */
    class Quantizer {
        // Holds one count per colour code, summed over every fed frame; nothing here clears it.
        private val hist = IntArray(TOTAL)
        private var fed = 0
        /** Reused ARGB pixel scratch, grown to the largest frame seen. */
        private var pxBuf = IntArray(0)

        private fun pxOf(bmp: Bitmap): IntArray {
            val w = bmp.width
            val h = bmp.height
            val n = w * h
            // The buffer only grows, so it may be longer than the current frame. Loops must be
            // bounded by this frame's width times height, not by the buffer size.
            if (pxBuf.size < n) pxBuf = IntArray(n)
            bmp.getPixels(pxBuf, 0, w, 0, 0, w, h)
            return pxBuf
        }

        /** Count a frame's visible (non-transparent) pixels. */
        fun feed(bmp: Bitmap) {
            val px = pxOf(bmp)
            for (i in 0 until bmp.width * bmp.height) {
                val c = px[i]
                // Alpha below 128 counts as transparent here and in toIndices, so such pixels
                // never shape the palette.
                if ((c ushr 24) < 128) continue      // skip transparent
                val r = (c ushr 16) and 0xFF
                val g = (c ushr 8) and 0xFF
                val b = c and 0xFF
                hist[keyOf(r, g, b)]++
            }
            fed++
        }

        /** Build the global palette from the fed frames.
         *  Index 0 is reserved for transparent pixels. */
        fun build(maxColors: Int = 256): Palette {
            // Collect non-empty codes.
            val active = ArrayList<Int>(4096)
            // Scans all 262,144 bins. An empty histogram falls back to code 0 so the palette still
            // gets one real entry.
            for (k in 0 until TOTAL) if (hist[k] > 0) active.add(k)
            if (active.isEmpty()) active.add(0)

            // Sort codes by count, most frequent first. The histogram
            // index IS the colour code (channels were pre-quantised
            // by `keyOf`), so the palette entry is just the bin
            // centre — no aggregation needed.
            active.sortByDescending { hist[it] }
            // Slot 0 is taken, so m is the number of real colours plus one, clamped to 2..256. 300
            // active codes with maxColors 256 give m = 256, 10 codes give m = 11, and none give m
            // = 2.
            val m = min(maxColors.coerceIn(2, 256), active.size + 1).coerceAtLeast(2)
            val keys = IntArray(m)
            val rgb = IntArray(m)
            // Entry 0 is opaque black in the table but serves only as the transparent index. It is
            // never chosen for an opaque pixel.
            keys[0] = 0; rgb[0] = 0xFF000000.toInt()
            for (i in 1 until m) {
                val k = active[i - 1]; keys[i] = k
                val r6 = (k shr 12) and 0x3F
                val g6 = (k shr 6) and 0x3F
                val b6 = k and 0x3F
                // Each channel takes its bin centre: the 6-bit value shifted up with 2 in the low
                // bits, so r6 = 50 becomes 202.
                rgb[i] = 0xFF000000.toInt() or
                    (((r6 shl 2) or 2) shl 16) or
                    (((g6 shl 2) or 2) shl 8) or
                    ((b6 shl 2) or 2)
            }

            // Per-entry bin coords (used by Floyd–Steinberg).
            val pr = IntArray(m); val pg = IntArray(m); val pb = IntArray(m)
            // Entry 0 gets code 0 here, but the nearest-entry loops start at 1, so it is never
            // matched.
            for (i in 0 until m) {
                pr[i] = (keys[i] shr 12) and 0x3F
                pg[i] = (keys[i] shr 6) and 0x3F
                pb[i] = keys[i] and 0x3F
            }

            // Precompute the full nearest-entry table: colour code →
            // palette index, so mapping a pixel is one array lookup.
            val map = ByteArray(TOTAL) { 1 }
            // Brute force: every code is compared with every real entry, up to 262,144 × 255
            // squared distances in 6-bit units. Strict less-than keeps the earlier, more frequent
            // entry on ties.
            for (k in 0 until TOTAL) {
                val r = (k shr 12) and 0x3F
                val g = (k shr 6) and 0x3F
                val b = k and 0x3F
                var best = 1; var bd = Int.MAX_VALUE
                for (i in 1 until m) {
                    val dr = r - pr[i]; val dg = g - pg[i]; val db = b - pb[i]
                    val d = dr * dr + dg * dg + db * db
                    if (d < bd) {
                        bd = d; best = i
                        if (d == 0) break   // can't do better than exact match
                    }
                }
                // Indices above 127 are stored as negative bytes; the dither path masks them with
                // 0xFF.
                map[k] = best.toByte()
            }

            return Palette(rgb, map, pr, pg, pb)
        }
    }

    /** Global palette built from the most frequent colours of all fed
     *  frames. Safe to reuse across all frames so the same pixels
     *  always get the same indices. */
    class Palette(
        val rgb: IntArray,
        /** keyOf(quantised pixel) → palette index, all real entries [1, m). */
        private val map: ByteArray,
        private val pr: IntArray, private val pg: IntArray, private val pb: IntArray,
    ) {
        /** Reused ARGB pixel scratch for [toIndices] — frame-sized. */
        private var pxBuf = IntArray(0)
        /** Map a bitmap to palette indices. Transparent pixels map
         *  to index 0. When [dither] is true, Floyd–Steinberg error
         *  diffusion is applied; pass false for a plain nearest-entry
         *  lookup per pixel. */
        fun toIndices(bmp: Bitmap, dither: Boolean = true): ByteArray {
            val w = bmp.width; val h = bmp.height
            val n = w * h
            // The scratch pixels are reused per Palette, but the returned index array is always
            // new, so earlier results stay valid while later frames are mapped.
            if (pxBuf.size < n) pxBuf = IntArray(n)
            val px = pxBuf
            bmp.getPixels(px, 0, w, 0, 0, w, h)

            val out = ByteArray(n)
            if (!dither) {
                // No error diffusion: each opaque pixel takes the
                // precomputed nearest palette entry.
                for (i in 0 until n) {
                    val c = px[i]
                    // Transparent pixels get index 0, which GifEncoder marks transparent.
                    if ((c ushr 24) < 128) { out[i] = 0; continue }
                    val k = keyOf((c ushr 16) and 0xFF, (c ushr 8) and 0xFF, c and 0xFF)
                    out[i] = map[k]
                }
                return out
            }
            // Floyd–Steinberg dither with two rows of error.
            val w2 = w + 2
            // Two rows of w + 2 cells each, padded one cell per side so edge pixels' left and
            // right neighbours stay in bounds. Errors are stored times 256.
            val eR = IntArray(w2 * 2); val eG = IntArray(w2 * 2); val eB = IntArray(w2 * 2)
            var cur = 0
            for (j in 0 until h) {
                // cur and next swap between row 0 and row 1 of the buffers.
                val next = cur xor 1
                val rowBase = j * w
                for (i in 0 until w) {
                    val c = px[rowBase + i]
                    // Transparent pixels neither take error nor pass any on. Error already queued
                    // for them is dropped when the row is cleared.
                    if ((c ushr 24) < 128) { out[rowBase + i] = 0; continue }
                    val ri = cur * w2 + i + 1
                    // shr 8 undoes the times-256 scale, rounding toward negative infinity.
                    var rq = ((c ushr 16) and 0xFF) + (eR[ri] shr 8)
                    var gq = ((c ushr 8) and 0xFF) + (eG[ri] shr 8)
                    var bq = (c and 0xFF) + (eB[ri] shr 8)
                    // Clamping keeps each channel in 0..255, so the key built below stays inside
                    // the 262,144-entry map.
                    if (rq < 0) rq = 0 else if (rq > 255) rq = 255
                    if (gq < 0) gq = 0 else if (gq > 255) gq = 255
                    if (bq < 0) bq = 0 else if (bq > 255) bq = 255
                    // Quantise the error-adjusted target, one lookup.
                    val idx = map[
                        ((rq shr 2) shl 12) or ((gq shr 2) shl 6) or (bq shr 2)
                    ].toInt() and 0xFF
                    out[rowBase + i] = idx.toByte()
                    // Error = target - chosen palette entry; weights 7/16, 3/16,
                    // 5/16 and 1/16 are kept in 8-bit fixed point.
                    val er = rq - ((pr[idx] shl 2) or 2)
                    val eg = gq - ((pg[idx] shl 2) or 2)
                    val eb = bq - ((pb[idx] shl 2) or 2)
                    // The weights 112, 48, 80 and 16 are 7, 3, 5 and 1 times 16, so the shares sum
                    // to 256. Example: a target of 135 against a centre of 130 gives an error of
                    // 5; the right neighbour gets 560, which reads back as 2.
                    eR[ri + 1] += er * 112; eG[ri + 1] += eg * 112; eB[ri + 1] += eb * 112
                    // Because of the one-cell padding, n0 is column i - 1 of the next row, so n0,
                    // n0 + 1 and n0 + 2 are below-left, below and below-right.
                    val n0 = next * w2 + i
                    eR[n0] += er * 48; eG[n0] += eg * 48; eB[n0] += eb * 48
                    eR[n0 + 1] += er * 80; eG[n0 + 1] += eg * 80; eB[n0 + 1] += eb * 80
                    eR[n0 + 2] += er * 16; eG[n0 + 2] += eg * 16; eB[n0 + 2] += eb * 16
                }
                // Zeroing the finished row readies it to serve as the next row for j + 1. This
                // also drops what the last pixel pushed into the right padding cell.
                for (i in 0 until w2) {
                    eR[cur * w2 + i] = 0; eG[cur * w2 + i] = 0; eB[cur * w2 + i] = 0
                }
                cur = next
            }
            return out
        }

    }
}
