/*
 * Builds and reads a 28-character ID shared by a JPG and an MP4 so the two can be matched.
 * payloadBody lays out the ID, four 0xFF bytes and TRAILER; jpgTail puts a big-endian length in
 * front of it, and mp4Tail puts MP4_PREFIX in front. Extraction works backward from the end of
 * each file, and parseBody checks every fixed byte before it returns the ID. The caller makes one
 * ID per export and passes that same ID to both tail methods, and isPaired compares what the two
 * files carry.
 */
package com.ixleza.watermark

import java.util.concurrent.ThreadLocalRandom

/**
 * vivo Live Photo 配对 ID 的写入与解析。
 *
 * 配对 ID 由当前毫秒时间戳 + 7 位 hex 随机数 + `00000000` 拼成 28 字符，
 * 同一次导出的 JPG 与 MP4 必须共用同一个 ID。
 *
 * - body：`[id(28)][ff ff ff ff][TRAILER]`
 * - JPG 末尾（EOI 之后）追加：`[uint32_BE total_length][body]`
 * - MP4 末尾追加：`[MP4_PREFIX][body]`
 */
object VivoLivePhoto {

    val TRAILER = byteArrayOf(
        0x1b, 0x2a, 0x39, 0x48, 0x57, 0x66, 0x75, 0x84.toByte(),
        0x93.toByte(), 0xa2.toByte(), 0xb3.toByte(),
    )
    private val MP4_PREFIX = byteArrayOf(
        0xf8.toByte(), 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x2f,
    )

    /** 配对 ID 的字节长度 */
    private const val ID_LEN = 28

    /**
     * The result is 28 characters only while the millisecond timestamp has 13 digits: 13 + 7 + 8;
     * any other length fails the require in payloadBody.
     */
    fun generateId(): String {
        val ts = System.currentTimeMillis().toString()
        // The range below 0x10000000 keeps the value to at most 7 lowercase hex digits, which
        // parseBody's a to f check accepts.
        val rand = ThreadLocalRandom.current().nextLong(0L, 0x10000000L).toString(16)
        // Example: "a3f" is padded to "0000a3f".
        val padLeft = "0".repeat(7 - rand.length)
        return ts + padLeft + rand + "00000000"
    }

    /** 返回应追加到 JPG 末尾（EOI 之后）的字节。 */
    fun jpgTail(id: String): ByteArray {
        val body = payloadBody(id)
        val out = ByteArray(4 + body.size)
        // The length counts its own 4 bytes: 43 body bytes give 47.
        val total = body.size + 4
        out[0] = ((total ushr 24) and 0xFF).toByte()
        out[1] = ((total ushr 16) and 0xFF).toByte()
        out[2] = ((total ushr 8) and 0xFF).toByte()
        out[3] = (total and 0xFF).toByte()
        body.copyInto(out, 4)
        return out
    }

    /** 返回应追加到 MP4 末尾的字节。 */
    fun mp4Tail(id: String): ByteArray {
        val body = payloadBody(id)
        val out = ByteArray(MP4_PREFIX.size + body.size)
        MP4_PREFIX.copyInto(out)
        body.copyInto(out, MP4_PREFIX.size)
        return out
    }

    /** 从 JPG 字节中解析 28 字符 ID；找不到返回 null。 */
    fun extractJpgId(jpeg: ByteArray): String? {
        // The array must start with the JPEG start bytes FF D8.
        if (jpeg.size < 4 || jpeg[0] != 0xFF.toByte() || jpeg[1] != 0xD8.toByte()) return null
        // 找最后一个 EOI（0xFFD9）
        var eoi = -1
        // Every pair is scanned and the last match is kept, so the bytes after it are exactly the
        // trailing block.
        for (i in 0 until jpeg.size - 1) {
            if (jpeg[i] == 0xFF.toByte() && jpeg[i + 1] == 0xD9.toByte()) eoi = i
        }
        if (eoi < 0) return null
        val tail = jpeg.copyOfRange(eoi + 2, jpeg.size)
        if (tail.size < 4) return null
        val total = (tail[0].toInt() and 0xFF shl 24) or
            (tail[1].toInt() and 0xFF shl 16) or
            (tail[2].toInt() and 0xFF shl 8) or
            (tail[3].toInt() and 0xFF)
        // The stored length must cover the whole tail, so even one extra byte after the block
        // rejects it.
        if (total != tail.size) return null
        val body = tail.copyOfRange(4, tail.size)
        return parseBody(body)
    }

    /** 从 MP4 字节中解析 ID；找不到返回 null。 */
    fun extractMp4Id(mp4: ByteArray): String? {
        // 43 is the body size, ID plus four 0xFF bytes plus 11 TRAILER bytes; the block is found
        // purely by its position at the end of the file, with the prefix right before it.
        val bodyLen = ID_LEN + 4 + TRAILER.size
        if (mp4.size < MP4_PREFIX.size + bodyLen) return null
        val start = mp4.size - bodyLen
        val prefix = mp4.copyOfRange(start - MP4_PREFIX.size, start)
        if (!prefix.contentEquals(MP4_PREFIX)) return null
        return parseBody(mp4.copyOfRange(start, mp4.size))
    }

    /** 检查 JPG 与 MP4 是否互相同款 Live Photo 配对（ID 一致）。 */
    fun isPaired(jpeg: ByteArray, mp4: ByteArray): Boolean {
        val a = extractJpgId(jpeg) ?: return false
        val b = extractMp4Id(mp4) ?: return false
        return a == b
    }

    private fun parseBody(body: ByteArray): String? {
        val expectedLen = ID_LEN + 4 + TRAILER.size
        if (body.size != expectedLen) return null
        // [id(28)] + [ffffffff(4)] + [trailer(11)]
        val ffStart = ID_LEN
        if (body[ffStart] != 0xFF.toByte() || body[ffStart + 1] != 0xFF.toByte() ||
            body[ffStart + 2] != 0xFF.toByte() || body[ffStart + 3] != 0xFF.toByte()) return null
        val tStart = ffStart + 4
        for (i in TRAILER.indices) {
            if (body[tStart + i] != TRAILER[i]) return null
        }
        // Only exactly 28 digits or lowercase a to f pass; uppercase hex returns null.
        return String(body, 0, ID_LEN, Charsets.US_ASCII).takeIf { it.length == ID_LEN && it.all { c -> c in '0'..'9' || c in 'a'..'f' } }
    }

    private fun payloadBody(id: String): ByteArray {
        // An ID of any other length throws IllegalArgumentException, so neither tail is ever built
        // with a short or long ID.
        require(id.length == ID_LEN) { "live_photo_id 必须 $ID_LEN 位，实际 ${id.length}" }
        val body = ByteArray(ID_LEN + 4 + TRAILER.size)
        val ascii = id.toByteArray(Charsets.US_ASCII)
        ascii.copyInto(body, 0, 0, ID_LEN)
        // ID 之后是 4 个 0xFF，再接 TRAILER
        body[ID_LEN] = 0xFF.toByte()
        body[ID_LEN + 1] = 0xFF.toByte()
        body[ID_LEN + 2] = 0xFF.toByte()
        body[ID_LEN + 3] = 0xFF.toByte()
        TRAILER.copyInto(body, ID_LEN + 4)
        return body
    }
}
