/*
 * Connects a Flutter method channel to Huawei system-manager screens and to Android's
 * battery-optimization exemption request. Calls arrive in onMethodCall, which starts the matching
 * activity and answers the Result right away. The exemption request is the exception: its Result
 * is kept in a field and answered later from onActivityResult. The EMUI flags live in the
 * companion, so all instances share them. They are only set when "checkEmui" runs, so "1" and "3"
 * choose their screens from the last "checkEmui" call and use the non-EMUI-8 screens until one
 * happens.
 */
package cam.camy.huawei

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener
import io.flutter.plugin.common.PluginRegistry.Registrar

class HuaweiAppManagerLauncher(private val activity: Activity) : MethodChannel.MethodCallHandler, ActivityResultListener {
    companion object {
        private var isEmui8: Boolean = false
        private var isEmui9: Boolean = false

        /**
         * The activity-result listener is registered only on API 23 and up, the same versions on
         * which "2" starts an activity for result. On older versions "2" answers at once and never
         * waits for a result.
         */
        fun registerWith(registrar: Registrar) {
            val plugin = HuaweiAppManagerLauncher(registrar.activity())
            val channel = MethodChannel(registrar.messenger(), "huawei_app_manager_launcher")
            channel.setMethodCallHandler(plugin)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                registrar.addActivityResultListener(plugin)
            }
        }

        // Reads the EMUI version from the hidden SystemProperties class and records whether it is EMUI 8 or 9/10.
        private fun isSupportedEmui(): Boolean {
            try {
                val spClz = Class.forName("android.os.SystemProperties")
                val method = spClz.getMethod("get", String::class.java)
                var version: String = method.invoke(spClz, "ro.build.version.emui") as String
                if (version.startsWith("EmotionUI_")) {
                    // "EmotionUI_" is ten characters long, so "EmotionUI_9.1.0" becomes "9.1.0",
                    // and the part before the first dot gives 9.
                    version = version.substring(10)
                }
                // A version with no leading number gives null, which leaves both flags false and
                // makes the method return false.
                val mainVersion = version.substringBefore('.').toIntOrNull()
                isEmui9 = mainVersion == 9 || mainVersion == 10
                isEmui8 = mainVersion == 8
                return isEmui9 || isEmui8
            } catch (e: Exception) {
                return false
            }
        }
    }

    /**
     * Lets onActivityResult tell the exemption screen's result apart from results meant for other
     * listeners.
     */
    private val REQUEST_OPEN_BATTERY_SETTINGS: Int = 19435
    /**
     * Holds the Result of a pending "2" call until the user returns from the exemption screen, and
     * is cleared once the exemption is confirmed.
     */
    private var ignoreBatteryOptimizationResult: Result? = null

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            // Opens the Huawei startup (auto-launch) manager
            "1" -> {
                val intent = Intent()
                if (isEmui8) {
                    intent.component = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity")
                } else {
                    intent.component = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
                }
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    activity.startActivity(intent)
                    result.success(null)
                } catch (e: Exception) {
                    result.error(e.message, null, null)
                }
            }
            // Asks to exempt the app from battery optimizations
            "2" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                        if (powerManager.isIgnoringBatteryOptimizations("cam.camy")) {
                            result.success(null)
                            return
                        }
                    } catch (ignored: NullPointerException) {
                    }

                    try {
                        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:cam.camy"))
                        activity.startActivityForResult(intent, REQUEST_OPEN_BATTERY_SETTINGS)
                        // The Result is stored only after the launch succeeds, so a failed launch
                        // is answered through the catch instead.
                        ignoreBatteryOptimizationResult = result
                    } catch (e: ActivityNotFoundException) {
                        result.error("Activity not found", null, null)
                    }
                } else {
                    // Below API 23 there are no battery optimizations to be exempted from.
                    result.success(null)
                }
            }
            // Opens the power settings
            "3" -> {
                val intent = Intent()

                if (isEmui8) {
                    intent.action = "android.settings.WIFI_IP_SETTINGS"
                } else {
                    intent.component = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.power.ui.PowerSettingActivity")
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                }

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    activity.startActivity(intent)
                    result.success(null)
                } catch (e: Exception) {
                    result.error(e.message, null, null)
                }
            }
            "checkEmui" -> {
                // Also refreshes isEmui8 and isEmui9, which later "1" and "3" calls read.
                result.success(isSupportedEmui())
            }
            else -> result.notImplemented()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returning false passes results with other request codes on to the remaining listeners.
        if (requestCode != REQUEST_OPEN_BATTERY_SETTINGS) {
            return false;
        }

        val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (powerManager.isIgnoringBatteryOptimizations("cam.camy")) {
            ignoreBatteryOptimizationResult?.success(null)
            ignoreBatteryOptimizationResult = null
            return true
        }

        // Still not exempted: ask again
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:cam.camy"))
            activity.startActivityForResult(intent, REQUEST_OPEN_BATTERY_SETTINGS)
        } catch (e: ActivityNotFoundException) {
            ignoreBatteryOptimizationResult?.error("Activity not found", null, null)
        }
        return true
    }
}
