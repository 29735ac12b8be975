// Stand-in for the UVC camera library's camera (com.serenegiant; a USB camera is a device that can't be had here):
// frames a caller pushes in with pushFrame reach the frame callback of every camera that is previewing.
package com.serenegiant.usb

import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArraySet

class UVCCamera {
    private var ctrlBlock: USBMonitor.UsbControlBlock? = null
    private var callback: IFrameCallback? = null
    var previewWidth = 640
        private set
    var previewHeight = 480
        private set

    fun open(ctrlBlock: USBMonitor.UsbControlBlock) {
        this.ctrlBlock = ctrlBlock
    }

    fun setPreviewSize(width: Int, height: Int, frameFormat: Int) {
        previewWidth = width
        previewHeight = height
    }

    fun setFrameCallback(callback: IFrameCallback?, pixelFormat: Int) {
        this.callback = callback
    }

    fun startPreview() {
        check(ctrlBlock != null) { "camera not open" }
        previewing.add(this)
    }

    fun stopPreview() {
        previewing.remove(this)
    }

    fun destroy() {
        stopPreview()
        ctrlBlock = null
    }

    companion object {
        const val FRAME_FORMAT_MJPEG = 1
        const val PIXEL_FORMAT_NV21 = 5
        private val previewing = CopyOnWriteArraySet<UVCCamera>()

        /** The camera's part: one NV21 frame of the preview size to each previewing camera; false when none is. */
        @JvmStatic
        fun pushFrame(nv21: ByteArray): Boolean {
            previewing.forEach { cam -> cam.callback?.onFrame(ByteBuffer.wrap(nv21).asReadOnlyBuffer()) }
            return previewing.isNotEmpty()
        }
    }
}
