/*
 * Serves Dart calls on the "native_api" method channel with device facts: whether biometrics or
 * fingerprints are set up, storage root paths, and a Firebase messaging token. Engine attach first
 * stores the application context through init and then registers the handler, so every call finds
 * the lateinit context already set. Most replies are sent synchronously, but the token request
 * runs on a background coroutine and replies on the main thread. The activity field only tracks
 * the activity lifecycle callbacks.
 */
package cam.camy

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.hardware.biometrics.BiometricManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Environment
import com.google.firebase.iid.FirebaseInstanceId
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NativeAPI : MethodCallHandler, FlutterPlugin, ActivityAware {
    lateinit var prefs: SharedPreferences
    lateinit var context: Context

    fun init(ctx: Context) {
        context = ctx
        prefs = ctx.getSharedPreferences("onesignallite", 0)
    }

    var activity: Activity? = null

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "check_password_set" ->
                result.success(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // On Android 10 and later the answer is true only when canAuthenticate
                        // reports success, meaning usable hardware with an enrolled biometric.
                        context.getSystemService(Context.BIOMETRIC_SERVICE).let {
                            (it as BiometricManager).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
                        }
                    } else {
                            // Without fingerprint hardware there is no service: nothing is enrolled.
                            context.getSystemService(Context.FINGERPRINT_SERVICE).let {
                                (it as FingerprintManager?)?.hasEnrolledFingerprints() == true
                            }
                        }
                )
            "sdcard" -> {
                // Index 0 is the primary shared volume and index 1, when present, is the first
                // secondary one, such as a removable card. A single-entry array therefore replies
                // null.
                val dirs = context.externalMediaDirs
                if (dirs != null && dirs.size > 1) result.success(
                    dirs[1].absolutePath
                ) else result.success(null)
            }
            "internal" -> {
                // Replies with the root of primary shared storage, not app-private internal
                // storage.
                result.success(Environment.getExternalStorageDirectory().absolutePath)
            }
            "get_fcm", "get_token" -> {
                // getToken blocks on network I/O, so it runs on a background dispatcher; both
                // method names share this path.
                GlobalScope.launch(Dispatchers.Default) {
                    try {
                        val token = FirebaseInstanceId.getInstance().getToken(
                            "898097278920",
                            "FCM"
                        )
                        // Flutter requires replies on the platform thread, hence the switch to
                        // Main.
                        withContext(Dispatchers.Main) {
                            result.success(token)
                        }
                    } catch (e: java.io.IOException) {
                        withContext(Dispatchers.Main) {
                            // The error code is the exception's localized message.
                            result.error(e.localizedMessage, "", null)
                        }
                    }
                }
            }
            else -> result.notImplemented()
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        init(flutterPluginBinding.applicationContext)
        MethodChannel(flutterPluginBinding.binaryMessenger, "native_api").setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {}

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }
}
