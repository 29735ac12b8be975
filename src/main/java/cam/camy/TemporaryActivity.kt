package cam.camy

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import cam.camy.motion.FaceDetectorService
import cam.camy.viewersconnections.ViewersConnectionsManager1
import cam.camy.viewersconnections.ViewersConnectionsManager2
import org.json.JSONObject

/**
 * Opened from the background so that the camera may be used: a viewer's request ("json_data")
 * goes to the connection manager in use, "action" = "face" starts FaceDetectorService; then it
 * finishes.
 */
class TemporaryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_temporary)
        intent.getStringExtra("json_data")?.let {
            if (useCam2) ViewersConnectionsManager2.onNewConnection(JSONObject(it))
            else ViewersConnectionsManager1.onNewConnection(JSONObject(it))
        }
        if (intent.getStringExtra("action") == "face") FaceDetectorService.startService(this)
        finish()
    }
}
