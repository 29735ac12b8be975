/*
 * Delivers notification-click reports to Dart over an event channel and buffers them until a
 * listener attaches. reportClick goes through the companion's instance, which is set by the most
 * recently constructed plugin. It either sends the id/camera map straight to that instance's sink
 * or appends it to a shared queue. onListen drains the queue in order and then keeps the sink
 * until onCancel clears it.
 */
package cam.camy

import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler

class NotificationClickPlugin : StreamHandler, FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        EventChannel(binding.binaryMessenger, "notification_click_plugin").setStreamHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onListen(arguments: Any?, events: EventSink?) {
        if (events == null) return
        eventSink = events
        Log.wtf("NCP", "es is assigned")
        // Flushing before clearing means queued clicks arrive in their original order, ahead of
        // any later live click.
        for (v in queue) events.success(v)
        queue.clear()
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    companion object {
        var instance: NotificationClickPlugin? = null
            private set

        fun reportClick(id: String, camera: String) {
            val sink = instance?.eventSink
            if (sink != null) sink.success(
                mapOf(
                    "id" to id,
                    "camera" to camera
                )
            ) else queue.add(
                mapOf(
                    "id" to id,
                    "camera" to camera
                )
            )
        }

        // Clicks reported before a listener is attached, delivered on onListen
        private val queue = ArrayList<Map<String, String>>()
    }

    init {
        instance = this
    }

    private var eventSink: EventSink? = null
}
