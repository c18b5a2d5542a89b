/*
 * Stand-in for the device's video codecs under Robolectric: lossless decoders and encoders for
 * video/avc and video/hevc, registered with Robolectric's ShadowMediaCodec and listed in
 * MediaCodecList. A video sample is one I420 frame compressed with Deflater: the encoder deflates
 * each frame (NV12 input is turned into I420 first), the decoder inflates it back. Tests call
 * install() before using the app's media code.
 */
package com.ixleza.watermark.stubs

import android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
import android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
import android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig
import org.robolectric.shadows.ShadowMediaCodecList

object MediaStandIns {
    /** Each codec buffer holds one I420 frame of up to 1920×1088 (either orientation), raw or deflated. */
    private const val FRAME_BYTES = 1920 * 1088 * 3 / 2

    /** Inflates the sample into its I420 frame; the output format reports planar I420. */
    private object Decoder : CodecConfig.Codec {
        override fun process(input: ByteBuffer, output: ByteBuffer) {
            if (input.hasRemaining()) output.put(VideoContainer.inflate(ByteArray(input.remaining()).also { input.get(it) }))
        }

        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, COLOR_FormatYUV420Planar)
        }
    }

    /**
     * Deflates each I420 frame, turning NV12 input into I420 first. Robolectric shares one codec
     * object among the instances of a type, so the last configure decides.
     */
    private class Encoder : CodecConfig.Codec {
        private var nv12 = false
        private var pixels = 0

        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            nv12 = format.getInteger(MediaFormat.KEY_COLOR_FORMAT, 0) == COLOR_FormatYUV420SemiPlanar
            pixels = format.getInteger(MediaFormat.KEY_WIDTH, 0) * format.getInteger(MediaFormat.KEY_HEIGHT, 0)
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            if (!input.hasRemaining()) return
            val src = ByteArray(input.remaining()).also { input.get(it) }
            val i420 = if (!nv12) src else src.copyOf(pixels * 3 / 2).also {
                for (p in 0..1) for (i in 0 until pixels / 4) it[pixels + p * pixels / 4 + i] = src[pixels + 2 * i + p]
            }
            output.put(VideoContainer.deflate(i420))
        }
    }

    fun install() {
        // MediaCodecList caches the list once read; reset drops it (and any earlier install).
        ShadowMediaCodecList.reset()
        for (mime in listOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC)) for (encoder in listOf(false, true)) {
            val name = "deflate.${mime.substringAfter('/')}.${if (encoder) "encoder" else "decoder"}"
            val config = CodecConfig(FRAME_BYTES, FRAME_BYTES, if (encoder) Encoder() else Decoder)
            // createDecoderByType/createEncoderByType look the config up by MIME type, createByCodecName by name.
            for (key in listOf(mime, name)) if (encoder) ShadowMediaCodec.addEncoder(key, config) else ShadowMediaCodec.addDecoder(key, config)
            val caps = CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
                .setIsEncoder(encoder)
                .setColorFormats(
                    if (encoder) intArrayOf(COLOR_FormatYUV420Planar, COLOR_FormatYUV420SemiPlanar)
                    else intArrayOf(COLOR_FormatYUV420Flexible, COLOR_FormatYUV420Planar)
                )
                .build()
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setIsSoftwareOnly(true)
                    .setCapabilities(caps).build()
            )
        }
    }
}
