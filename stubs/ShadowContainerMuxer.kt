/*
 * Stand-in for the device's MediaMuxer under Robolectric: a custom shadow that writes a
 * VideoContainer to the given path: the track formats at start, each sample as it comes, the
 * terminator at stop. Every sample is stored as a sync sample, since each deflated frame stands
 * alone.
 */
package com.ixleza.watermark.stubs

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.FileOutputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaMuxer::class)
class ShadowContainerMuxer {
    private lateinit var out: FileOutputStream
    private val tracks = ArrayList<VideoContainer.Track>()
    private var writer: VideoContainer.Writer? = null

    @Implementation fun __constructor__(path: String, format: Int) { out = FileOutputStream(path) }

    @Implementation fun addTrack(f: MediaFormat): Int {
        fun num(key: String) = f.getNumber(key, 0).toInt()
        tracks += VideoContainer.Track(
            f.getString(MediaFormat.KEY_MIME)!!, num(MediaFormat.KEY_WIDTH), num(MediaFormat.KEY_HEIGHT),
            num(MediaFormat.KEY_FRAME_RATE), sampleRate = num(MediaFormat.KEY_SAMPLE_RATE), channels = num(MediaFormat.KEY_CHANNEL_COUNT),
        )
        return tracks.size - 1
    }

    @Implementation fun start() { writer = VideoContainer.Writer(out, tracks) }

    @Implementation fun writeSampleData(track: Int, buf: ByteBuffer, info: MediaCodec.BufferInfo) {
        val bytes = ByteArray(info.size)
        buf.duplicate().apply { clear(); position(info.offset) }.get(bytes)
        writer!!.add(VideoContainer.Sample(track, info.presentationTimeUs, MediaExtractor.SAMPLE_FLAG_SYNC, bytes))
    }

    @Implementation fun stop() {
        writer?.finish()
        writer = null
        out.close()
    }

    @Implementation fun release() = stop()
}
