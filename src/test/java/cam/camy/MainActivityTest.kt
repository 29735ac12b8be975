/*
 * Checks that MainActivity's plugins answer through the engine. It covers the battery whitelist
 * request and its shared activity result, brand and system checks, and behaviour on Android 5.1
 * without a fingerprint service. It also covers the not-implemented answer and the error answer.
 */
package cam.camy

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun dart() = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor

    @Test
    fun whitelistAnswersWhenTheActivityResultComesBack() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val answers = mutableListOf<Pair<String, Any?>>()
        activity.flutterEngine.dartExecutor.dartInvoke("dont_kill_plugin", "whitelist", null) { answers += "whitelist" to it }
        // The Huawei launcher asks with the same request code: the result reaches both.
        activity.flutterEngine.dartExecutor.dartInvoke("huawei_app_manager_launcher", "2", null) { answers += "2" to it }
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.intent.action)
        // Neither call answers before the activity result comes back.
        assertEquals(emptyList<Any>(), answers)
        // The app is marked as ignoring battery optimizations before the result is delivered.
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations("cam.camy", true)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(setOf("whitelist" to listOf(null), "2" to listOf(null)), answers.toSet())
        // Counting the answers as well catches a call answered twice, which the set alone would
        // hide.
        assertEquals(2, answers.size)
    }

    @Test
    fun registeredPluginsAnswerThroughTheMessenger() {
        // The brand is changed before the activity and its plugins are built.
        ReflectionHelpers.setStaticField(Build::class.java, "BRAND", "Xiaomi")
        val dart = dart()
        assertEquals(listOf(true), dart.call("dont_kill_plugin", "checkMiui"))
        // internal answers a one-element success.
        assertEquals(1, dart.call("native_api", "internal")!!.size)
        // The brand comes back lowercased.
        assertEquals(listOf("xiaomi"), dart.call("dont_kill", "is_fucked_up"))
        assertEquals(listOf(false), dart.call("huawei_app_manager_launcher", "checkEmui"))
        assertEquals(listOf(false), dart.call("pip_plugin", "is_enabled"))
    }

    @Test
    fun olderAndroidAnswersWithoutFingerprintHardwareOrBatteryOptimizations() {
        val dart = dart()
        // SDK_INT is lowered after the activity is built, so only the calls below see Android 5.1.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1)
        // Removing the fingerprint service leaves no fingerprint hardware to query.
        Shadow.extract<ShadowContextImpl>(RuntimeEnvironment.getApplication().baseContext).removeSystemService(Context.FINGERPRINT_SERVICE)
        assertEquals(listOf(false), dart.call("native_api", "check_password_set"))
        // On 5.1, the launcher call still answers, with null.
        assertEquals(listOf(null), dart.call("huawei_app_manager_launcher", "2"))
    }

    @Test
    fun unknownMethodIsNotImplementedAndBadArgumentsAnswerAnError() {
        val dart = dart()
        // An unknown method answers null, meaning not implemented.
        assertNull(dart.call("native_api", "no_such_method"))
        // show with only num answers the error code bad_args.
        assertEquals("bad_args", dart.call("pip_plugin", "show", mapOf("num" to 16))!![0])
    }
}
