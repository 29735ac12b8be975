/*
 * Bridges Flutter and the native start screens: a method channel starts or hides the flow, and an
 * event channel tells Dart when it is done. registerWith must run first, since it builds the
 * single shared instance that StartScreensActivity reads for startResult and eventSink.
 */
package cam.camy

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class StartScreensPlugin(private val activity: Activity) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
  var startResult: MethodChannel.Result? = null

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when(call.method) {
        "start" -> start(result)
        "hide" -> hide(result)
        else -> result.notImplemented()
    }
  }

  private fun start(result: MethodChannel.Result) {
    // Stays pending until the activity answers it from next; a second start overwrites an
    // unanswered one.
    startResult = result
    activity.startActivity(Intent(activity, StartScreensActivity::class.java))
  }

  fun hide(result: MethodChannel.Result?) {
    // Sends "done" before closing, even when no activity is open.
    eventSink?.success("done")
    StartScreensActivity.close()
    result?.success(null)
  }

  /**
   * Null whenever no Dart listener is attached, so every send uses a safe call.
   */
  var eventSink: EventChannel.EventSink? = null
    private set

  override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink?) {
    this.eventSink = eventSink
  }

  override fun onCancel(arguments: Any?) {
    eventSink = null
  }

  companion object {
    lateinit var instance: StartScreensPlugin
    var isInitialized = false
      private set

    fun registerWith(registrar: PluginRegistry.Registrar) {
      val activity = registrar.activity()
      instance = StartScreensPlugin(activity)
      isInitialized = true
      MethodChannel(registrar.messenger(), "start_screens_plugin").setMethodCallHandler(instance)
      EventChannel(registrar.messenger(), "sabaka").setStreamHandler(instance)
    }
  }
}
