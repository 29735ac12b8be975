// Stand-in for the UVC camera library's USB monitor (com.serenegiant; a USB camera is a device that can't be had here):
// reports the host UsbManager's attached devices and opens those it has permission for.
package com.serenegiant.usb

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

class USBMonitor(context: Context, private val listener: OnDeviceConnectListener) {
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

    /** Reports each attached device. */
    fun register() = deviceList.forEach(listener::onAttach)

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
