/*
 * Stand-in for the device's MediaExtractor under Robolectric: a custom shadow that reads a
 * VideoContainer from a path or Uri and serves its track formats and, over the selected tracks,
 * its samples in storage order.
 */
package com.ixleza.watermark.stubs

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaExtractor::class)
class ShadowContainerExtractor {
    private var c = VideoContainer(emptyList(), emptyList())
    private val selected = HashSet<Int>()
    /** Index of the current sample in c.samples: a selected track's sample, or the end. */
    private var pos = 0
    private val cur get() = c.samples.getOrNull(pos)

    @Implementation fun setDataSource(path: String) { c = VideoContainer.open(path) }

    @Implementation fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) { c = VideoContainer.open(context, uri) }

    @Implementation fun getTrackCount() = c.tracks.size

    @Implementation fun getTrackFormat(index: Int): MediaFormat = c.format(index)

    @Implementation fun selectTrack(index: Int) { selected += index; pos = next(0) }

    /** Like the device: the sample lands at [offset], and position/limit frame it. */
    @Implementation fun readSampleData(buf: ByteBuffer, offset: Int): Int {
        val s = cur ?: return -1
        buf.clear()
        buf.position(offset)
        buf.put(s.bytes)
        buf.limit(offset + s.bytes.size)
        buf.position(offset)
        return s.bytes.size
    }

    @Implementation fun getSampleTime() = cur?.timeUs ?: -1L

    @Implementation fun getSampleFlags() = cur?.flags ?: -1

    @Implementation fun getSampleTrackIndex() = cur?.track ?: -1

    @Implementation fun advance(): Boolean {
        if (pos < c.samples.size) pos = next(pos + 1)
        return pos < c.samples.size
    }

    @Implementation fun release() { c = VideoContainer(emptyList(), emptyList()); selected.clear(); pos = 0 }

    private fun next(from: Int) = (from until c.samples.size).firstOrNull { c.samples[it].track in selected } ?: c.samples.size
}
