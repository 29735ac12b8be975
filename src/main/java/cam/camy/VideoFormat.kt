package cam.camy

import org.webrtc.VideoSource

/**
 * Frames of the source are scaled down to the Quality whose short side is h (HD for an unknown h), 30 fps.
 */
fun VideoSource.adaptOutputFormat(h: Int) {
    val quality = Quality.fromInt(h) ?: Quality.HD
    adaptOutputFormat(quality.bigSide, quality.smallSide, 30)
}

@JvmName("adaptOutputFormatOf")
fun adaptOutputFormat(videoSource: VideoSource, h: Int) = videoSource.adaptOutputFormat(h)
