/*
 * Guides the user through two screens, and each click of the next button opens the system list of
 * battery optimization exceptions. onClick reads currentStep to pick the action: step 0 opens the
 * settings, shows the second layout and advances, while step 1 opens the same settings again and
 * finishes the activity.
 */
package cam.camy.settings

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import cam.camy.R

class OnePlusSettingsActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Index of the screen shown; it is kept only in memory, so a recreated activity starts again
     * at step 0 with the first layout.
     */
    private var currentStep: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.oneplus_settings_1)

        findViewById<Button>(R.id.next).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (currentStep) {
            0 -> {
                val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    // A missing settings screen throws here; the error is only logged and the
                    // wizard still moves on to the next layout.
                    startActivity(intent)
                } catch (e: Exception) {
                    Log.wtf("SAMSUNG_FUCKING", e)
                }

                setContentView(R.layout.oneplus_settings_2)
                // setContentView replaced the whole view tree, so the new layout's next button
                // must be bound again or further clicks do nothing.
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
                finish()
            }
        }
    }
}
