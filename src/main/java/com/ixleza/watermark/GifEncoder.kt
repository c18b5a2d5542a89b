/*
 * Writes a GIF89a file into one in-memory buffer in a fixed order. The constructor writes the
 * header, the screen descriptor and, if asked, the loop extension. Each addFrame call then appends
 * a graphic control extension, an image descriptor, a local color table and LZW pixel data. finish
 * appends the trailer and returns the bytes. Because every step writes to the same stream, calls
 * must follow that order, with finish last. The LZW dictionary is one field that every frame
 * reuses.
 */
package com.ixleza.watermark

import java.io.ByteArrayOutputStream

/**
 * Streaming GIF89a encoder: each frame gets its own local color table
 * and LZW-compressed pixel data, all written into an in-memory buffer.
 */
class GifEncoder(
    private val width: Int,
    private val height: Int,
    /** Default frame delay in centiseconds. */
    private val delayCs: Int,
    /** Whether to include a NETSCAPE2.0 extension that loops forever. */
    loop: Boolean = true,
) {
    /**
     * This is only an initial capacity; the stream grows as frames are added.
     */
    private val out = ByteArrayOutputStream(65_536)
    /** Reused LZW dictionary, cleared at every LZW reset. */
    private val dict = HashMap<Int, Int>(5_000)

    /**
     * Width and height go out little-endian via writeShort. Packed fields of 0 mean no global
     * color table follows, so every frame must carry its own table.
     */
    init {
        out.write("GIF89a".toByteArray(Charsets.US_ASCII))
        writeShort(width)
        writeShort(height)
        out.write(0)    // packed fields: no global color table
        out.write(0)    // background color index
        out.write(0)    // pixel aspect ratio
        if (loop) {
            // NETSCAPE2.0 application extension — loop count 0 = forever.
            out.write(0x21)                              // extension introducer
            out.write(0xFF)                              // application extension label
            out.write(11)                                // block size
            out.write("NETSCAPE2.0".toByteArray(Charsets.US_ASCII))
            out.write(3)                                 // sub-block size
            // Sub-block ID 1 marks the loop-count sub-block of this extension.
            out.write(1)
            writeShort(0)                                // loop count = 0 → forever
            out.write(0)                                 // block terminator
        }
    }

    /**
     * Add one frame. [indices] is the quantized per-pixel palette
     * indices laid out row-major (size == width*height). [palette] is
     * a 2..256-entry RGB table — sizes that are not a power of two get
     * padded to the next power-of-two size.
     */
    fun addFrame(indices: ByteArray, palette: IntArray) {
        addFrame(indices, palette, delayCs)
    }

    fun addFrame(indices: ByteArray, palette: IntArray, frameDelayCs: Int) {
        // The checks run before anything is written, so a rejected frame leaves the stream
        // unchanged. A non-empty frame is also what lzw relies on when it reads px[0].
        require(width > 0 && height > 0 && indices.size == width * height) {
            "GIF frame dimensions do not match"
        }
        require(palette.size in 2..256) { "GIF palette must contain 2..256 colors" }

        // ---- graphic control extension (frame delay etc.) ----
        out.write(0x21); out.write(0xF9); out.write(4)
        out.write(0x01)                       // packed: transparent color flag set
        // The delay is clamped to 1..1000 centiseconds: 0 becomes 1 and 5000 becomes 1000 (ten
        // seconds).
        writeShort(frameDelayCs.coerceIn(1, 1000))
        // Index 0 is transparent in every frame, which matches GifQuant reserving palette entry 0
        // for transparent pixels.
        out.write(0)                          // transparent color index
        out.write(0)                          // block terminator

        // ---- image descriptor ----
        out.write(0x2C)                       // image separator
        writeShort(0)                         // left
        writeShort(0)                         // top
        writeShort(width)
        writeShort(height)
        // Pad the palette up to the next power of two (>= 2) because
        // the local color table size field takes the bit count, and
        // the GIF spec wants it to be a power of two. Empty entries
        // after the real ones become black (which we don't reference
        // because the indices never go past palette.size).
        var bits = 1; var n = 2
        // Example: a 5-color palette ends with n = 8 and bits = 3, a 2-color palette stays at n =
        // 2 and bits = 1, and 256 colors give n = 256 and bits = 8.
        while (n < palette.size) { n *= 2; bits++ }
        // The low three bits hold bits - 1, so an 8-entry table writes 0x82.
        out.write(0x80 or (bits - 1))         // local color table present + size-1
        // Write the local color table.
        for (i in 0 until n) {
            if (i < palette.size) {
                val c = palette[i]
                // Palette entries are read as 0xRRGGBB; any alpha byte is dropped.
                out.write((c ushr 16) and 0xFF)
                out.write((c ushr 8) and 0xFF)
                out.write(c and 0xFF)
            } else {
                out.write(0); out.write(0); out.write(0)
            }
        }

        // ---- LZW-encoded pixel data ----
        lzw(indices, bits)
    }

    /**
     * Appends the trailer. Frames added after this would land past it, so call it once and last.
     */
    fun finish(): ByteArray {
        out.write(0x3B)                       // trailer
        return out.toByteArray()
    }

    // ------------------------------------------------------------
    // LZW codec
    // ------------------------------------------------------------

    private fun lzw(px: ByteArray, paletteBits: Int) {
        // The minimum code size is at least 2, so a 2-color palette (bits = 1) still codes with
        // minCode 2. That gives clear = 4, eoi = 5, first free code 6 and a starting width of 3
        // bits.
        val minCode = paletteBits.coerceIn(2, 8)
        out.write(minCode)                    // LZW minimum code size

        val clear = 1 shl minCode
        val eoi = clear + 1
        val body = ByteArrayOutputStream(px.size * 3 / 2 + 64)
        var codeSize = minCode + 1
        var nextCode = eoi + 1

        // The dictionary maps (prefix code, pixel) keys to codes and is
        // reused across calls (cleared at reset). Bit buffer locals so
        // we never touch a class field across the inner loop.
        var bitBuf = 0
        // Codes are packed least-significant bit first. bitNum counts the pending bits and is
        // below 8 between emits, so bitBuf never holds more than 8 + 12 bits.
        var bitNum = 0

        fun reset() {
            dict.clear()
            codeSize = minCode + 1
            nextCode = eoi + 1
        }
        fun emit(code: Int) {
            // Example with codeSize 3: emitting 4 and then 1 leaves bitBuf = 4 or (1 shl 3) = 12
            // and bitNum = 6, still short of a full byte.
            bitBuf = bitBuf or (code shl bitNum)
            bitNum += codeSize
            while (bitNum >= 8) {
                body.write(bitBuf and 0xFF)
                bitBuf = bitBuf ushr 8
                bitNum -= 8
            }
        }

        reset()
        emit(clear)

        // px[0] is read without a check, relying on addFrame's size check for a non-empty frame.
        var prefix = px[0].toInt() and 0xFF
        for (idx in 1 until px.size) {
            val k = px[idx].toInt() and 0xFF
            // Prefix codes stay below 4096, so the key uses at most 20 bits and each (prefix,
            // pixel) pair gets its own key.
            val key = (prefix shl 8) or k
            val found = dict[key]
            if (found != null) {
                prefix = found
            } else {
                // No match means the longest known string ends here. Its code is emitted, and that
                // string plus k becomes a new entry.
                emit(prefix)
                if (nextCode < 4096) {
                    dict[key] = nextCode
                    if (nextCode == (1 shl codeSize) && codeSize < 12) codeSize++
                    nextCode++
                } else {
                    // Once codes up to 4095 are taken, a clear code is written at the current
                    // width before reset shrinks it, and the dictionary starts over.
                    emit(clear)
                    reset()
                }
                prefix = k
            }
        }
        // This flushes the string still pending after the last pixel, then writes
        // end-of-information.
        emit(prefix)
        emit(eoi)
        // Leftover bits go out as a final partial byte, with its high bits zero.
        if (bitNum > 0) body.write(bitBuf and 0xFF)

        // Write the encoded data as GIF sub-blocks (max 255 bytes each).
        val data = body.toByteArray()
        var p = 0
        while (p < data.size) {
            // Example: 600 bytes of data go out as blocks of 255, 255 and 90, then the zero
            // terminator.
            val blockLen = minOf(255, data.size - p)
            out.write(blockLen)
            out.write(data, p, blockLen)
            p += blockLen
        }
        out.write(0)                          // block terminator
    }

    /**
     * Writes 16 bits little-endian: 300 becomes 0x2C, then 0x01.
     */
    private fun writeShort(v: Int) {
        out.write(v and 0xFF)
        out.write((v ushr 8) and 0xFF)
    }
}
