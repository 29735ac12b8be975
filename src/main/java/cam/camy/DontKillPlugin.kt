/*
 * Exposes Android battery-optimization and vendor power-management settings to Dart over the
 * "dont_kill_plugin" method channel, so the app can ask to keep running in the background.
 * onMethodCall sends each method name to one of three things: a PowerManager exemption check, the
 * system exemption dialog, or an explicit Intent for a manufacturer-specific settings screen. The
 * exemption request is asynchronous: the pending MethodChannel.Result is stored and completed
 * later in onActivityResult, which asks again until the exemption is granted. Every branch that
 * opens a screen or queries PowerManager needs the Activity that onAttachedToActivity sets and
 * onDetachedFromActivity clears.
 */
package cam.camy

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

import java.util.Locale

class DontKillPlugin : MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener,
        FlutterPlugin, ActivityAware {
    /**
     * Holds the Dart call waiting on the exemption dialog between startActivityForResult and
     * onActivityResult, and is null when no request is in flight; a second "whitelist" call
     * replaces it.
     */
    private var ignoreBatteryOptimizationResult: MethodChannel.Result? = null
    /**
     * Dereferenced with !! throughout, so method calls must arrive while an Activity is attached.
     */
    private var activity: Activity? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "whitelist" -> {
                // Battery-optimization exemptions exist only from API 23 (M); on older releases
                // there is nothing to request, so the call succeeds immediately.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val powerManager =
                            activity!!.getSystemService(Context.POWER_SERVICE) as PowerManager
                    // Already exempt, so the call completes at once without showing the dialog.
                    if (powerManager.isIgnoringBatteryOptimizations("cam.camy")) {
                        result.success(null)
                        return
                    }
                    // Stored before launching so that onActivityResult can complete this same
                    // call.
                    ignoreBatteryOptimizationResult = result
                    try {
                        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:cam.camy"))
                        // The request code ties the reply to this plugin; onActivityResult ignores
                        // any other code.
                        activity!!.startActivityForResult(intent, 19435)
                    } catch (exception: ActivityNotFoundException) {
                        result.error("Activity not found", null, null)
                        // Cleared on failure so a later onActivityResult can't answer a call that
                        // has already been completed with an error.
                        ignoreBatteryOptimizationResult = null
                    }

                } else {
                    result.success(null)
                }
            }
            "checkWhiteList" -> {
                // Below API 23 apps aren't subject to battery optimization, so they count as
                // exempt.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    result.success(true)
                } else {
                    val powerManager = activity!!.getSystemService(Context.POWER_SERVICE) as PowerManager
                    result.success(powerManager.isIgnoringBatteryOptimizations("cam.camy"))
                }
            }
            "checkMiui" -> {
                result.success(isXiaomi)
            }
            "2miui" -> {
                // Opens the vendor auto-start screen by action name, passing the package name and
                // a label as extras; any launch failure, such as no matching activity, goes back
                // to Dart as an error whose code is the exception message.
                val intent = Intent().apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    action = "miui.intent.action.OP_AUTO_START"
                    putExtra("package_name", "cam.camy")
                    putExtra("package_label", "Digital Nanny")
                }
                try {
                    activity!!.startActivity(intent)
                    result.success(null)
                } catch (e: Exception) {
                    result.error(e.message, null, null)
                }
            }
            "1miui" -> {
                // Targets one activity of a vendor power-management package by component name; if
                // that package or activity is absent, startActivity throws and the message is
                // returned as an error.
                val intent = Intent().apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    component = ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
                    putExtra("package_name", "cam.camy")
                    putExtra("package_label", "Camy")
                }
                try {
                    activity!!.startActivity(intent)
                    result.success(null)
                } catch (e: Exception) {
                    result.error(e.message, null, null)
                }
            }
            "1oneui" -> {
                // The three "oneui" methods differ only in which activity of the same vendor
                // package they open.
                val intent = Intent().apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    component = ComponentName("com.samsung.android.lool",
                            "com.samsung.android.sm.score.ui.ScoreBoardActivity")
                }
                try {
                    activity!!.startActivity(intent)
                    result.success(null)
                } catch (e: Exception) {
                    result.error(e.message, null, null)
                }
            }
            "2oneui" -> {
                val intent = Intent().apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    component = ComponentName("com.samsung.android.lool",
                            "com.samsung.android.sm.battery.ui.BatteryActivity")
                }
                try {
                    activity!!.startActivity(intent)
                    result.success(null)
                } catch (e: Exception) {
                    result.error(e.message, null, null)
                }
            }
            "3oneui" -> {
                val intent = Intent().apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    component = ComponentName("com.samsung.android.lool",
                            "com.samsung.android.sm.battery.ui.BatteryAdvancedMenuActivity")
                }
                try {
                    activity!!.startActivity(intent)
                    result.success(null)
                } catch (e: Exception) {
                    result.error(e.message, null, null)
                }
            }
            "checkOneui" -> {
                // Reports the combined manufacturer and API 30 check in isSamsung11.
                result.success(isSamsung11)
            }
            "checkEmui" -> {
                // Reading isSupportedEmui also refreshes isEmui8 and isEmui9 as a side effect.
                result.success(isSupportedEmui)
            }
            "1emui" -> {
                val intent = Intent()
                // isEmui8 is only updated when isSupportedEmui is read, so Dart should call
                // "checkEmui" first; otherwise isEmui8 keeps its default false and the second
                // screen is opened.
                if (isEmui8) {
                    intent.component = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity")
                } else {
                    intent.component = ComponentName("com.huawei.systemmanager",
                            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
                }
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    activity!!.startActivity(intent)
                    result.success(null)
                } catch (e: Exception) {
                    result.error(e.message, null, null)
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Returning false for other request codes leaves them to the other result listeners on the
     * same Activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != 19435) return false
        val powerManager =
                activity!!.getSystemService(Context.POWER_SERVICE) as PowerManager
        // resultCode is ignored; the exemption state is re-read from PowerManager, since that
        // state is what the call reports.
        if (powerManager.isIgnoringBatteryOptimizations("cam.camy")) {
            ignoreBatteryOptimizationResult?.success(null)
            ignoreBatteryOptimizationResult = null
            return true
        }
        // Still not exempted: ask again
        try {
            // Launching the dialog again keeps the stored result pending, so the Dart future
            // completes only once the exemption is granted or the dialog can't be started.
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:cam.camy"))
            activity!!.startActivityForResult(intent, 19435)
        } catch (exception: ActivityNotFoundException) {
            // Reports the failure to the waiting call when the dialog can no longer be started.
            ignoreBatteryOptimizationResult?.error("Activity not found", null, null)
        }
        return true
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name must match the one used on the Dart side; only the handler registration
        // is kept, not the channel object.
        val channel = MethodChannel(binding.binaryMessenger, "dont_kill_plugin")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {

    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activity = binding.activity
        // Registering as a result listener is what lets the "whitelist" flow complete in
        // onActivityResult.
        binding.addActivityResultListener(this)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {

    }

    override fun onDetachedFromActivityForConfigChanges() {

    }

    override fun onDetachedFromActivity() {
        // Dropping the reference avoids holding an Activity that is gone; calls that need it must
        // wait for the next attach.
        this.activity = null
    }

    companion object {
        /**
         * True if any one of brand, manufacturer or build fingerprint matches the vendor string,
         * compared case-insensitively.
         */
        val isXiaomi: Boolean
            get() = Build.BRAND.equals("xiaomi", ignoreCase = true)
                    || Build.MANUFACTURER.equals("xiaomi", ignoreCase = true)
                    || Build.FINGERPRINT.contains("xiaomi", ignoreCase = true)

        /**
         * Requires API 30 (R) or newer; lowercasing with Locale.ENGLISH keeps the comparison
         * independent of the device locale.
         */
        val isSamsung11: Boolean
            get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Build.MANUFACTURER.lowercase(Locale.ENGLISH) == "samsung";

        private val isSupportedEmui: Boolean
            get() {
                try {
                    // SystemProperties is a hidden platform class, so it is reached through
                    // reflection; any failure, including a missing class or a non-String return,
                    // yields false.
                    val systemProperties = Class.forName("android.os.SystemProperties")
                    val get = systemProperties.getMethod("get", String::class.java)
                    var version = get.invoke(systemProperties, "ro.build.version.emui") as String
                    // For example "EmotionUI_9.1.0" minus its 10-character prefix becomes "9.1.0",
                    // whose major part 9 sets isEmui9.
                    if (version.startsWith("EmotionUI_")) {
                        version = version.substring(10, version.length)
                    }
                    // toIntOrNull turns an empty or non-numeric property into null, so both flags
                    // end up false.
                    val first = version.substringBefore('.').toIntOrNull()
                    // Major versions 9 and 10 share the isEmui9 flag; only 8 sets isEmui8.
                    isEmui9 = first == 9 || first == 10
                    isEmui8 = first == 8
                    return isEmui9 || isEmui8
                } catch (e: Exception) {
                    return false
                }
            }

        /**
         * Flags written by isSupportedEmui; they stay false until it has run once and afterwards
         * reflect its last evaluation.
         */
        private var isEmui9 = false

        private var isEmui8 = false


        /**
         * Entry point for the older v1 plugin embedding, which wires the channel, the Activity and
         * the result listener in one step; the v2 path splits this between onAttachedToEngine and
         * onAttachedToActivity.
         */
        fun registerWith(registrar: PluginRegistry.Registrar) {
            val plugin = DontKillPlugin()
            plugin.activity = registrar.activity()
            val channel = MethodChannel(registrar.messenger(), "dont_kill_plugin")
            channel.setMethodCallHandler(plugin)
            registrar.addActivityResultListener(plugin)
        }
    }

}
