// Stand-in for the UVC camera library's helpers (com.serenegiant; the USB camera is a device that can't be had here): runs a task on the main thread.
package com.serenegiant.utils

import android.os.Handler
import android.os.Looper

object UIThreadHelper {
    private val handler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun runOnUiThread(task: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else handler.post(task)
    }
}
