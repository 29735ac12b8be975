package cam.camy.utils

import android.content.Context
import cam.camy.NativeBridge
import org.webrtc.Camera2SessionWithTorch
import org.webrtc.FrameProcessor

/**
 * Night vision for Camera1 frames (MyCameraSession.frameProcessor): while night mode is on (the
 * switch Camera2SessionWithTorch.nightModeEnabled, set by the vision mode), each NV21 frame is
 * brightened in place by NativeBridge.applyNightMode with a green tint, as the Camera2 session does.
 */
class NightMode private constructor() : FrameProcessor {
    override fun processFrame(yuvFrame: ByteArray, rotation: Int) {
        if (Camera2SessionWithTorch.nightModeEnabled) NativeBridge.applyNightMode(yuvFrame, yuvFrame, GREEN)
    }

    companion object {
        /** Chroma value of the tint: 128 would be grey. */
        private const val GREEN = 64
        private var instance: NightMode? = null

        @JvmStatic
        fun getInstance(ctx: Context): NightMode = instance ?: NightMode().also { instance = it }
    }
}
