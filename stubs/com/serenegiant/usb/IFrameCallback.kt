// Stand-in for the UVC camera library's frame callback (com.serenegiant; see USBMonitor).
package com.serenegiant.usb

import java.nio.ByteBuffer

fun interface IFrameCallback {
    fun onFrame(frame: ByteBuffer)
}
