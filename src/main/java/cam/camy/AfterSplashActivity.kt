/*
 * Routes each launch to the camera-mode or main activity based on a boolean in the
 * "FlutterSharedPreferences" preferences file. On the main route it also reports notification
 * taps. It then finishes itself so it does not stay in the back stack.
 */
package cam.camy

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import android.os.Bundle

class AfterSplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sharedPreferences = getSharedPreferences(
            "FlutterSharedPreferences",
            MODE_PRIVATE
        )
        if ((intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            // Launched from the recent apps list,
            // finishing here returns to the last viewed activity
            finish()
            return
        }
        // A missing key defaults to false, which selects the main activity.
        if (sharedPreferences.getBoolean("flutter.iscamera", false)) {
            FileManagerPlugin().checkDoubleCamera()
            startActivity(Intent(this, CameraModeActivity::class.java))
        } else {
            startActivity(Intent(this, MainActivity::class.java))
            // The two notification actions are checked separately, and the camera extra falls back
            // to an empty string when it is absent.
            if (intent?.action == "cam.camy.MOTION_DETECTED_NOTIFICATION") {
                val bundle = intent.extras
                NotificationClickPlugin.reportClick("cloud",  bundle?.getString("camera") ?: "")
            }
            if (intent?.action == "cam.camy.FACE_DETECTED_NOTIFICATION") {
                val bundle = intent.extras
                NotificationClickPlugin.reportClick("faceId",  bundle?.getString("camera") ?: "")
            }
        }
        finish()
    }
}
