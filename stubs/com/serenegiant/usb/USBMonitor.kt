// Stand-in for the UVC camera library's USB monitor (com.serenegiant; a USB camera is a device that can't be had here):
// reports the host UsbManager's attached devices, and those attached or detached while registered,
// and opens those it has permission for.
package com.serenegiant.usb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

class USBMonitor(private val context: Context, private val listener: OnDeviceConnectListener) {
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    interface OnDeviceConnectListener {
        fun onAttach(device: UsbDevice)
        fun onDettach(device: UsbDevice)
        fun onConnect(device: UsbDevice, ctrlBlock: UsbControlBlock, createNew: Boolean)
        fun onDisconnect(device: UsbDevice, ctrlBlock: UsbControlBlock)
        fun onCancel(device: UsbDevice)
    }

    class UsbControlBlock internal constructor(val device: UsbDevice)

    val deviceList: List<UsbDevice> get() = usbManager.deviceList.values.toList()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
            if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) listener.onAttach(device) else listener.onDettach(device)
        }
    }

    /** Reports each attached device, then each one attached or detached later. */
    fun register() {
        val filter = IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED).apply { addAction(UsbManager.ACTION_USB_DEVICE_DETACHED) }
        context.registerReceiver(receiver, filter)
        deviceList.forEach(listener::onAttach)
    }

    /** Connects when the host grants the device, else cancels; true when it was refused. */
    fun requestPermission(device: UsbDevice): Boolean {
        if (!usbManager.hasPermission(device)) {
            listener.onCancel(device)
            return true
        }
        listener.onConnect(device, UsbControlBlock(device), true)
        return false
    }
}
