/*
 * Finds a video stored inside a still-image file and returns a copy of its bytes, running from a
 * box start to end of file or to an explicit end offset. extractMp4 tries its strategies in a
 * fixed order, and the first non-null result wins. The order is: an XMP distance-from-end, an XMP
 * end offset, an ftyp box shortly after a container marker, any ftyp box ranked by brand, and
 * finally bare moov or mdat boxes. Candidate starts go through sliceIfVideo or sliceEndVideo
 * before copying. The JPEG flag is computed once and relaxes the image-brand rejection for JPEG
 * hosts.
 */
package com.ixleza.watermark

// Extract the embedded video component from "Motion Photo" files: an image whose bytes contain
// an MP4 (ftyp...) appended after the still image. Pure byte scanning, no SDK needed.
object MotionPhoto {

    // Patterns stored as exact ASCII bytes.
    private const val FTYP_BYTE_0 = 'f'.code.toByte()
    private const val FTYP_BYTE_1 = 't'.code.toByte()
    private const val FTYP_BYTE_2 = 'y'.code.toByte()
    private const val FTYP_BYTE_3 = 'p'.code.toByte()

    // Brands that prove the box is a VIDEO/CMAF timeline (not a still HEIF inside a motion-HEIC).
    private val VIDEO_BRANDS = setOf(
        "isom", "iso2", "iso3", "iso4", "iso5", "iso6", "isoM", "isml",
        "mp41", "mp42", "mp71", "mmp4", "MP4V", "dash",
        "avc1", "MSNV", "qt  ", "M4V ", "M4A ",
        "3gp5", "3gp4", "3ge6", "3g2a",
        "hev1", "hvc1", "hevx", "hev2", "shvc", "hevm", "hevs", "av01", "dby1",
    )

    // Image brands — an ftyp with one of these is a still image, not a video.
    private val IMAGE_BRANDS = setOf(
        "heic", "heix", "hevc", "heim", "heis", "mif1", "msf1",
        "jp2 ", "jpx ", "jpm ", "jpeg", "crx ", "avif",
    )

    // Container hints that may precede the appended video.
    private val VIDEO_MARKERS = arrayOf("MotionPhoto_Data", "MotionPhoto", "MicroVideo", "GCamera")

    /**
     * Returns the embedded MP4 byte-range if [bytes] is a motion-photo that actually contains
     * video; otherwise null.
     */
    fun extractMp4(bytes: ByteArray): ByteArray? {
        // Under 32 bytes no strategy can succeed, because every slicer also demands a result of at
        // least 32 bytes.
        if (bytes.size < 32) return null
        val jpeg = isJpeg(bytes)

        // ── XMP explicit video offset ──
        xmpOffset(bytes)?.let { start -> sliceIfVideo(bytes, start, jpeg)?.let { return it } }
        // ── Explicit END offset ──
        xmpEndOffset(bytes)?.let { e -> sliceEndVideo(bytes, e, jpeg)?.let { return it } }

        // ── Container hint + nearest ftyp ──
        for (marker in VIDEO_MARKERS) {
            // Each marker gives at most one candidate: the first ftyp after its first occurrence.
            // MotionPhoto_Data is tried before the bare MotionPhoto, which indexOf would also
            // match inside XMP keys such as MotionPhotoVideoEnd.
            val i = markerFtyp(bytes, marker) ?: continue
            sliceIfVideo(bytes, i, jpeg)?.let { return it }
        }

        // ── Any ftyp box in the file ──
        scanVideoFtyp(bytes, jpeg)?.let { return it }

        // ── Bare moov/mdat boxes ──
        tailIsoBmff(bytes)?.let { return it }

        return null
    }

    /**
     * Checks for the leading bytes FF D8, masking with 0xFF because Kotlin's Byte is signed.
     */
    private fun isJpeg(b: ByteArray) = b.size >= 2 && (b[0].toInt() and 0xFF) == 0xFF && (b[1].toInt() and 0xFF) == 0xD8

    /**
     * Cheap front check only: offset 4 is "ftyp" followed by a printable, non-image brand.
     */
    fun looksLikeMp4(bytes: ByteArray): Boolean {
        // 16 bytes cover the size field, the ftyp tag and the brand at 8..11. Unlike sliceIfVideo,
        // an image brand here always fails, JPEG or not.
        if (bytes.size < 16) return false
        if (bytes[4] != FTYP_BYTE_0 || bytes[5] != FTYP_BYTE_1 || bytes[6] != FTYP_BYTE_2 || bytes[7] != FTYP_BYTE_3) return false
        val brand = ascii(bytes, 8, 4)
        return printable(brand) && brand !in IMAGE_BRANDS
    }

    // ───────────────────────── offsets ─────────────────────────

    /**
     * Reads the digits right after "MicroVideoOffset" (within 64 bytes) and interprets them as the
     * distance from EOF: videoStart = size - dist.
     */
    private fun xmpOffset(bytes: ByteArray): Int? {
        val key = "MicroVideoOffset".toByteArray(Charsets.US_ASCII)
        val k = indexOf(bytes, key) ?: return null
        var i = k + key.size
        val end = minOf(bytes.size, i + 64)
        // Skips separators such as quotes, '=' or spaces, but only within 64 bytes after the key.
        while (i < end && (bytes[i] < '0'.code.toByte() || bytes[i] > '9'.code.toByte())) i++
        if (i >= end) return null
        var n = 0L
        // Stops as soon as the running value exceeds the file size, which also keeps the Long from
        // overflowing on a long run of digits.
        while (i < end && bytes[i] in '0'.code.toByte()..'9'.code.toByte()) { n = n * 10 + (bytes[i] - '0'.code.toByte()); i++; if (n > bytes.size) return null }
        if (n <= 0 || n >= bytes.size) return null
        // The value is a distance from end of file. Example: a 1,000,000-byte file with distance
        // 250000 gives start 750000, which sliceIfVideo must still find as an ftyp box.
        return bytes.size - n.toInt()
    }

    /** Reads the offset after "MotionPhotoVideoEnd" / "VideoEnd"; the video ends at that offset. */
    private fun xmpEndOffset(bytes: ByteArray): Int? {
        // Keys are tried in order, and a key with no digits or an out-of-range value falls through
        // to the next. A digit run that grows past the file size instead ends the whole search.
        for (key in arrayOf("MotionPhotoVideoEnd", "VideoEnd")) {
            val k = indexOf(bytes, key.toByteArray(Charsets.US_ASCII)) ?: continue
            var i = k + key.length
            val end = minOf(bytes.size, i + 64)
            while (i < end && (bytes[i] < '0'.code.toByte() || bytes[i] > '9'.code.toByte())) i++
            if (i >= end) continue
            var n = 0L
            while (i < end && bytes[i] in '0'.code.toByte()..'9'.code.toByte()) { n = n * 10 + (bytes[i] - '0'.code.toByte()); i++; if (n > bytes.size) return null }
            // Example: 500000 in a 600000-byte file is returned as-is and later used as an
            // exclusive slice end.
            if (n in 33..bytes.size.toLong()) return n.toInt()
        }
        return null
    }

    /**
     * Scans backwards for ftyp, mdat or moov tags. It keeps the lowest box start whose size field
     * fits before endOff, then copies [start, endOff).
     */
    private fun sliceEndVideo(bytes: ByteArray, endOff: Int, jpeg: Boolean): ByteArray? {
        var best = -1
        var i = endOff - 4
        while (i >= 8) {
            val t = ascii(bytes, i, 4)
            if (t == "ftyp" || t == "mdat" || t == "moov") {
                // The size is big-endian in the four bytes before the tag. For example, 00 00 00
                // 18 gives sz = 24. A size with the top bit set turns negative and fails sz >= 8.
                val sz = (((bytes[i-4].toInt() and 0xFF) shl 24) or ((bytes[i-3].toInt() and 0xFF) shl 16) or
                    ((bytes[i-2].toInt() and 0xFF) shl 8) or (bytes[i-1].toInt() and 0xFF))
                val st = i - 4
                // Keeping the smallest start lets a leading ftyp win over the moov or mdat boxes
                // that follow it.
                if (sz >= 8 && st + sz <= endOff && (best < 0 || st < best)) best = st
            }
            i--
        }
        if (best < 0 || endOff - best < 32) return null
        val seg = bytes.copyOfRange(best, endOff)
        if (jpeg && ascii(seg, 4, 4) != "ftyp" && indexOf(seg, "moov".toByteArray()) == null && indexOf(seg, "mdat".toByteArray()) == null) return null
        return seg
    }

    /** First ftyp box located shortly after a container marker; returns its start (size-field offset). */
    private fun markerFtyp(bytes: ByteArray, marker: String): Int? {
        val mk = marker.toByteArray(Charsets.US_ASCII)
        val k = indexOf(bytes, mk) ?: return null
        var i = k + mk.size
        // The size-12 cap keeps bytes[i+3] and the following brand inside the array.
        val end = minOf(bytes.size - 12, i + 8192) // search a bounded window right after the marker
        while (i <= end) {
            if (bytes[i] == FTYP_BYTE_0 && bytes[i + 1] == FTYP_BYTE_1 && bytes[i + 2] == FTYP_BYTE_2 && bytes[i + 3] == FTYP_BYTE_3) {
                val boxStart = i - 4
                if (boxStart >= 0) return boxStart
            }
            i++
        }
        return null
    }

    /** Last real-video ftyp; prefers known video brands, falls back to any other printable brand. */
    private fun scanVideoFtyp(bytes: ByteArray, jpeg: Boolean): ByteArray? {
        var knownVideo = ArrayList<Int>()
        var anyOther = ArrayList<Int>()
        // Starting at 4 leaves room for a size field before every hit. The bound keeps the brand
        // at i+4..i+7 readable.
        var i = 4
        while (i + 12 <= bytes.size - 4) {
            if (bytes[i] == FTYP_BYTE_0 && bytes[i + 1] == FTYP_BYTE_1 && bytes[i + 2] == FTYP_BYTE_2 && bytes[i + 3] == FTYP_BYTE_3) {
                val boxStart = i - 4
                val brand = ascii(bytes, i + 4, 4)
                // Unprintable brands are ignored. For a JPEG host, image brands are kept and end
                // up in anyOther.
                if (printable(brand) && (jpeg || brand !in IMAGE_BRANDS)) {
                    // A brand outside VIDEO_BRANDS is still tried, only after all known video
                    // brands. Codes such as "qt  " need their trailing spaces to match the
                    // four-byte read.
                    if (brand in VIDEO_BRANDS) knownVideo.add(boxStart) else anyOther.add(boxStart)
                }
                // After a hit, the scan jumps past the tag.
                i += 4
            } else i++
        }
        // Later boxes are tried first. Example: mp42 at 40 and isom at 9000 try 9000, then 40. An
        // unlisted brand at 20000 waits until both have failed.
        knownVideo.sortDescending()
        anyOther.sortDescending()
        for (s in knownVideo) sliceIfVideo(bytes, s, jpeg)?.let { return it }
        for (s in anyOther) sliceIfVideo(bytes, s, jpeg)?.let { return it }
        return null
    }

    /** Slice from [start] to EOF, validating it actually looks like an ISO-BMFF video. */
    private fun sliceIfVideo(bytes: ByteArray, start: Int, jpeg: Boolean): ByteArray? {
        // Needs 12 bytes from start: the size field, the ftyp tag and the brand.
        if (start < 0 || start + 12 > bytes.size) return null
        if (bytes[start + 4] != FTYP_BYTE_0 || bytes[start + 5] != FTYP_BYTE_1 || bytes[start + 6] != FTYP_BYTE_2 || bytes[start + 7] != FTYP_BYTE_3) return null
        val brand = ascii(bytes, start + 8, 4)
        if (!printable(brand)) return null
        if (!jpeg && brand in IMAGE_BRANDS) return null // pure still HEIF, not a motion video
        // Must leave at least a plausible video tail.
        if (bytes.size - start < 32) return null
        // The box size is not consulted, so any bytes after the video go into the slice.
        return bytes.copyOfRange(start, bytes.size)
    }

    /**
     * Bare ISO-BMFF payloads (moov/mdat without ftyp).
     * Finds the earliest `moov`/`mdat` box whose size fits in the file, then slices from its size field to EOF.
     * Last fallback of [extractMp4].
     */
    private fun tailIsoBmff(bytes: ByteArray): ByteArray? {
        var best = -1
        // Works like sliceEndVideo's scan but is bounded by end of file and ignores ftyp, so it
        // only serves files with bare boxes.
        var i = bytes.size - 4
        while (i >= 8) {
            val t = ascii(bytes, i, 4)
            if (t == "moov" || t == "mdat") {
                val sz = (((bytes[i-4].toInt() and 0xFF) shl 24) or ((bytes[i-3].toInt() and 0xFF) shl 16) or
                    ((bytes[i-2].toInt() and 0xFF) shl 8) or (bytes[i-1].toInt() and 0xFF))
                val st = i - 4
                if (sz >= 8 && st + sz <= bytes.size && (best < 0 || st < best)) best = st
            }
            i--
        }
        if (best < 0 || bytes.size - best < 32) return null
        return bytes.copyOfRange(best, bytes.size)
    }

    // ───────────────────── helpers ─────────────────────

    private fun printable(s: String) = s.length == 4 && s.all { it >= ' ' && it < '\u007f' }
    /**
     * Returns an empty string instead of throwing out of range, which printable's length-4 rule
     * then rejects, so tags near either end need no bounds checks.
     */
    private fun ascii(b: ByteArray, from: Int, len: Int): String = if (from < 0 || from + len > b.size) "" else String(b, from, len, Charsets.US_ASCII)

    /** First index of [needle] in [hay], or null. */
    private fun indexOf(hay: ByteArray, needle: ByteArray): Int? {
        // Plain nested search. A needle longer than the haystack gives an empty range and null.
        outer@ for (i in 0..hay.size - needle.size) {
            for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
            return i
        }
        return null
    }
}
