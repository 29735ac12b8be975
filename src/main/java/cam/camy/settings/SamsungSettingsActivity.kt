package cam.camy.settings

import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import cam.camy.R

/**
 * Guide through Samsung's device care (the screens DontKillPlugin's "1oneui".."3oneui" open):
 * device care, battery, advanced battery menu; from Android 12 (One UI 4) with the new layouts and
 * a last step on the battery optimisation list. The tap on the last step closes the activity.
 */
class SamsungSettingsActivity : AppCompatActivity(), View.OnClickListener {

    private var currentStep: Int = 0

    private val layouts = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        listOf(R.layout.samsung_newsettings_1, R.layout.samsung_settings_2, R.layout.samsung_newsettings_3, R.layout.samsung_newsettings_4)
    } else {
        listOf(R.layout.samsung_settings_1, R.layout.samsung_settings_2, R.layout.samsung_settings_3)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layouts[0])

        findViewById<Button>(R.id.next).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        val intent = Intent()
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        when (currentStep) {
            0 -> intent.component = ComponentName("com.samsung.android.lool", "com.samsung.android.sm.score.ui.ScoreBoardActivity")
            1 -> intent.component = ComponentName("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity")
            2 -> intent.component = ComponentName("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryAdvancedMenuActivity")
            else -> intent.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
        }
        try {
            startActivity(intent)
        } catch (e: Exception) {
            Log.wtf("SAMSUNG_FUCKING", e)
        }
        if (++currentStep == layouts.size) return finish()
        setContentView(layouts[currentStep])
        findViewById<Button>(R.id.next).setOnClickListener(this)
    }
}
