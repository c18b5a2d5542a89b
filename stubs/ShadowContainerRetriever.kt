/*
 * Stand-in for the device's MediaMetadataRetriever under Robolectric: a custom shadow that reads
 * a VideoContainer from a path or Uri, answers duration/size/rotation/frame-count metadata and
 * returns the frame for a time (its sample inflated) as a bitmap, turned upright by the track's
 * rotation as a device does.
 */
package com.ixleza.watermark.stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.net.Uri
import kotlin.math.abs
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaMetadataRetriever::class)
class ShadowContainerRetriever {
    private var c: VideoContainer? = null

    /** The device reports an unreadable source as IllegalArgumentException. */
    private fun load(open: () -> VideoContainer) {
        c = try { open() } catch (e: Exception) { throw IllegalArgumentException("setDataSource failed", e) }
    }

    @Implementation fun setDataSource(path: String) = load { VideoContainer.open(path) }

    @Implementation fun setDataSource(context: Context, uri: Uri) = load { VideoContainer.open(context, uri) }

    @Implementation fun extractMetadata(key: Int): String? {
        val c = c ?: return null
        val v = c.videoTrack
        val t = c.tracks.getOrNull(v)
        return when (key) {
            MediaMetadataRetriever.METADATA_KEY_DURATION -> (c.tracks.indices.maxOfOrNull(c::durationUs) ?: 0L) / 1000
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> t?.width
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> t?.height
            MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION -> t?.rotation
            MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT -> t?.let { c.samplesOf(v).size }
            else -> null
        }?.toString()
    }

    /** The frame for [timeUs] by [option]: previous, next or closest sync frame, or closest frame. */
    @Implementation fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? {
        val c = c ?: return null
        val t = c.tracks.getOrNull(c.videoTrack) ?: return null
        val all = c.samplesOf(c.videoTrack).sortedBy { it.timeUs }
        val sync = all.filter { option == MediaMetadataRetriever.OPTION_CLOSEST || it.flags and MediaExtractor.SAMPLE_FLAG_SYNC != 0 }.ifEmpty { all }
        val s = when (option) {
            MediaMetadataRetriever.OPTION_PREVIOUS_SYNC -> sync.lastOrNull { it.timeUs <= timeUs } ?: sync.firstOrNull()
            MediaMetadataRetriever.OPTION_NEXT_SYNC -> sync.firstOrNull { it.timeUs >= timeUs } ?: sync.lastOrNull()
            else -> sync.minByOrNull { abs(it.timeUs - timeUs) }
        } ?: return null
        val b = VideoContainer.toBitmap(s.bytes, t.width, t.height)
        if (t.rotation % 360 == 0) return b
        return Bitmap.createBitmap(b, 0, 0, b.width, b.height, Matrix().apply { postRotate(t.rotation.toFloat()) }, false)
    }

    @Implementation fun release() { c = null }
}
