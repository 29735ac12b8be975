/*
 * Robolectric tests of app start-up: the application's shared setup, a stored preference reaching
 * the motion detector, and which activity the launcher route opens. They also cover the
 * Dart-facing channels answered by MainActivity's Flutter engine. launch builds
 * AfterSplashActivity with the launcher intent, checks that it finishes and returns the activity
 * it started. Channel tests act as the Dart side through dartListen and call on the engine's
 * DartExecutor.
 */
package cam.camy

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import cam.camy.motion.BackgroundSubtractorDetector
import com.telriro.premiumhelper.PremiumHelper
import com.valsaza.webrtc.record.MediaRecorderImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun launch(action: String? = null): Intent? {
        // The package's launcher intent, optionally with another action, is what
        // AfterSplashActivity routes on.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        action?.let { intent.action = it }
        val splash = Robolectric.buildActivity(AfterSplashActivity::class.java, intent).setup().get()
        // AfterSplashActivity must finish after handing over, so only the activity it started is
        // returned, or null if it started none.
        assertTrue(splash.isFinishing)
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun applicationSetsUpTheAppWidePieces() {
        // Checks the application's start-up wiring: the static app reference, the recorder's
        // renderer factory, no active purchase at first start, and the top-activity tracker after
        // MainActivity comes up.
        assertSame(app, App.app)
        assertSame(CamyVideoFileRendererFactory, MediaRecorderImpl.videoFileRendererFactory)
        assertEquals(false, PremiumHelper.getInstance().hasActivePurchase())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertSame(activity, ActivitiesListener.topActivity?.get())
        assertNotNull(PushProcessor.webrtc)
    }

    /**
     * Runs under a plain Application, so FlutterMultidexApplication can be created and started by
     * hand after the preference is written.
     */
    @Test
    @Config(application = android.app.Application::class)
    fun storedAreaFilterReachesTheDetector() {
        // commit writes synchronously, so the value is stored before the application's onCreate
        // runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("s", 250f).commit()
        FlutterMultidexApplication().also {
            // attachBaseContext is protected in ContextWrapper, so reflection attaches the test
            // application as the base context before onCreate.
            val attach = android.content.ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            attach.isAccessible = true
            attach.invoke(it, app)
        }.onCreate()
        // The stored 250 is expected to reach the detector's areaFilt unchanged.
        assertEquals(250.0, BackgroundSubtractorDetector.areaFilt.toDouble(), 0.0)
    }

    @Test
    fun launcherOpensTheFlutterHostOrCameraMode() {
        assertEquals(MainActivity::class.java.name, launch()!!.component!!.className)
        // Setting flutter.iscamera in the Flutter preferences file switches the launcher route
        // from MainActivity to camera mode.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.iscamera", true).commit()
        assertEquals(CameraModeActivity::class.java.name, launch()!!.component!!.className)
    }

    @Test
    fun notificationClickReachesTheListener() {
        // The notification action goes through the splash route, and the intent it produces builds
        // the MainActivity host.
        val host = launch("cam.camy.MOTION_DETECTED_NOTIFICATION")!!
        val dart = Robolectric.buildActivity(MainActivity::class.java, host).setup().get().flutterEngine.dartExecutor
        val clicks = mutableListOf<Any?>()
        dart.dartListen("notification_click_plugin") { m, _ -> clicks += m }
        // Calling listen delivers the pending click to the Dart listener as one message: a list
        // holding one map with id cloud and an empty camera.
        dart.call("notification_click_plugin", "listen")
        assertEquals(listOf(listOf(mapOf("id" to "cloud", "camera" to ""))), clicks)
    }

    @Test
    fun fileManagerAnswersEachMethod() {
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = host.flutterEngine.dartExecutor
        // Each successful reply is a list holding the result; gas answers 0.
        assertEquals(listOf(0), dart.call("file_manager_plugin", "gas"))
        assertEquals(listOf(null), dart.call("file_manager_plugin", "play_url", "https://example.invalid/v.m3u8"))
        // play_url is expected to start an ACTION_VIEW activity.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        assertEquals(listOf(null), dart.call("file_manager_plugin", "checkDoubleCamera"))
        val notVideo = File(app.filesDir, "clip.mp4").apply { writeText("no video") }
        // A file that is not a video gives no_thumbnail as the first element of the reply.
        assertEquals("no_thumbnail", dart.call("file_manager_plugin", "metadata", notVideo.path)!![0])
        assertEquals(listOf(null), dart.call("file_manager_plugin", "launchCameraMode"))
        // launchCameraMode starts CameraModeActivity and finishes the host.
        assertEquals(CameraModeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(host.isFinishing)
        // An unknown method gets a null reply instead of a result list.
        assertNull(dart.call("file_manager_plugin", "no_such_method"))
    }
}
