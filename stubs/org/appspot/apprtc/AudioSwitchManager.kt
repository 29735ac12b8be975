// Replacement for the audio-switch call router (a library copy that can't be had here): sets the AudioManager up for a call from Android 12.
package org.appspot.apprtc

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager

/**
 * start() puts the device in communication mode and picks the call's device: a Bluetooth or wired
 * headset if one is there, else the built-in speaker; stop() clears it and restores the mode.
 */
class AudioSwitchManager(context: Context) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var running = false
    private var savedMode = AudioManager.MODE_NORMAL
    private val preferred = listOf(
        AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
    )

    fun start() {
        if (running) return
        running = true
        savedMode = audioManager.mode
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        val devices = audioManager.availableCommunicationDevices
        preferred.firstNotNullOfOrNull { type -> devices.firstOrNull { it.type == type } }
            ?.let { audioManager.setCommunicationDevice(it) }
    }

    fun stop() {
        if (!running) return
        running = false
        audioManager.clearCommunicationDevice()
        audioManager.mode = savedMode
    }
}
