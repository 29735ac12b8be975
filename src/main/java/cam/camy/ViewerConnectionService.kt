package cam.camy

import android.app.Service
import android.content.Intent
import android.os.IBinder
import cam.camy.viewersconnections.ViewerConnectionCallback
import cam.camy.viewersconnections.ViewersConnectionsManager1
import cam.camy.viewersconnections.ViewersConnectionsManager2
import org.json.JSONObject

/**
 * Foreground service that hands a viewer's request (extra "json_data") to the connection manager
 * in use, and leaves the foreground when the last viewer has gone.
 */
class ViewerConnectionService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startInForeground(NOTIF_ID, getString(R.string.viewer_connection_notification))
        val json = JSONObject(intent?.getStringExtra("json_data") ?: "{}")
        val callback = object : ViewerConnectionCallback {
            override fun onConnect() {}
            override fun onDisconnect() = stopSelf()
        }
        if (useCam2) ViewersConnectionsManager2.onNewConnection(json, callback)
        else ViewersConnectionsManager1.onNewConnection(json, callback)
        return START_NOT_STICKY
    }

    companion object {
        private const val NOTIF_ID = 12231791 + 5
    }
}
