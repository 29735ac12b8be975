// Replacement for the AppRTC demo's audio manager (a local copy that can't be had here): sets the AudioManager up for a call below Android 12.
package org.appspot.apprtc

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager

/**
 * start() puts the device in communication mode with audio focus and routes sound to the wired
 * headset if one is plugged in, else to the speakerphone; stop() gives back what it found.
 */
class AppRTCAudioManager(context: Context) {
    /** Told where the sound goes after start(). */
    fun interface AudioManagerEvents {
        fun onAudioDeviceChanged(speakerphone: Boolean)
    }

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var running = false
    private var savedMode = AudioManager.MODE_NORMAL
    private var savedSpeakerphone = false
    private var savedMicMute = false
    private val focusListener = AudioManager.OnAudioFocusChangeListener { }

    @Suppress("DEPRECATION")
    fun start(events: AudioManagerEvents?) {
        if (running) return
        running = true
        savedMode = audioManager.mode
        savedSpeakerphone = audioManager.isSpeakerphoneOn
        savedMicMute = audioManager.isMicrophoneMute
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isMicrophoneMute = false
        val wired = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
            it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
        }
        audioManager.isSpeakerphoneOn = !wired
        events?.onAudioDeviceChanged(!wired)
    }

    @Suppress("DEPRECATION")
    fun stop() {
        if (!running) return
        running = false
        audioManager.isSpeakerphoneOn = savedSpeakerphone
        audioManager.isMicrophoneMute = savedMicMute
        audioManager.mode = savedMode
        audioManager.abandonAudioFocus(focusListener)
    }
}
