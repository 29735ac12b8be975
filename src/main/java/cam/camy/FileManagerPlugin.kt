/*
 * Bridges a Flutter method channel named file_manager_plugin to Android services: display cutout
 * height, video playback intents, a one-time dual-camera probe, launching the camera-mode screen,
 * and video thumbnail and metadata extraction. Calls arrive in onMethodCall, which dispatches on
 * the method name and answers through the given Result. The engine and activity lifecycle
 * callbacks set and clear the shared channel, context and activity fields. A get_notch_size call
 * that arrives before the window insets are known is parked in notchResult, and the insets
 * listener installed in onAttachedToActivity answers it later.
 */
package cam.camy

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.DisplayCutout
import android.view.ViewGroup
import android.view.WindowInsets

import cam.camy.utils.isPackageInstalled

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FileManagerPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    /**
     * Kept so onDetachedFromEngine can unregister the handler.
     */
    private var channel: MethodChannel? = null
    /**
     * A pending get_notch_size reply. It is set only while the answer is not yet known, and
     * cleared once the insets listener sends it or the engine detaches.
     */
    private var notchResult: MethodChannel.Result? = null
    /**
     * Set while attached to an activity; get_notch_size reads the window insets from it.
     */
    private var activity: Activity? = null
    /**
     * Application context from the engine binding; play_url dereferences it with !!, so that call
     * throws if it is null.
     */
    private var context: Context? = null
    /**
     * Opened on first use; the dual-camera probe result is cached here under the key
     * canCreateSecond.
     */
    val flutterSp: SharedPreferences by lazy {
        App.app.getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_PRIVATE
        )
    }


    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Registers this object as the handler; onMethodCall receives nothing before this runs.
        channel = MethodChannel(binding.binaryMessenger, "file_manager_plugin").also { it.setMethodCallHandler(this) }
        context = binding.applicationContext
    }

    /**
     * Clears every field so nothing outlives the engine; a still-parked notch reply is dropped
     * without an answer.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        activity = null
        context = null
        notchResult = null
    }

    /**
     * Reads canCreateSecond from the stored string when one is present; otherwise it probes the
     * hardware once and stores the outcome as "true" or "false". The probe runs in a coroutine, so
     * this method returns before the probe finishes.
     */
    fun checkDoubleCamera() {
        val string = flutterSp.getString("canCreateSecond", null)
        if (string == null) {
            // It means that we have not a value of param "canCreateSecond"
            CoroutineScope(Dispatchers.Main).launch { // Launching a coroutine in the main thread
                val canCreate = initializeDualCameras()
                Log.d("CameraCheck", "from func $canCreate")
                canCreateSecond = canCreate
                flutterSp.edit {
                    putString("canCreateSecond", canCreateSecond.toString())
                }
            }
        } else {
            // toBoolean is true only for "true", ignoring case, so any other stored string reads
            // as false. useCam2 is loaded from preferences only on this cached path.
            canCreateSecond = string.toBoolean()
            useCam2 = flutterSp.getBoolean("useCam2", false)
            Log.d("CameraCheck", "from SP $canCreateSecond")
        }
    }

    /**
     * Opens the first back-facing and the first front-facing camera in the id list together, and
     * returns true only if both open. Each open reports through a CompletableDeferred that
     * completes on onOpened and completes exceptionally on disconnect or error, so await rethrows
     * the failure into the catch. Opened devices are closed on both the success path and the
     * failure path.
     */
    suspend fun initializeDualCameras(): Boolean {
        val cameraManager = App.app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val cameraIds = cameraManager.cameraIdList

        // Find back and front camera IDs
        val backCameraId = cameraIds.firstOrNull {
            cameraManager.getCameraCharacteristics(it)
                .get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
        }
        val frontCameraId = cameraIds.firstOrNull {
            cameraManager.getCameraCharacteristics(it)
                .get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
        }

        // A device with only one facing, for example a single back camera, fails here without
        // opening anything.
        if (backCameraId == null || frontCameraId == null) {
            Log.e("CameraCheck", "Failed to find both cameras")
            return false
        }

        var backCameraDevice: CameraDevice? = null
        var frontCameraDevice: CameraDevice? = null

        // Opening both cameras concurrently
        val backCameraDeferred = CompletableDeferred<Unit>()
        val frontCameraDeferred = CompletableDeferred<Unit>()

        // openCamera itself can throw, for example a CameraAccessException or a SecurityException
        // when camera permission is missing, and that lands in the same catch.
        try {
            // Open back camera
            cameraManager.openCamera(backCameraId, object : CameraDevice.StateCallback() {
                // Keeping the device lets both the success path and the catch close it.
                override fun onOpened(camera: CameraDevice) {
                    backCameraDevice = camera
                    Log.d("CameraCheck", "Back camera opened")
                    backCameraDeferred.complete(Unit) // Mark as complete
                }

                override fun onDisconnected(camera: CameraDevice) {
                    Log.w("CameraCheck", "Back camera disconnected")
                    backCameraDeferred.completeExceptionally(
                        CameraAccessException(
                            CameraAccessException.CAMERA_DISCONNECTED,
                            "Back camera disconnected"
                        )
                    )
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    Log.e("CameraCheck", "Error opening back camera: $error")
                    backCameraDeferred.completeExceptionally(
                        CameraAccessException(
                            error,
                            "Error opening back camera"
                        )
                    )
                }
            }, Handler(Looper.getMainLooper()))

            // Open front camera
            cameraManager.openCamera(frontCameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    frontCameraDevice = camera
                    Log.d("CameraCheck", "Front camera opened")
                    // Cancelled when the check already failed: nothing else closes it then
                    if (!frontCameraDeferred.complete(Unit)) camera.close() // Mark as complete
                }

                override fun onDisconnected(camera: CameraDevice) {
                    Log.w("CameraCheck", "Front camera disconnected")
                    frontCameraDeferred.completeExceptionally(
                        CameraAccessException(
                            CameraAccessException.CAMERA_DISCONNECTED,
                            "Front camera disconnected"
                        )
                    )
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    Log.e("CameraCheck", "Error opening front camera: $error")
                    frontCameraDeferred.completeExceptionally(
                        CameraAccessException(
                            error,
                            "Error opening front camera"
                        )
                    )
                }
            }, Handler(Looper.getMainLooper()))

            // Wait for both cameras to be opened
            backCameraDeferred.await()
            // The back camera is awaited first; if it fails, the front camera is never awaited,
            // and the catch handles its still-pending request.
            frontCameraDeferred.await()

            // Both cameras must be open
            Log.d("CameraCheck", "Both cameras opened successfully")

            // Close cameras after check
            backCameraDevice?.close()
            Log.w("CameraCheck", "Back camera closed")
            frontCameraDevice?.close()
            Log.w("CameraCheck", "Front camera closed")
        } catch (e: Exception) {
            Log.e("CameraCheck", "Error occurred while opening cameras: ${e.message}")
            // After a back-camera failure, the front open request may still be outstanding; the
            // front onOpened callback checks this cancelled deferred.
            frontCameraDeferred.cancel()
            // Closes whichever devices opened before the failure; a device that never opened is
            // still null and is skipped.
            backCameraDevice?.close()
            frontCameraDevice?.close()
            return false
        }

        return true
    }

    @SuppressLint("NewApi")
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Replies with the height in pixels of the first cutout rect. It replies 0 below Android
        // P, and also when the window has insets but no cutout.
        if (call.method == "get_notch_size") {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val activity = activity
                if (activity == null) {
                    // No activity yet, so the reply waits in notchResult for the insets listener.
                    notchResult = result
                    return
                }
                val view = activity.window.decorView
                val windowInsets: WindowInsets? = view.rootWindowInsets
                val displayCutout: DisplayCutout? = windowInsets?.displayCutout

                if (displayCutout != null && displayCutout.boundingRects.size > 0) {
                    // Rect height is bottom minus top, so a rect spanning y 0 to 80 gives 80.
                    result.success(displayCutout.boundingRects[0].height())
                    return
                } else if (windowInsets == null){
                    // wait for insets
                    notchResult = result
                    // rootWindowInsets is null until the view is attached, so the reply is parked
                    // instead of answered.
                    Log.wtf("WTF", "Cutout null")
                } else {
                    Log.wtf("WTF", "Cutout empty")
                    result.success(0)
                }
            } else {
                result.success(0)
            }
            return
        }

        // Always answers 0.
        if (call.method == "gas") {
            result.success(0)
            return
        }

        // Opens the URL argument in an external viewer. If either of two player packages is
        // installed, the first one found is targeted with an HLS playlist type. Otherwise the type
        // video/mp4 leaves the choice of app to the system.
        if (call.method == "play_url") {
            val context = context!!

            val uri = Uri.parse(call.arguments as String)
            val playIntent = Intent(Intent.ACTION_VIEW)
            var playerPackage: String? = null
            if (isPackageInstalled(context.packageManager, "com.mxtech.videoplayer.ad")) {
                playerPackage = "com.mxtech.videoplayer.ad"
            } else if (isPackageInstalled(context.packageManager, "com.mxtech.videoplayer.pro")) {
                playerPackage = "com.mxtech.videoplayer.pro"
            }
            if (playerPackage != null) {
                playIntent.setDataAndType(uri, "application/x-mpegURL")
                playIntent.setPackage(playerPackage)
            } else {
                playIntent.setDataAndType(uri, "video/mp4")
            }
            // Required because the start comes from the application context, not from an activity.
            playIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // If no app handles the intent, startActivity throws before success is sent.
            context.startActivity(playIntent)
            result.success(null)
            return
        }
        if (call.method == "checkDoubleCamera") {
            // Replies success right away, before the probe started inside may have finished.
            checkDoubleCamera()
            result.success(null)
            return
        }
        if (call.method == "launchCameraMode") {
            // Uses the top activity from ActivitiesListener, not the plugin's activity field.
            val activity = ActivitiesListener.topActivity?.get()
            if (activity == null) {
                result.error("current_activity_not_found", null, null)
                return
            }
            activity.startActivity(Intent(activity, CameraModeActivity::class.java))
            // Finishing after the start leaves the camera-mode screen in place of the current one.
            activity.finish()
            result.success(null)
            return
        }
        // The argument is a video path. The reply holds the thumbnail path, width, height and
        // duration in whole seconds.
        if (call.method == "metadata") {
            val videoFile = File(call.arguments<String>())
            // The thumbnail is cached in the cache directory under the video file name plus .jpg;
            // if that file already exists, it is reused without being regenerated.
            val imgFile = File(context?.cacheDir, videoFile.name + ".jpg")
            if (!imgFile.exists()) {
                // The file is created before decoding; if no frame can be extracted, it is deleted
                // so that a later call tries again.
                imgFile.createNewFile()
                val img = ThumbnailUtils.createVideoThumbnail(videoFile.absolutePath, MediaStore.Images.Thumbnails.MINI_KIND)
                    ?: return result.error("no_thumbnail", videoFile.absolutePath, null).also { imgFile.delete() }
                FileOutputStream(imgFile).use {
                    // Written as a JPEG at quality 100.
                    img.compress(Bitmap.CompressFormat.JPEG, 100, it)
                }
            }
            val retriever = MediaMetadataRetriever()
            val height: Int
            val width: Int
            val timeInMillisec: Long
            // A missing key makes !! throw, and a non-numeric value makes parseInt throw; in
            // either case, finally still releases the retriever.
            try {
                retriever.setDataSource(videoFile.absolutePath)
                height = Integer.parseInt(
                    retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)!!)
                width = Integer.parseInt(
                    retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)!!)
                timeInMillisec = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
            } finally {
                retriever.release()
            }

            // Integer division truncates, so 65432 ms gives 65.
            val duration = (timeInMillisec / 1000).toInt()

            result.success(mapOf(
                Pair("thumb", imgFile.absolutePath),
                Pair("w", width),
                Pair("h", height),
                Pair("d", duration),
            ))
            return
        }
        // Reached for any method name not matched above.
        result.notImplemented()
    }

    /**
     * Below Android P, only the activity is stored.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activity = binding.activity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val activity = binding.activity
            // The listener is set on the first child of the content view; if either is missing, no
            // listener is installed, and a parked reply stays parked.
            val content = activity.findViewById<ViewGroup?>(android.R.id.content)
            // The listener answers any parked get_notch_size reply once the cutout is known. It
            // sends the first rect's height, or 0 if there is no cutout or no rects, then clears it
            // so the reply is sent only once. While the insets are still unknown, it stays parked.
            content?.getChildAt(0)?.setOnApplyWindowInsetsListener { _, insets ->
                val view = activity.window.decorView
                val windowInsets: WindowInsets? = view.rootWindowInsets
                val displayCutout: DisplayCutout? = windowInsets?.displayCutout
                if (windowInsets != null) {
                    if (displayCutout != null && displayCutout.boundingRects.size > 0) {
                        notchResult?.success(displayCutout.boundingRects[0].height())
                    } else {
                        Log.wtf("WTF", "Cutout empty")
                        notchResult?.success(0)
                    }
                    notchResult = null
                    // Both branches return the insets with system window insets consumed, but only
                    // this branch, where the insets are known, clears notchResult.
                    return@setOnApplyWindowInsetsListener insets.consumeSystemWindowInsets()
                }
                insets.consumeSystemWindowInsets()
            }
        }
    }

    /**
     * The activity field is kept across a configuration change; reattaching replaces it.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        this.activity = null
    }
}
