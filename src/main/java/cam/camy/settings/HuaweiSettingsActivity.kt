/*
 * Guides the user through two system screens with one Next button. Each tap starts a settings
 * activity by its explicit component and swaps in the next layout; the second tap finishes after
 * launching. currentStep is the only state and goes from 0 to 1. emuiVersion picks both the first
 * layout and the component of the startup screen.
 */
package cam.camy.settings

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import cam.camy.R

/**
 * Two-step guide: step 0 opens the Huawei startup manager (the EMUI 8 screen on EMUI 8, as
 * DontKillPlugin's "1emui" does), step 1 the power settings, then the activity closes. EMUI 14 and
 * later get their own first layout.
 */
class HuaweiSettingsActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Held only in memory, so a recreated activity starts again at step 0, which matches the first
     * layout that onCreate shows.
     */
    private var currentStep: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the version cannot be read it is 0, which picks the older first layout.
        setContentView(if (emuiVersion() >= 14) R.layout.huawei_emui14_settings_1 else R.layout.huawei_settings_1)

        findViewById<Button>(R.id.next).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (currentStep) {
            0 -> {
                val intent = Intent()
                // Only a version of exactly 8 takes the appcontrol screen; any other value, 0
                // included, takes the startupmgr screen.
                intent.component = if (emuiVersion() == 8) {
                    ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity")
                } else {
                    ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
                }
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // A missing component throws ActivityNotFoundException. It is only logged, and the
                // guide still moves on to step 1.
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    Log.wtf("SAMSUNG_FUCKING", e)
                }
                // setContentView replaces the whole view tree, so the new Next button must be
                // given the listener again.
                setContentView(R.layout.huawei_settings_2)
                findViewById<Button>(R.id.next).setOnClickListener(this)
                currentStep++
            }
            1 -> {
                val intent = Intent()
                intent.component = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.power.ui.PowerSettingActivity")
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    Log.wtf("SAMSUNG_FUCKING", e)
                }
                // Finishes whether or not the power screen opened.
                finish()
            }
        }
    }

    /** EMUI major version from "ro.build.version.emui" ("EmotionUI_9.1.0" gives 9); 0 if unknown. */
    private fun emuiVersion(): Int = try {
        // SystemProperties is reached by reflection. A missing class or method, or a value with no
        // leading number, ends as 0.
        val systemProperties = Class.forName("android.os.SystemProperties")
        (systemProperties.getMethod("get", String::class.java).invoke(systemProperties, "ro.build.version.emui") as String)
            .removePrefix("EmotionUI_").substringBefore('.').toIntOrNull() ?: 0
    } catch (e: Exception) {
        0
    }
}
