/*
 * Exposes a Flutter method channel named "dont_kill" that reports whether the device needs
 * vendor-specific power or autostart screens and opens them. A query call answers with a Xiaomi or
 * Huawei tag when those screens resolve, the lowercased brand for other listed vendors, or null. A
 * launch call turns a key into an intent through intentFor and starts it only when an activity
 * resolves it, returning true or false.
 */
package cam.camy.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.util.Locale

// Phone fuck ups
@Suppress("DEPRECATION")
class DontKill(private val ctx: Context): MethodChannel.MethodCallHandler {
    companion object {
        fun registerWith(registrar: PluginRegistry.Registrar) {
            MethodChannel(
                registrar.messenger(),
                "dont_kill"
            ).setMethodCallHandler(
                DontKill(registrar.context())
            )
        }
    }

    /**
     * The order of checks decides the answer: a Huawei-branded device on API 25 skips the custom
     * Huawei tag and falls through to the brand list, yielding "huawei".
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "is_fucked_up" -> result.success(
                when {
                    isXiaomi() -> "custom_xiaomi"
                    isHuawei() -> "custom_huawei"
                    isOtherFuckUp() -> Build.BRAND.lowercase(Locale.ENGLISH)
                    else -> null
                }
            )
            "launch" -> result.success(
                checkAndLaunch(ctx, intentFor(call.arguments as String))
            )
            else -> result.notImplemented()
        }
    }

    private fun checkAndLaunch(context: Context, intent: Intent): Boolean {
        val list = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        // An empty list returns false without calling startActivity.
        return if (list.size > 0) {
            context.startActivity(intent)
            true
        } else {
            false
        }
    }

    private fun check(intent: Intent): Boolean {
        return ctx.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size > 0
    }

    // Xiaomi / MIUI
    fun isXiaomi(): Boolean {
        // A brand, manufacturer or fingerprint match is not enough on its own, because both MIUI
        // screens must also resolve.
        return (Build.BRAND.equals("xiaomi", ignoreCase = true) ||
                Build.MANUFACTURER.equals("xiaomi", ignoreCase = true) ||
                Build.FINGERPRINT.contains("xiaomi", ignoreCase = true)) &&
                check(intentFor("xiaomi_1"))
                && check(intentFor("xiaomi_2"))
    }

    // Huawei
    fun isHuawei(): Boolean {
        // No brand field is read here; the result depends only on API 26 or later and on whether
        // the app-details intent resolves.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && check(intentFor("huawei"))
    }

    // Other fuck ups
    fun isOtherFuckUp(): Boolean {
        // Lowercasing with Locale.ENGLISH makes "Samsung" match "samsung" whatever the device
        // locale is.
        return "huawei samsung oneplus xiaomi meizu asus wiko lenovo oppo nokia sony".split(' ').toSet().contains(Build.BRAND.lowercase(Locale.ENGLISH))
    }

    // Intents
    fun intentFor(brand: String): Intent {
        val intent = Intent()
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        // Every key gets NEW_TASK, which startActivity needs when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return when (brand) {
            "xiaomi_1" -> intent.apply {
                component = ComponentName(
                    "com.miui.powerkeeper",
                    "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"
                )
                // These extras name this app's package and label for the MIUI screen.
                putExtra("package_name", "cam.camy")
                putExtra("package_label", "Camy")
            }
            "xiaomi_2" -> intent.apply {
                action = "miui.intent.action.OP_AUTO_START"
                putExtra("package_name", "cam.camy")
                putExtra("package_label", "Camy")
            }
            "huawei" -> intent.apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                // The package URI points the settings screen at this app's own details page.
                data = Uri.parse("package:cam.camy")
            }
            else -> TODO()
        }
    }
}
