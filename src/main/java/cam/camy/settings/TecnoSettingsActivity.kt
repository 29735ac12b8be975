/*
 * Runs a three-step instruction wizard whose next button opens a different power-related screen at
 * each step before showing the next layout. Step 0 opens an activity of the
 * com.transsion.powercenter package by explicit component, step 1 opens the system battery usage
 * summary, and step 2 opens an activity of the com.transsion.phonemaster package before the
 * activity finishes. The step counter is read and advanced only in onClick.
 */
package cam.camy.settings

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import cam.camy.R

class TecnoSettingsActivity : AppCompatActivity(), View.OnClickListener {

    private var currentStep: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tecno_settings_1)

        findViewById<Button>(R.id.next).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (currentStep) {
            0 -> {
                val intent = Intent();
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // An explicit component resolves only where that package is installed; elsewhere
                // startActivity throws, the exception is only logged, and the next layout is shown
                // anyway.
                intent.setComponent(ComponentName("com.transsion.powercenter", "com.transsion.powercenter.view.AdvancedConfigActivity"));
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    Log.wtf("SAMSUNG_FUCKING", e)
                }

                setContentView(R.layout.tecno_settings_2)
                findViewById<Button>(R.id.next).setOnClickListener(this)

                currentStep++
            }
            1 -> {
                val intent = Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    Log.wtf("SAMSUNG_FUCKING", e)
                }

                setContentView(R.layout.tecno_settings_3)
                findViewById<Button>(R.id.next).setOnClickListener(this)

                currentStep++
            }
            2 -> {
                // Unlike the other steps, this intent has no CATEGORY_DEFAULT and is addressed by
                // package and class name alone.
                val intent = Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClassName("com.transsion.phonemaster", "com.transsion.phone.boost.PhoneBoostActivity")
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    // Only this last step shows a toast on failure; the activity finishes either
                    // way.
                    Toast.makeText(this, "Приложение не может быть запущено", Toast.LENGTH_SHORT).show()
                    Log.wtf("SAMSUNG_FUCKING", e)
                }
                finish()
            }
        }
    }
}
