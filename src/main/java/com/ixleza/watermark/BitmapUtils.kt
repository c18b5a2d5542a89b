/*
 * Loads picked images, decodes them for preview or full-size use, rotates them upright from EXIF
 * data and writes finished JPEG or GIF output into DCIM/LiquidGlass. Bytes come from loadBytes,
 * are sized with boundsOf and sampleSize, decoded by decodeBytes or decodeCover, and rotated by
 * the EXIF orientation read in exifOf. Animated input takes a separate path: isGif and
 * looksLikeGif detect it, gifTimeline walks the GIF block structure for per-frame delays, and
 * decodeGif wraps the framework Movie. The companion lookups scan MediaStore for a video matching
 * an image, or the reverse, using name, time and folder. Everything is stateless, so calls can
 * come in any order.
 */
package com.ixleza.watermark

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Movie
import android.media.ExifInterface
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

object BitmapUtils {

    /**
     * Result of a preview decode: the bitmap plus EXIF make, model and capture time, each null
     * when the tag is absent or unreadable.
     */
    class Info(
        val bitmap: Bitmap,
        val make: String?,
        val model: String?,
        val shotTime: String?,
    )

    /**
     * Tries the content stream first, then the file path from the DATA column, and throws only
     * when both give nothing usable.
     */
    private fun loadBytes(ctx: Context, uri: Uri): ByteArray {
        val viaStream = runCatching {
            ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull()
        /**
         * An empty stream result is not returned, so the DATA path still gets a chance.
         */
        if (viaStream != null && viaStream.isNotEmpty()) return viaStream

        val path = runCatching {
            ctx.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull()
        if (path != null && path.isNotEmpty()) {
            val f = File(path)
            if (f.exists() && f.length() > 0) return f.readBytes()
        }

        /**
         * The two messages tell apart a stream that opened but was empty from a source that could
         * not be read at all.
         */
        if (viaStream != null) error("图片内容为空")
        error("无法读取该图片")
    }

    /**
     * With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
     * allocated; both stay non-positive when the format is not recognised.
     */
    private fun boundsOf(bytes: ByteArray): BitmapFactory.Options {
        val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opt)
        return opt
    }

    /**
     * Doubles the factor until the longer edge fits, e.g. 4000x3000 with maxEdge 1440 goes 1 → 2
     * (2000) → 4 (1000) and returns 4, keeping it a power of two as BitmapFactory expects.
     */
    private fun sampleSize(w: Int, h: Int, maxEdge: Int): Int {
        var s = 1
        while (maxOf(w, h) / s > maxEdge) s *= 2
        return s
    }

    private data class Exif(
        val make: String?,
        val model: String?,
        val shot: String?,
        val orientation: Int,
    )

    /**
     * Any failure while parsing leaves the defaults, so callers always get null tags and
     * ORIENTATION_NORMAL rather than an exception.
     */
    private fun exifOf(bytes: ByteArray): Exif {
        var make: String? = null; var model: String? = null; var shot: String? = null
        var ori = ExifInterface.ORIENTATION_NORMAL
        runCatching {
            ByteArrayInputStream(bytes).use { ins ->
                val exif = ExifInterface(ins)
                make = exif.getAttribute(ExifInterface.TAG_MAKE)
                model = exif.getAttribute(ExifInterface.TAG_MODEL)
                // DATETIME_ORIGINAL is preferred and the general DATETIME is used only when it is
                // missing.
                shot = normalizeExifTime(
                    exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                        ?: exif.getAttribute(ExifInterface.TAG_DATETIME)
                )
                ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }
        }
        return Exif(make, model, shot, ori)
    }

    /**
     * Turns the EXIF form "2021:03:04 05:06:07" into "2021-03-04 05:06:07", and returns null for
     * text that does not parse.
     */
    private fun normalizeExifTime(raw: String?): String? {
        if (raw == null) return null
        return runCatching {
            val sdf = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
            val d = sdf.parse(raw) ?: return null
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(d)
        }.getOrNull()
    }

    /**
     * Throwing decoder used by the preview and full-size paths: it checks bounds first, decodes
     * with a power-of-two subsample, then applies the EXIF rotation.
     */
    private fun decodeBytes(bytes: ByteArray, maxEdge: Int): Bitmap {
        val b = boundsOf(bytes)
        // Rejecting zero bounds here gives a clear message before any pixel memory is requested.
        if (b.outWidth <= 0 || b.outHeight <= 0) error("无法解码该图片（格式可能不被支持）")
        val exif = exifOf(bytes)

        val opt = BitmapFactory.Options().apply {
            inSampleSize = sampleSize(b.outWidth, b.outHeight, maxEdge)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opt)
            ?: error("图片解码失败，可能内存不足或文件损坏")

        // Only the three pure rotation values are handled; mirrored and transposed orientations
        // fall to 0 and the bitmap stays as decoded.
        val deg = when (exif.orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        if (deg == 0f) return raw
        return runCatching {
            val m = Matrix().apply { postRotate(deg) }
            val rotated = Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, m, true)
            // createBitmap can hand back the same instance, so the source is recycled only when a
            // new bitmap was produced.
            if (rotated != raw) raw.recycle()
            rotated
        }.getOrElse { raw }   // 旋转失败则用未旋转位图
    }

    /**
     * Preview decodes are capped at a 1440 px longest edge, which bounds memory for on-screen
     * display.
     */
    fun decodePreviewBytes(bytes: ByteArray): Info {
        val exif = exifOf(bytes)
        val bmp = decodeBytes(bytes, 1440)
        return Info(bmp, exif.make, exif.model, exif.shot)
    }

    /**
     * Returns null instead of throwing, so callers need not handle the read or decode errors
     * themselves.
     */
    fun loadPreviewCustom(ctx: Context, uri: Uri): Bitmap? =
        runCatching { decodePreviewBytes(loadBytes(ctx, uri)).bitmap }.getOrNull()

    /**
     * Non-throwing decoder that tries BitmapFactory first and, on API 28+, falls back to
     * ImageDecoder; every failure ends as null.
     */
    fun decodeCover(bytes: ByteArray, maxEdge: Int = 4096): Bitmap? {
        return try {
            val b = boundsOf(bytes)
            if (b.outWidth <= 0 || b.outHeight <= 0) return null
            val exif = exifOf(bytes)

            val opt = BitmapFactory.Options().apply {
                inSampleSize = sampleSize(b.outWidth, b.outHeight, maxEdge)
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            val fast = runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opt) }.getOrNull()
            // Only the BitmapFactory result goes through applyExifRotation.
            if (fast != null) return applyExifRotation(fast, exif.orientation)

            // 兜底：BitmapFactory 解不出时改用 ImageDecoder（软件位图，按需降采样）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                runCatching {
                    val src = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
                    ImageDecoder.decodeBitmap(src) { decoder, info, _ ->
                        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                        val s = sampleSize(info.size.width, info.size.height, maxEdge)
                        // The same power-of-two factor as the fast path keeps both decoders within
                        // maxEdge.
                        if (s > 1) decoder.setTargetSampleSize(s)
                    }
                }.getOrNull()
            } else null
        } catch (e: Throwable) {
            // 任何解码失败都降级为 null
            null
        }
    }

    /**
     * Same rotation rule as in decodeBytes: 90, 180 and 270 are applied, anything else returns the
     * input unchanged.
     */
    private fun applyExifRotation(bmp: Bitmap, orientation: Int): Bitmap {
        val deg = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        if (deg == 0f) return bmp
        return runCatching {
            val m = Matrix().apply { postRotate(deg) }
            val rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
            if (rotated != bmp) bmp.recycle()
            rotated
        }.getOrElse { bmp }   // 旋转失败则不旋转
    }

    // ---- 自定义背景：cover-fit 中心裁剪到画布比例 ----
    fun centerCrop(src: Bitmap, tw: Int, th: Int): Bitmap {
        // Guard returns the input itself, so callers must accept getting back the very bitmap they
        // passed in.
        if (src.isRecycled || tw <= 0 || th <= 0) return src   // 输入已被回收/画布非法 → 别再碰，原样返回
        val sw = src.width.coerceAtLeast(1); val sh = src.height.coerceAtLeast(1)
        val srcRatio = sw.toFloat() / sh
        val dstRatio = tw.toFloat() / th
        val cx: Int; val cy: Int
        // The wider side is cut to match the target ratio; e.g. 4000x3000 into 1080x1920 gives
        // ratio 0.5625, crop 1687x3000 starting at x=1156, then scaled to 1080x1920.
        if (srcRatio > dstRatio) { cx = (sh * dstRatio).toInt().coerceIn(1, sw); cy = sh }
        else { cx = sw; cy = (sw / dstRatio).toInt().coerceIn(1, sh) }
        val x = ((sw - cx) / 2).coerceAtLeast(0); val y = ((sh - cy) / 2).coerceAtLeast(0)
        val cropped = runCatching {
            Bitmap.createBitmap(src, x, y, cx.coerceAtMost(sw - x), cy.coerceAtMost(sh - y))
        }.getOrNull() ?: return src   // 裁剪失败 → 回退原图
        val scaled = Bitmap.createScaledBitmap(cropped, tw.coerceAtLeast(1), th.coerceAtLeast(1), true)
        // The intermediate crop is freed only when it is neither the result nor the caller's
        // source, which stays owned by the caller.
        if (scaled !== cropped && cropped !== src) cropped.recycle()
        return scaled
    }

    /**
     * Full-resolution path capped at 6000 px on the longest edge; read and decode errors propagate
     * to the caller.
     */
    fun decodeFull(ctx: Context, uri: Uri): Bitmap {
        val bytes = loadBytes(ctx, uri)
        return decodeBytes(bytes, 6000)
    }

    /**
     * Returns a relative DCIM path on Android 10 and later and an absolute file path on older
     * releases.
     */
    @Throws(IOException::class)
    fun saveToGallery(ctx: Context, bmp: Bitmap): String {
        // Names carry only second precision, so two saves within the same second get the same
        // name; MediaStore renames the second one, the legacy path below numbers it.
        val name = "LGM_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.jpg"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = ctx.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_DCIM}/LiquidGlass")
                // IS_PENDING keeps the entry hidden from other apps until it is cleared after the
                // write.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: error("相册写入失败（MediaStore 不可用）")
            try {
                (resolver.openOutputStream(uri) ?: error("相册输出流创建失败")).use { os ->
                    bmp.compress(Bitmap.CompressFormat.JPEG, 95, os)
                    os.flush()
                }
            } catch (e: Throwable) {
                // 写入失败也解除 IS_PENDING
                runCatching {
                    // The pending flag is cleared even when the write fails, so the row does not
                    // stay hidden, and the original error is then rethrown.
                    values.clear(); values.put(MediaStore.Images.Media.IS_PENDING, 0)
                    resolver.update(uri, values, null, null)
                }
                throw e
            }
            // 解除 IS_PENDING
            runCatching {
                values.clear(); values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            }
            return "DCIM/LiquidGlass/$name"
        }

        @Suppress("DEPRECATION")
        run {
            // Legacy path writes straight to public storage and then asks the media scanner to
            // index the file so galleries can see it.
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "LiquidGlass").apply { if (!exists()) mkdirs() }
            var file = File(dir, name)
            var n = 0
            while (file.exists()) file = File(dir, name.replace(".jpg", "_${++n}.jpg"))
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it); it.flush() }
            MediaScannerConnection.scanFile(ctx, arrayOf(file.absolutePath), arrayOf("image/jpeg"), null)
            return file.absolutePath
        }
    }

    // ---- GIF 解码结果：Movie 及其尺寸、时长 ----
    class GifInfo(
        val movie: Movie,
        val w: Int,
        val h: Int,
        val duration: Int,
    )

    // 解析 GIF 每帧延时（毫秒），格式异常或无帧返回 null
    fun gifTimeline(bytes: ByteArray): IntArray? {
        /**
         * 13 bytes of header and logical screen descriptor plus at least one more byte are needed
         * before any block can be read.
         */
        if (bytes.size < 14) return null
        fun u8(index: Int) = bytes[index].toInt() and 0xFF
        if (String(bytes, 0, 3, Charsets.US_ASCII) != "GIF") return null

        var position = 13
        /**
         * Walks size-prefixed sub-blocks until the zero terminator, returning false when a block
         * runs past the end of the data.
         */
        fun skipSubBlocks(): Boolean {
            while (position < bytes.size) {
                val size = u8(position++)
                if (size == 0) return true
                if (size > bytes.size - position) return false
                position += size
            }
            return false
        }

        /**
         * Byte 10 is the packed screen field: when its top bit is set a global colour table of
         * 3·2^(n+1) bytes follows, e.g. n=7 skips 768 bytes.
         */
        if (u8(10) and 0x80 != 0) position += (1 shl ((u8(10) and 0x07) + 1)) * 3
        if (position >= bytes.size) return null

        val delays = ArrayList<Int>()
        var nextFrameDelay = 0
        while (position < bytes.size) {
            when (u8(position++)) {
                // Extension introducer: the graphic control extension (label 0xF9) carries the
                // delay for the next image, and every other extension is skipped whole.
                0x21 -> {
                    if (position >= bytes.size) return null
                    val label = u8(position++)
                    if (label == 0xF9) {
                        if (position + 6 > bytes.size) return null
                        // The block size must be 4 and the byte after the four data bytes must be
                        // the zero terminator, otherwise the stream counts as malformed.
                        if (u8(position) != 4 || u8(position + 5) != 0) return null
                        // Delay is little-endian in hundredths of a second, so bytes 0x0A 0x00
                        // become 100 ms.
                        nextFrameDelay = (u8(position + 2) or (u8(position + 3) shl 8)) * 10
                    }
                    if (!skipSubBlocks()) return null
                }

                // Image descriptor: 9 bytes after the separator, with its own packed field at
                // offset 8 that may announce a local colour table.
                0x2C -> {
                    if (position + 9 > bytes.size) return null
                    val packed = u8(position + 8)
                    position += 9
                    if (packed and 0x80 != 0) position += (1 shl ((packed and 0x07) + 1)) * 3
                    if (position >= bytes.size) return null
                    position++ // LZW 最小编码长度
                    if (!skipSubBlocks()) return null
                    // Each image records the pending delay, then resets it to 0, so a frame
                    // without its own control block reports 0 ms.
                    delays.add(nextFrameDelay)
                    nextFrameDelay = 0
                }

                // The trailer ends parsing; any unknown byte, or running off the end, yields null.
                0x3B -> return if (delays.isNotEmpty()) delays.toIntArray() else null
                else -> return null
            }
        }
        return null
    }

    fun isGif(bytes: ByteArray): Boolean =
        bytes.size >= 3 && bytes[0] == 'G'.code.toByte() && bytes[1] == 'I'.code.toByte() && bytes[2] == 'F'.code.toByte()

    /**
     * Checks the magic bytes, then the resolver MIME type, then the URI's last segment, and
     * accepts the first one that says GIF.
     */
    fun looksLikeGif(ctx: Context, uri: Uri, bytes: ByteArray): Boolean {
        if (isGif(bytes)) return true
        runCatching { ctx.contentResolver.getType(uri)?.let { if (it.contains("gif", true)) return true } }
        if ((uri.lastPathSegment ?: "").endsWith(".gif", true)) return true
        return false
    }

    // ---- 非 GIF 动图：仅按 MIME 判断，含 webp 即视为是 ----
    fun isOtherAnimated(ctx: Context, uri: Uri): Boolean {
        runCatching {
            val mime = ctx.contentResolver.getType(uri)
            if (mime != null && mime.contains("webp", true)) return true
        }
        return false
    }

    // ---- 视频优先：找与图片名匹配、拍摄时间相近或同目录的伴生视频 ----
    fun findCompanionVideo(ctx: Context, imageUri: Uri): Uri? = runCatching {
        // All timestamps here are in milliseconds; DATE_MODIFIED is in seconds and is multiplied
        // by 1000 where used.
        var baseName = ""; var imgDate = 0L; var imgRel: String? = null; var imgPath = ""
        // The name is read in a query of its own, so it survives even when the wider query below
        // fails on a missing column.
        runCatching {
            ctx.contentResolver.query(
                imageUri,
                arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { c ->
                if (c.moveToFirst()) {
                    val i = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                    if (i >= 0) baseName = c.getString(i)?.substringBeforeLast('.')?.trim().orEmpty()
                }
            }
        }
        runCatching {
            ctx.contentResolver.query(
                imageUri,
                arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_MODIFIED),
                null, null, null,
            )?.use { c ->
                if (c.moveToFirst()) {
                    if (baseName.isEmpty()) {
                        val i = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                        if (i >= 0) baseName = c.getString(i)?.substringBeforeLast('.')?.trim().orEmpty()
                    }
                    // getColumnIndexOrThrow fails when DATE_TAKEN is absent, which abandons the
                    // rest of this block through runCatching.
                    imgDate = c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN))
                    if (imgDate <= 0) {
                        val mod = c.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)
                        if (mod >= 0) { val m = c.getLong(mod); if (m > 0) imgDate = m * 1000L }
                    }
                    val relCol = c.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH); if (relCol >= 0) imgRel = c.getString(relCol)
                    val dataCol = c.getColumnIndex(MediaStore.MediaColumns.DATA); if (dataCol >= 0) imgPath = c.getString(dataCol).orEmpty()
                }
            }
        }
        // Without a base name there is nothing to match against, so no video is looked up.
        if (baseName.isEmpty()) return@runCatching null

        // 拍摄时间缺失时，从同名图片补拍摄时间
        if (imgDate == 0L) {
            // Fills in date and folder from the first image whose display name starts with the
            // base name; the loop stops once a positive date is found.
            val proj = arrayOf(MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DATA)
            runCatching {
                for (ext in listOf(".jpg", ".jpeg", ".heic", ".png", ".heif")) {
                    ctx.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
                        "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?", arrayOf("$baseName%"), null)?.use { cg ->
                        if (cg.moveToFirst()) {
                            imgDate = cg.getLong(cg.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN))
                            val relCol = cg.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH); if (relCol >= 0) imgRel = cg.getString(relCol)
                            val dataCol = cg.getColumnIndex(MediaStore.MediaColumns.DATA); if (dataCol >= 0) imgPath = cg.getString(dataCol).orEmpty()
                        }
                    }
                    if (imgDate > 0) break
                }
            }
        }
        var best: Uri? = null; var bestScore = 0
        var bestTimeGap = Long.MAX_VALUE; var bestTimeUri: Uri? = null
        val vProj = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_MODIFIED)
        // Scans every video in external storage, so the cost grows with the size of the library.
        ctx.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, vProj, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                val vName = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)) ?: continue
                var vDate = c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN))
                if (vDate <= 0) {
                    val mi = c.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)
                    if (mi >= 0) { val m = c.getLong(mi); if (m > 0) vDate = m * 1000L }
                }
                // 记录拍摄时间最接近的视频，评分都不够时兜底
                if (imgDate > 0 && vDate > 0) {
                    val gap = abs(vDate - imgDate)
                    if (gap < bestTimeGap) {
                        bestTimeGap = gap
                        bestTimeUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)))
                    }
                }
                val relCol = c.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)
                // Same directory holds when RELATIVE_PATH matches exactly, or else when the DATA
                // paths share the same parent folder.
                val sameDir = if (relCol >= 0 && imgRel != null && imgRel == c.getString(relCol)) true else {
                    val dataCol = c.getColumnIndex(MediaStore.MediaColumns.DATA)
                    if (dataCol >= 0 && imgPath.isNotEmpty()) {
                        val vP = c.getString(dataCol).orEmpty()
                        vP.isNotEmpty() && vP.substringBeforeLast('/') == imgPath.substringBeforeLast('/')
                    } else false
                }
                val score = CompanionScorer.score(baseName, vName, imgDate, vDate, sameDir)
                // A candidate needs at least 50 and must beat the current best, so on equal scores
                // the earlier row wins.
                if (score >= 50 && score > bestScore) {
                    bestScore = score
                    best = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)))
                }
            }
        }
        // Time alone is accepted only when no video reached the score threshold and the nearest
        // one lies within 10 seconds.
        if (best == null && bestTimeUri != null && bestTimeGap <= 10000L) best = bestTimeUri
        best
    }.getOrNull()

    // 反查：给定视频 Content Uri，找最匹配的同名静态图片（名字前缀 + 拍摄时间最接近）
    fun findCompanionImage(ctx: Context, videoUri: Uri): Uri? = runCatching {
        var baseName = ""
        runCatching {
            ctx.contentResolver.query(videoUri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
                ?.use { c ->
                    if (c.moveToFirst()) {
                        val i = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                        if (i >= 0) baseName = c.getString(i)?.substringBeforeLast('.')?.trim().orEmpty()
                    }
                }
        }
        if (baseName.isEmpty()) return@runCatching null
        var vDate = 0L
        runCatching {
            // vDate stays 0 when DATE_TAKEN is missing, which turns off the time-window bonus
            // below.
            ctx.contentResolver.query(videoUri, arrayOf(MediaStore.MediaColumns.DATE_TAKEN), null, null, null)
                ?.use { c -> if (c.moveToFirst()) vDate = c.getLong(0) }
        }
        var best: Uri? = null; var bestScore = 0
        val proj = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATE_TAKEN)
        ctx.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                val baseCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                val name = c.getString(baseCol) ?: continue
                val iDate = c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN))
                var score = CompanionScorer.score(baseName, name, iDate, vDate, false)
                // Images within 5 seconds of the video are lifted to 55, enough to pass the
                // threshold even when the name does not match.
                if (iDate > 0L && vDate > 0L && abs(iDate - vDate) <= 5000L) score = maxOf(score, 55)
                if (score >= 50 && score > bestScore) { bestScore = score; val idx = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID); best = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(idx)) }
            }
        }
        best
    }.getOrNull()

    /**
     * Public wrapper over loadBytes with the same stream-then-path fallback and the same errors.
     */
    fun readBytes(ctx: Context, uri: Uri): ByteArray = loadBytes(ctx, uri)

    // ---- GIF 解码：用 framework Movie 解码，取尺寸与时长 ----
    fun decodeGif(bytes: ByteArray): GifInfo {
        // The framework Movie decoder accepts GIF only, so other animated formats end in the error
        // below.
        val movie = Movie.decodeByteArray(bytes, 0, bytes.size)
        if (movie != null) {
            val w = movie.width(); val h = movie.height()
            if (w <= 0 || h <= 0) error("动图尺寸异常")
            // A non-positive duration, as with a single frame or all-zero delays, becomes 1000 ms
            // so playback loops have a usable length.
            var dur = movie.duration(); if (dur <= 0) dur = 1000
            return GifInfo(movie, w, h, dur)
        }
        error("无法解码该动图（仅支持 GIF 格式）")
    }

    @Throws(IOException::class)
    fun saveGifToGallery(ctx: Context, bytes: ByteArray): String {
        val name = "LGM_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.gif"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = ctx.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/gif")
                put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_DCIM}/LiquidGlass")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: error("相册写入失败（MediaStore 不可用）")
            try {
                (resolver.openOutputStream(uri) ?: error("相册输出流创建失败")).use { os ->
                    os.write(bytes); os.flush()
                }
            } catch (e: Throwable) {
                // Clears the pending flag on failure as well before rethrowing.
                runCatching { values.clear(); values.put(MediaStore.Images.Media.IS_PENDING, 0); resolver.update(uri, values, null, null) }
                throw e
            }
            runCatching { values.clear(); values.put(MediaStore.Images.Media.IS_PENDING, 0); resolver.update(uri, values, null, null) }
            return "DCIM/LiquidGlass/$name"
        }
        @Suppress("DEPRECATION")
        run {
            // Legacy path: a direct file write followed by a media scan with the GIF MIME type. A
            // name already taken by a save in the same second gets a number.
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "LiquidGlass").apply { if (!exists()) mkdirs() }
            var file = File(dir, name)
            var n = 0
            while (file.exists()) file = File(dir, name.replace(".gif", "_${++n}.gif"))
            file.outputStream().use { it.write(bytes) }
            MediaScannerConnection.scanFile(ctx, arrayOf(file.absolutePath), arrayOf("image/gif"), null)
            return file.absolutePath
        }
    }
}
