/*
 * One Next button drives four launches. onClick builds a fresh intent for currentStep and tries to
 * start it. It then uses the step's old value to pick the next layout, and on step 3 it finishes
 * instead. Each intent carries the default category and NEW_TASK. Failed launches are only logged,
 * so the guide always moves forward.
 */
package cam.camy.settings

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import cam.camy.R

/**
 * Four-step guide: MIUI autostart, MIUI battery saver (hidden apps config), this app's details
 * page, the battery optimisation list; the tap on step 3 closes the activity.
 */
class XiaomiSettingsActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Held only in memory. Any value from 3 up takes the else branch of both whens.
     */
    private var currentStep: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.xiaomi_settings_1)

        findViewById<Button>(R.id.next).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        val intent = Intent()
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        when (currentStep) {
            // The autostart screen gets this app's package name and label as extras; step 1 sends
            // the same pair.
            0 -> intent.apply {
                action = "miui.intent.action.OP_AUTO_START"
                putExtra("package_name", "cam.camy")
                putExtra("package_label", "Camy")
            }
            1 -> intent.apply {
                component = ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
                putExtra("package_name", "cam.camy")
                putExtra("package_label", "Camy")
            }
            2 -> intent.apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                data = Uri.parse("package:$packageName")
            }
            else -> intent.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
        }
        try {
            startActivity(intent)
        } catch (e: Exception) {
            Log.wtf("SAMSUNG_FUCKING", e)
        }
        // currentStep++ yields the old value. After step 0 runs, the second layout is shown and
        // currentStep becomes 1; after step 3 the activity finishes.
        when (currentStep++) {
            0 -> setContentView(R.layout.xiaomi_settings_2)
            1 -> setContentView(R.layout.xiaomi_settings_3)
            2 -> setContentView(R.layout.xiaomi_settings_4)
            else -> return finish()
        }
        // Reached only after a new layout was set, whose Next button needs the listener again.
        findViewById<Button>(R.id.next).setOnClickListener(this)
    }
}
