/*
 * Bridges Android picture-in-picture to Dart. A method channel answers state and availability
 * queries and enters PiP or updates its aspect ratio. Two event channels share one stream handler,
 * and the listen argument "screen" tells them apart. onStateChanged takes the PiP state from its
 * caller, pushes it to PiP listeners and, while in PiP, registers this object for screen on/off
 * broadcasts. onReceive then pushes changes in the screen state to screen listeners. The companion
 * holds isAvailable, isScreenOn and instance, which are shared across instances.
 */
package cam.camy

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.util.Log
import android.util.Rational
import android.view.Display
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.ArrayList

class  PipPlugin (private var act: Activity?) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler,
    FlutterPlugin, ActivityAware, BroadcastReceiver() {
    val sinks = ArrayList<EventChannel.EventSink>()
    val screenSinks = ArrayList<EventChannel.EventSink>()

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // A local copy allows a smart cast, because the field is a var that lifecycle callbacks
        // reassign.
        val act = act
        if (act == null) {
            result.error("act is null", null, null)
            return
        }
        when (call.method) {
            "is_enabled" -> result.success(act.isInPictureInPictureMode)
            "is_available" -> result.success(isAvailable)
            "show" -> {
                // argument returns null when a key is missing; num 16 and den 9 give a 16:9
                // window. The platform rejects extreme ratios with IllegalArgumentException, which
                // is not caught here.
                val num = call.argument<Int>("num")
                val den = call.argument<Int>("den")
                if (num != null && den != null) {
                        val rat = Rational(num, den)
                        val enabled: Boolean
                        // Entering reports whether PiP actually started. When the activity is
                        // already in PiP, only the aspect ratio is updated and the reply is true.
                        if (!act.isInPictureInPictureMode) {
                            enabled = act.enterPictureInPictureMode(
                                PictureInPictureParams.Builder()
                                    .setAspectRatio(rat)
                                    .build()
                            )
                        } else {
                            act.setPictureInPictureParams(
                                PictureInPictureParams.Builder()
                                    .setAspectRatio(rat)
                                    .build()
                            )
                            enabled = true
                        }
                        result.success(enabled)
                } else result.error("bad_args", "num and den are required", null)
            }
            else -> result.notImplemented()
        }
    }

    override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
        if (sink == null) return
        // Any argument other than the string "screen" selects the PiP list, whichever channel it
        // came from. Each new listener gets the current value at once, with false for PiP when no
        // activity is attached.
        if (arguments != "screen") {
            sinks.add(sink)
            sink.success(act?.isInPictureInPictureMode ?: false)
        } else {
            screenSinks.add(sink)
            sink.success(isScreenOn)
        }
    }

    fun onStateChanged(isInPiP: Boolean) {
        Log.wtf("PIP", "SINKS COUNT ${sinks.size}")
        for (sink in sinks) {
            sink.success(isInPiP)
        }
        // Resetting to "on" means the first broadcast showing every display off is seen as a
        // change and pushed.
        PipPlugin.isScreenOn = true
        // Leaving PiP unregisters the receiver. The IllegalArgumentException thrown when it was
        // never registered, such as on an exit with no prior entry, is swallowed.
        if (!isInPiP)
            try {
                act?.unregisterReceiver(this)
            } catch (e: Exception) {}
        else {
            // Screen on/off broadcasts reach only receivers registered at runtime, so this
            // registration is what makes onReceive fire.
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_SCREEN_OFF)
            filter.addAction(Intent.ACTION_SCREEN_ON)
            act?.registerReceiver(this, filter)
        }
    }
    override fun onReceive(context: Context?, intent: Intent?) {
        val displayManager = act?.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // The screen counts as on if any display is ON or VR; a dozing or off display counts as
        // off.
        val isScreenOn = displayManager.displays.any {
            it.state == Display.STATE_ON || it.state == Display.STATE_VR
        }
        // Pushes only on a change, so repeated broadcasts of the same state send nothing.
        if (isScreenOn != PipPlugin.isScreenOn) {
            PipPlugin.isScreenOn = isScreenOn
            screenSinks.forEach {
                it.success(isScreenOn)
            }
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val ctx = binding.applicationContext
        // Checked once per engine attach; is_available replies with this stored value.
        isAvailable = ctx.packageManager.hasSystemFeature(
            PackageManager.FEATURE_PICTURE_IN_PICTURE
        )
        MethodChannel(binding.binaryMessenger, "pip_plugin").setMethodCallHandler(this)
        EventChannel(binding.binaryMessenger, "pip_channel").setStreamHandler(this)
        EventChannel(binding.binaryMessenger, "screen_channel").setStreamHandler(this)
        // The latest engine to attach replaces instance, and detaching from an engine clears it.
        PipPlugin.instance = this
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        PipPlugin.instance = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        act = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {}

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {}

    override fun onDetachedFromActivity() {
        act = null
    }

    /**
     * The cancel argument picks the stream as in onListen; each channel has one listener at a time.
     */
    override fun onCancel(arguments: Any?) {
        if (arguments != "screen") sinks.clear() else screenSinks.clear()
    }

    companion object {
        var isAvailable = false
        var isScreenOn = true
        var instance: PipPlugin? = null
    }

}
