/*
 * Walks the app's battery and autostart help guide for several device brands. It fakes Build.BRAND
 * and MANUFACTURER, opens camera mode from the splash screen, taps the help row and then taps next
 * until the guide finishes. Each test compares what the taps opened, in order, against the list
 * expected for that brand. setUp grants permissions, exempts the app from battery optimization and
 * sets the Flutter preference flutter.iscamera before any screen starts.
 */
package cam.camy.settings

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.widget.Button
import cam.camy.AfterSplashActivity
import cam.camy.CameraModeActivity
import cam.camy.R
import cam.camy.edit
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class VendorHelpTest {
    /**
     * Read once per test instance; JUnit creates a new instance for each test.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // While paused, the choreographer doesn't run frame callbacks on its own during the walk.
        ShadowChoreographer.setPaused(true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations("cam.camy", true)
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit { putBoolean("flutter.iscamera", true) }
    }

    /** The activities stay started: the next tests must not see camera mode open. */
    @After
    fun leaveCameraMode() {
        CameraModeActivity.isCameraModeActivityVisible = false
    }

    /** Opens camera mode as the app does, taps its help row, then taps "next" until the guide closes;
     * returns what each tap opened (class or action). */
    private fun walk(brand: String, manufacturer: String = brand): List<String?> {
        // Static final fields set by reflection; each walk sets both, so values left by an earlier
        // walk don't carry over.
        ReflectionHelpers.setStaticField(Build::class.java, "BRAND", brand)
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", manufacturer)
        val splash = Robolectric.buildActivity(AfterSplashActivity::class.java).setup().get()
        // Camera mode is built from the intent that the splash screen started.
        val cameraMode = Robolectric.buildActivity(CameraModeActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        cameraMode.findViewById<android.view.View>(R.id.settings_help).performClick()
        val intent = shadowOf(cameraMode).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        val opened = mutableListOf<String?>()
        while (!activity.isFinishing) {
            activity.findViewById<Button>(R.id.next).performClick()
            // Declared as a non-null Intent, so a tap on next that opens nothing throws instead of
            // recording null.
            val i: Intent = shadowOf(activity).nextStartedActivity
            // An explicit intent is recorded by its class name, an implicit one by its action.
            opened.add(i.component?.className ?: i.action)
        }
        return opened
    }

    @Test
    fun huaweiGuideOpensStartupManagerThenPowerSettings() {
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_8.0.0")
        assertEquals(listOf("com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity",
            "com.huawei.systemmanager.power.ui.PowerSettingActivity"), walk("HUAWEI"))
    }

    @Test
    fun xiaomiGuideWalksFourScreens() {
        assertEquals(listOf("miui.intent.action.OP_AUTO_START", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity",
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), walk("Xiaomi"))
    }

    @Test
    fun samsungGuideOnNewOneUiWalksDeviceCare() {
        assertEquals(listOf("com.samsung.android.sm.score.ui.ScoreBoardActivity", "com.samsung.android.sm.battery.ui.BatteryActivity",
            "com.samsung.android.sm.battery.ui.BatteryAdvancedMenuActivity", Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            walk("samsung"))
    }

    @Test
    fun vivoGuideOpensDetailsThenBatteryList() {
        assertEquals(listOf(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), walk("vivo"))
    }

    @Test
    fun onePlusRealmeAndTecnoGuidesCloseAfterTheirSteps() {
        // Only the number of taps is checked for these three brands; each walk opens camera mode
        // again from the splash screen.
        assertEquals(2, walk("OnePlus").size)
        assertEquals(4, walk("realme").size)
        assertEquals(3, walk("TECNO").size)
    }
}
