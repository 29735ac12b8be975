package com.os.operando.advertisingid

import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import kotlin.concurrent.thread

class AdvertisingIdPlugin(private val registrar: PluginRegistry.Registrar) : MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "getAdvertisingId") {
            // The advertising id lookup blocks, so it runs off the main thread
            thread {
                try {
                    // Blocking call, so it runs on the new thread.
                    val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.registrar.context())
                    val advertisingId = adInfo.id
                    // MethodChannel results are answered on the main thread, so both outcomes post
                    // back to the main looper (there may be no activity).
                    Handler(Looper.getMainLooper()).post { result.success(advertisingId) }
                }
                catch (e: Exception) {
                    // The error code is the exception's class name; its localized message is the
                    // error message.
                    Handler(Looper.getMainLooper()).post { result.error(e.javaClass.canonicalName, e.localizedMessage, null) }
                }

            }
        } else {
            result.notImplemented()
        }
    }

    companion object {
        @JvmStatic
        fun registerWith(registrar: PluginRegistry.Registrar) {
            val channel = MethodChannel(registrar.messenger(), "advertising_id")
            channel.setMethodCallHandler(AdvertisingIdPlugin(registrar))
        }
    }
}
