/*
 * Walks the user through four instruction screens; each click of the next button first opens a
 * system settings page and then shows the next layout. currentStep selects the branch: step 0
 * opens this app's details page, steps 1 to 3 open the battery usage summary, and step 3 finishes
 * the activity instead of changing layout. A failed launch is logged, and in steps 2 and 3 it is
 * also reported in a short toast, but it never stops the sequence.
 */
package cam.camy.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import cam.camy.R

class RealmeSettingsActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Runs from 0 to 3 and is held only in memory, so recreating the activity restarts at the
     * first layout.
     */
    private var currentStep: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.realme_settings_1)

        findViewById<Button>(R.id.next).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (currentStep) {
            0 -> {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // The package: URI with this app's own package name makes the details page open
                // for this app rather than for some other one.
                intent.data = Uri.parse("package:$packageName")
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    Log.wtf("SAMSUNG_FUCKING", e)
                }
                setContentView(R.layout.realme_settings_2)
                // The new layout has its own next button, so the listener is set again after each
                // setContentView, or the wizard would stall here.
                findViewById<Button>(R.id.next).setOnClickListener(this)
                currentStep++
            }
            1 -> {
                val intent = Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // NEW_TASK opens the settings page in its own task, apart from this activity's
                // task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    Log.wtf("SAMSUNG_FUCKING", e)
                }
                setContentView(R.layout.realme_settings_3)
                findViewById<Button>(R.id.next).setOnClickListener(this)
                currentStep++
            }
            2 -> {
                val intent = Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(this, "Приложение не может быть запущено", Toast.LENGTH_SHORT).show()
                    Log.wtf("SAMSUNG_FUCKING", e)
                }
                setContentView(R.layout.realme_settings_4)
                findViewById<Button>(R.id.next).setOnClickListener(this)
                currentStep++
            }
            3 -> {
                val intent = Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(this, "Приложение не может быть запущено", Toast.LENGTH_SHORT).show()
                    Log.wtf("SAMSUNG_FUCKING", e)
                }
                finish()
            }
        }
    }
}
