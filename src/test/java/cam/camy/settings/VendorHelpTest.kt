package cam.camy.settings

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.widget.Button
import cam.camy.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class VendorHelpTest {
    /** Taps "next" until the guide closes; returns what each tap opened (class or action). */
    private fun walk(cls: Class<out Activity>): List<String?> {
        val activity = Robolectric.buildActivity(cls).setup().get()
        val opened = mutableListOf<String?>()
        while (!activity.isFinishing) {
            activity.findViewById<Button>(R.id.next).performClick()
            val i: Intent = shadowOf(activity).nextStartedActivity
            opened.add(i.component?.className ?: i.action)
        }
        return opened
    }

    @Test
    fun huaweiGuideOpensStartupManagerThenPowerSettings() {
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_8.0.0")
        assertEquals(listOf("com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity",
            "com.huawei.systemmanager.power.ui.PowerSettingActivity"), walk(HuaweiSettingsActivity::class.java))
    }

    @Test
    fun xiaomiGuideWalksFourScreens() {
        assertEquals(listOf("miui.intent.action.OP_AUTO_START", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity",
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            walk(XiaomiSettingsActivity::class.java))
    }

    @Test
    fun samsungGuideOnNewOneUiWalksDeviceCare() {
        val opened = walk(SamsungSettingsActivity::class.java)
        assertEquals(4, opened.size)
        assertTrue(opened[0]!!.endsWith("ScoreBoardActivity") && opened[2]!!.endsWith("BatteryAdvancedMenuActivity"))
    }

    @Test
    fun vivoGuideOpensDetailsThenBatteryList() {
        assertEquals(listOf(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            walk(VivoSettingsActivity::class.java))
    }
}
