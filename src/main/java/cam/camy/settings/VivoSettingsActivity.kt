/*
 * Two taps open two system screens. The first opens this app's details page through the standard
 * settings action and a package: URI, then shows the second layout. The second opens the battery
 * optimisation list and finishes. A launch failure is only logged and never stops the steps.
 */
package cam.camy.settings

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
 * Two-step guide: this app's details page, then the battery optimisation list; the tap on step 1
 * closes the activity.
 */
class VivoSettingsActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Held only in memory, so recreating the activity restarts the guide at step 0.
     */
    private var currentStep: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.vivo_settings_1)

        findViewById<Button>(R.id.next).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (currentStep) {
            0 -> {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // packageName is the running app's own, so the URI follows the installed package.
                intent.data = Uri.parse("package:$packageName")
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    Log.wtf("SAMSUNG_FUCKING", e)
                }
                // The new layout brings a new Next button, which needs the listener again.
                setContentView(R.layout.vivo_settings_2)
                findViewById<Button>(R.id.next).setOnClickListener(this)
                currentStep++
            }
            1 -> {
                val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    Log.wtf("SAMSUNG_FUCKING", e)
                }
                // finish runs even when the settings screen could not be started.
                finish()
            }
        }
    }
}
