/*
 * Connects Dart to NoiseDetectorService over two channels. Calls on "noise_detector" set the
 * bounds and threshold, or start and pause detection. The listener on "noise_detector/stream"
 * becomes the sink that the recording thread posts levels to. Registration is only through
 * registerWith.
 */
package cam.camy.noise

import android.content.Context
import android.util.Log

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar

class NoiseDetectorPlugin(private val ctx: Context) : MethodCallHandler, EventChannel.StreamHandler {

  companion object {
    var channel: MethodChannel? = null
    var eventChannel: EventChannel? = null

    fun registerWith(registrar: Registrar) {
      val instance = NoiseDetectorPlugin(registrar.context())
      channel = MethodChannel(registrar.messenger(), "noise_detector")
      channel!!.setMethodCallHandler(instance)
      eventChannel = EventChannel(registrar.messenger(), "noise_detector/stream")
      eventChannel!!.setStreamHandler(instance)
    }
  }

  override fun onMethodCall(mc: MethodCall, res: Result) {
    Log.wtf("WTF", mc.method)
    when (mc.method) {
      "bounds" -> {
        // Numbers may arrive as int or double. Bounds are truncated, so 40.7 becomes 40. A missing
        // key throws at !! after any earlier setter has already applied.
        NoiseDetectorService.setLowerBound(mc.argument<Number>("lb")!!.toInt())
        NoiseDetectorService.setUpperBound(mc.argument<Number>("ub")!!.toInt())
        NoiseDetectorService.setThreshold(mc.argument<Number>("t")!!.toDouble())
        res.success(null)
      }
      "start" -> {
        NoiseDetectorService.start(ctx)
        res.success(null)
      }
      "stop" -> {
        // "stop" only pauses: the recording thread ends, but the service stays in the foreground.
        NoiseDetectorService.pause(ctx)
        res.success(null)
      }
      else -> res.notImplemented()
    }
  }

  override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
    NoiseDetectorService.eventSink = sink
  }

  /**
   * Once the sink is cleared, the recording thread drops every chunk until a listener attaches
   * again.
   */
  override fun onCancel(arguments: Any?) {
    NoiseDetectorService.eventSink = null
  }
}
