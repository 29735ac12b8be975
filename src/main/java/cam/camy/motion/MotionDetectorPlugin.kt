/*
 * Routes each method arriving on the Dart channel "motion_detector" to native work: keep-alive
 * service control, video thumbnails and metadata, USB camera enumeration, a motion debugger, or
 * the motion detector service. The plugin can be registered through registerWith or attached
 * through onAttachedToEngine. Both set the shared channel and point it at an instance. The context
 * comes from the constructor or the engine binding. Once detach clears it, every call gets an
 * error reply.
 */
package cam.camy.motion

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.os.Build
import android.provider.MediaStore
import android.util.Log

import cam.camy.KeepAliveService
import cam.camy.usb.UsbCameraEnumerator

import com.valsaza.webrtc.FlutterWebRTCPlugin

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar

import java.io.File
import java.io.FileOutputStream

class MotionDetectorPlugin(private var ctx: Context?): MethodCallHandler, FlutterPlugin {

  companion object {
    /**
     * One channel is shared by every instance, and the latest registration or attach replaces it.
     */
    @SuppressLint("StaticFieldLeak")
    private lateinit var channel: MethodChannel

    fun registerWith(registrar: Registrar) {
      val instance = MotionDetectorPlugin(registrar.context())
      channel = MethodChannel(registrar.messenger(), "motion_detector")
      channel.setMethodCallHandler(instance)
    }
  }

  private var mdd: MotionDebugger? = null

  override fun onMethodCall(mc: MethodCall, res: Result) {
    Log.wtf("WTF", mc.method)
    // The property is copied into a local so that the null check smart-casts, because detach can
    // clear the property.
    val ctx = ctx
    if (ctx == null)
      return res.error("ctx is null", null, null)
    when (mc.method) {
      "set_force_keep_alive" -> {
        val intent = Intent(ctx, KeepAliveService::class.java)
        // The argument must be a Boolean or the cast throws. True starts KeepAliveService, using
        // the foreground start call on Android O and later, and false stops it.
        if (mc.arguments as Boolean) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(intent)
          } else ctx.startService(intent)
        } else {
          ctx.stopService(intent)
        }
        KeepAliveService.setForceKeepAlive(mc.arguments as Boolean)
        res.success(null)
      }
      "metadata" -> {
        val f = File(mc.arguments<String>()!!)
        // Thumbnails are cached by video file name plus .jpg, so clip.mp4 gives clip.mp4.jpg. An
        // existing file is reused without being regenerated.
        val fThumb = File(ctx.cacheDir, f.name + ".jpg")
        if (!fThumb.exists()) {
          fThumb.createNewFile()
          // No thumbnail could be made: drop the empty file and answer an error
          val bitmap = ThumbnailUtils.createVideoThumbnail(f.absolutePath, MediaStore.Images.Thumbnails.MINI_KIND)
            ?: return res.error("no thumbnail", f.path, null).also { fThumb.delete() }
          // The bitmap is written as JPEG at quality 100, and use closes the stream even if
          // compression throws.
          FileOutputStream(fThumb).use {
            bitmap.compress(
              Bitmap.CompressFormat.JPEG,
              100,
              it
            )
          }
        }
        // Width, height and duration must all be present or the !! throws, and release runs in
        // finally either way. Duration is truncated, so 12345 ms is sent as 12.
        val mdr = MediaMetadataRetriever()
        try {
          mdr.setDataSource(f.absolutePath)
          // Duration is reported in milliseconds and sent in seconds
          res.success(mapOf(
            "thumb" to fThumb.absolutePath,
            "w" to mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)!!.toInt(),
            "h" to mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)!!.toInt(),
            "d" to mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong().div(1000).toInt()
          ))
        } finally {
          mdr.release()
        }
      }
      "enableUsbCamera" -> {
        // This branch never replies itself. An existing enumerator is handed the pending result,
        // or else a new one is built with the context and the result.
        UsbCameraEnumerator.getInstance()?.setPermissionResult(res) ?: UsbCameraEnumerator(ctx, res)
      }
      "debug" -> {
        mdd = MotionDebugger()
        mdd?.start()
        res.success(null)
      }
      "stop_debug" -> {
        mdd?.stop()
        mdd = null
        res.success(null)
      }
      "start" -> {
        MotionDetectorService.start(ctx)
        res.success(null)
      }
      "stop" -> {
        MotionDetectorService.stop(ctx)
        res.success(null)
      }
      "set_usb_camera_enabled" -> {
        val enable = mc.arguments as Boolean
        Log.wtf("set_usb_camera_enabled", enable.toString())
        UsbCameraEnumerator.setUsbEnabled(enable)
        if (enable)
          // Enabling keeps any enumerator WebRTC already has, or else reuses the existing USB
          // enumerator, or else builds one. Disabling clears it.
          FlutterWebRTCPlugin.customEnumerator = FlutterWebRTCPlugin.customEnumerator ?: UsbCameraEnumerator.getInstance() ?: UsbCameraEnumerator(ctx)
        else
          FlutterWebRTCPlugin.customEnumerator = null
        res.success(null)
      }
      else -> res.notImplemented()
    }
  }

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(binding.binaryMessenger, "motion_detector")
    channel.setMethodCallHandler(this)
    ctx = binding.applicationContext
  }

  /**
   * Only the context is cleared, so later calls still reach this handler and get the error reply.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    ctx = null
  }
}
