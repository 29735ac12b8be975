package cam.camy

import cam.camy.noise.NoiseDetectorService

/**
 * Who holds the microphone: the noise detector, or WebRTC while viewers watch.
 */
object MicrophoneProvider {
    /** The noise detector, when running, pauses so that WebRTC can record. */
    fun switchToWebRtc() {
        if (NoiseDetectorService.isActive()) NoiseDetectorService.pause(App.app)
    }
}
