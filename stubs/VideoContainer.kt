/*
 * Stand-in for the device's MP4 files under Robolectric: a plain container that the stand-in
 * extractor, muxer and frame retriever read and write. It begins with an ISO `ftyp` box (brand
 * `isom`, so MotionPhoto recognises it), then the track formats, then the samples (track, time in
 * µs, flags, bytes) up to a -1 terminator; bytes after it (a vivo tail) are ignored. A video
 * sample is one I420 frame (w*h*3/2 bytes) compressed losslessly with Deflater, the form the
 * stand-in encoder writes (see [deflate]). Tests make their input videos with write or fromBitmaps.
 */
package com.ixleza.watermark.stubs

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream

class VideoContainer(val tracks: List<Track>, val samples: List<Sample>) {

    /** One track's format; audio tracks use sampleRate/channels, video tracks the rest. */
    data class Track(
        val mime: String, val width: Int = 0, val height: Int = 0, val frameRate: Int = 0,
        val rotation: Int = 0, val sampleRate: Int = 0, val channels: Int = 0,
    )

    class Sample(val track: Int, val timeUs: Long, val flags: Int, val bytes: ByteArray)

    /** Index of the first video track, or -1. */
    val videoTrack get() = tracks.indexOfFirst { it.mime.startsWith("video/") }

    fun samplesOf(track: Int) = samples.filter { it.track == track }

    /** Last sample time plus one frame interval where the track has a frame rate. */
    fun durationUs(track: Int): Long {
        val last = samplesOf(track).maxOfOrNull { it.timeUs } ?: return 0L
        val fps = tracks[track].frameRate
        return last + if (fps > 0) 1_000_000L / fps else 0L
    }

    /** The track's MediaFormat as a device extractor reports it. */
    fun format(track: Int): MediaFormat {
        val t = tracks[track]
        val f = if (t.mime.startsWith("audio/")) MediaFormat.createAudioFormat(t.mime, t.sampleRate, t.channels)
        else MediaFormat.createVideoFormat(t.mime, t.width, t.height).apply {
            setInteger(MediaFormat.KEY_FRAME_RATE, t.frameRate)
            setInteger(MediaFormat.KEY_ROTATION, t.rotation)
        }
        f.setLong(MediaFormat.KEY_DURATION, durationUs(track))
        return f
    }

    /** Streams a container: the header at once, one record per [add], the terminator on [finish]. */
    class Writer(out: OutputStream, tracks: List<Track>) {
        private val d = DataOutputStream(out.buffered())

        init {
            d.write(FTYP)
            d.writeInt(tracks.size)
            for (t in tracks) {
                d.writeUTF(t.mime)
                intArrayOf(t.width, t.height, t.frameRate, t.rotation, t.sampleRate, t.channels).forEach(d::writeInt)
            }
        }

        fun add(s: Sample) {
            d.writeInt(s.track); d.writeLong(s.timeUs); d.writeInt(s.flags); d.writeInt(s.bytes.size); d.write(s.bytes)
        }

        fun finish() { d.writeInt(-1); d.flush() }
    }

    companion object {
        /** 24-byte `ftyp` box: major brand isom, compatible brands isom and stub (marks this container). */
        private val FTYP: ByteArray = ByteBuffer.allocate(24).putInt(24).put("ftypisom".toByteArray())
            .putInt(0).put("isomstub".toByteArray()).array()

        fun write(file: File, tracks: List<Track>, samples: List<Sample>) =
            file.outputStream().use { o -> Writer(o, tracks).apply { samples.forEach { add(it) } }.finish() }

        /** Writes a video of [frames] (all the same even size), one sync sample every 1/[fps] s. */
        fun fromBitmaps(file: File, frames: List<Bitmap>, fps: Int = 30, rotation: Int = 0, mime: String = "video/avc") =
            write(
                file, listOf(Track(mime, frames[0].width, frames[0].height, fps, rotation)),
                frames.mapIndexed { i, b -> Sample(0, i * 1_000_000L / fps, MediaExtractor.SAMPLE_FLAG_SYNC, deflate(toI420(b))) },
            )

        fun read(input: InputStream): VideoContainer {
            val d = DataInputStream(input.buffered())
            if (!ByteArray(FTYP.size).also(d::readFully).contentEquals(FTYP)) throw IOException("not a stand-in video container")
            val tracks = List(d.readInt()) { Track(d.readUTF(), d.readInt(), d.readInt(), d.readInt(), d.readInt(), d.readInt(), d.readInt()) }
            val samples = ArrayList<Sample>()
            while (true) {
                val track = d.readInt()
                if (track < 0) break
                samples += Sample(track, d.readLong(), d.readInt(), ByteArray(d.readInt()).also(d::readFully))
            }
            return VideoContainer(tracks, samples)
        }

        fun open(path: String) = File(path.removePrefix("file://")).inputStream().use(::read)

        fun open(ctx: Context, uri: Uri): VideoContainer =
            if (uri.scheme == null || uri.scheme == "file") open(uri.path!!)
            else (ctx.contentResolver.openInputStream(uri) ?: throw IOException("cannot open $uri")).use(::read)

        /** A video sample from a raw frame: the stand-in codec's lossless compression. */
        fun deflate(raw: ByteArray): ByteArray =
            ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { it.write(raw) } }.toByteArray()

        /** The raw frame of a video sample. */
        fun inflate(sample: ByteArray): ByteArray = InflaterInputStream(sample.inputStream()).use { it.readBytes() }

        /** ARGB → I420 with BT.601 limited range; chroma from the top-left pixel of each 2×2 block. */
        fun toI420(b: Bitmap): ByteArray {
            val w = b.width; val h = b.height; val n = w * h
            val px = IntArray(n).also { b.getPixels(it, 0, w, 0, 0, w, h) }
            val out = ByteArray(n * 3 / 2)
            for (y in 0 until h) for (x in 0 until w) {
                val c = px[y * w + x]; val r = c shr 16 and 255; val g = c shr 8 and 255; val bl = c and 255
                out[y * w + x] = (((66 * r + 129 * g + 25 * bl + 128) shr 8) + 16).toByte()
                if (x % 2 == 0 && y % 2 == 0) {
                    val k = n + y / 2 * (w / 2) + x / 2
                    out[k] = (((-38 * r - 74 * g + 112 * bl + 128) shr 8) + 128).toByte()
                    out[k + n / 4] = (((112 * r - 94 * g - 18 * bl + 128) shr 8) + 128).toByte()
                }
            }
            return out
        }

        /** A video sample ([deflate]d I420) → mutable ARGB_8888 bitmap (BT.601 limited range). */
        fun toBitmap(sample: ByteArray, w: Int, h: Int): Bitmap {
            val yuv = inflate(sample)
            val n = w * h
            val px = IntArray(n) { i ->
                val k = n + i / w / 2 * (w / 2) + i % w / 2
                val c = 298 * ((yuv[i].toInt() and 255) - 16)
                val d = (yuv[k].toInt() and 255) - 128; val e = (yuv[k + n / 4].toInt() and 255) - 128
                (255 shl 24) or (clamp(c + 409 * e) shl 16) or (clamp(c - 100 * d - 208 * e) shl 8) or clamp(c + 516 * d)
            }
            return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(px, 0, w, 0, 0, w, h) }
        }

        private fun clamp(v: Int) = ((v + 128) shr 8).coerceIn(0, 255)
    }
}
