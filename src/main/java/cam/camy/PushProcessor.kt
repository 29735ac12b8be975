/*
 * Handles incoming push messages and token refreshes for the camera side of the app.
 * onMessageReceived drops messages when no user is signed in, then routes by data keys: settings
 * requests start a Firestore snapshot listener, face-recognizer events update or delete faces,
 * payment results show a toast, and a custom JSON payload stops the detectors and opens a viewer
 * connection. That connection goes to a temporary activity, a connection manager or a foreground
 * service, depending on screen visibility, SDK level and overlay permission. The companion object
 * holds one settings listener shared across service instances, which applies detector schedules
 * and sensitivity.
 */
package cam.camy

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.preference.PreferenceManager

import cam.camy.fd.FaceRecognizerController
import cam.camy.motion.BackgroundSubtractorDetector
import cam.camy.motion.FaceDetectorService
import cam.camy.motion.FaceScheduler
import cam.camy.motion.MotionDetectorService
import cam.camy.motion.MotionScheduler
import cam.camy.utils.TimeOfDay
import cam.camy.viewersconnections.ViewersConnectionsManager1
import cam.camy.viewersconnections.ViewersConnectionsManager2

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.serenegiant.utils.UIThreadHelper
import com.valsaza.webrtc.FlutterWebRTCPlugin

import java.lang.ref.WeakReference

import org.json.JSONObject

class PushProcessor: FirebaseMessagingService() {

    /**
     * Opened lazily, so App.app is first read when the useCam2 flag is written, not when the
     * service is constructed.
     */
    val flutterSp by lazy { App.app.getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE) }

    /**
     * Keeps the refreshed token on the current camera model and, when a user is signed in, writes
     * it to field "f" of that user's document in collection "u". With no signed-in user only the
     * in-memory copy changes.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        CameraModel.current?.fcm = token
        FirebaseAuth.getInstance().uid?.let { uid ->
            FirebaseFirestore.getInstance().collection("u").document(uid).update(mapOf("f" to token))
        }
    }

    /**
     * When the camera screen is hidden and the SDK is above 31, the request goes straight to the
     * manager chosen by useCam2. Otherwise the JSON is serialized and handed to a foreground
     * service.
     */
    fun createNewConnection(json: JSONObject) {
        if (!CameraModeActivity.isCameraModeActivityVisible && Build.VERSION.SDK_INT > 31)  {
            if (useCam2) {
                ViewersConnectionsManager2.onNewConnection(json)
            } else {
                ViewersConnectionsManager1.onNewConnection(json)
            }
        } else {
            startCameraConnectionService(json.toString())
        }
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        super.onMessageReceived(msg)
        Log.d("Push Processor service", "recieve message: ${msg.data}")
        val fbAuth = FirebaseAuth.getInstance()
        // Messages that arrive with no signed-in user are dropped before any key is read.
        if (fbAuth.currentUser == null) return
        val data = msg.data
        // Messages flagged "native" at the top level are ignored entirely.
        if (!data.containsKey("native")) {
            // A settings push only makes sure the listener is running; the settings values
            // themselves arrive through the snapshot listener.
            if (data.containsKey("settings")) {
                registerSettingsListener(applicationContext)
                return
            }

            // Only event codes "uf" (update the face with id "i") and "df" (delete faces) act. Any
            // other code returns with no effect.
            if (data.containsKey("faceRecognizerEvent")) {
                val event = data["faceRecognizerEvent"]
                if (event == "uf") {
                    val id = data["i"].toString()
                    FaceRecognizerController.updateFace(id)
                }
                if (event == "df") {
                    FaceRecognizerController.deleteFaces()
                }
                return
            }

            if (data.containsKey("yookassa")) {
                // The toast must be shown on the main thread, while this callback runs on a
                // background thread. An absent value becomes the fallback text, which
                // processReason maps to the generic message.
                UIThreadHelper.runOnUiThread {
                    Toast.makeText(applicationContext, processReason(data["yookassa"] ?: "Произошла ошибка"), Toast.LENGTH_LONG).show()
                }
            }

            // There is no return after the payment toast, so a message carrying both keys still
            // reaches this branch.
            if (data.containsKey("custom")) {
                val custom = JSONObject(data["custom"] as String)
                // The payload must contain an object "a". A "settings" flag inside it behaves like
                // the top-level one, and a "native" flag stops processing.
                if (!custom.has("a")) return
                val obj = custom.getJSONObject("a")
                if (obj.has("settings")) {
                    Log.wtf("PP", "Registering settings listener")
                    registerSettingsListener(applicationContext)
                    return
                }
                if (obj.has("native")) {
                    return
                }
                // Type 3 only decides, at the end, whether the keep-alive service is started.
                val isShowNotification = obj.has("t") && obj.getInt("t") == 3

                // Running detectors are stopped before the connection is set up, so neither keeps
                // running while a viewer connects.
                if (MotionDetectorService.isActive()) {
                    MotionDetectorService.stop(this)
                    Log.e("Push Processor service", "fromPushProccessor")
                }
                if (FaceDetectorService.isActive) {
                    FaceDetectorService.stop(this)
                }
                // NEW_TASK is required to start an activity from a service context. Any failure is
                // logged and ignored, so the connection still proceeds.
                if (obj.has("restart") && obj.getBoolean("restart")) {
                    try {
                        val intent = Intent(this, CameraModeActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    } catch (e: Exception) {
                        Log.d("Push Processor service", "openApp: error is $e")
                    }
                }

                if (obj.has("useCam2")) {
                    val newUseCam2 = obj.getBoolean("useCam2")
                    // checkDoubleCamera runs only while canCreateSecond is still unknown. The
                    // resulting choice is persisted to the shared preferences file.
                    if (canCreateSecond == null) FileManagerPlugin().checkDoubleCamera()
                    useCam2 = canCreateSecond ?: false && newUseCam2
                    flutterSp.edit { putBoolean("useCam2", useCam2) }
                    Log.w("CameraCheck", "UseCam2: $newUseCam2, canCreate: $canCreateSecond, useCamResult: $useCam2")
                }

                // Overlay permission lets an app start an activity from the background, so on SDK
                // 31+ with the camera screen hidden, TemporaryActivity takes the request.
                if (!CameraModeActivity.isCameraModeActivityVisible && Build.VERSION.SDK_INT >= 31 && Settings.canDrawOverlays(this)) {
                    openTemporaryActivity(obj)
                } else {
                    createNewConnection(obj)
                }

                // The keep-alive foreground service starts only below SDK 34, and only when the
                // request is not type 3.
                if (!isShowNotification && Build.VERSION.SDK_INT < 34) {
                    startForegroundService(Intent(this, KeepAliveService::class.java))
                    KeepAliveService.setActive(true)
                }
            }
        }
    }

    /**
     * A foreground service must call startForeground soon after it is started, or the system stops
     * the app.
     */
    fun startCameraConnectionService(json: String) {
        val intent = Intent(this, ViewerConnectionService::class.java).apply { putExtra("json_data", json) }
        startForegroundService(intent)
    }

    /**
     * Uses the same "json_data" extra as the service path, so either receiver gets the same
     * request JSON.
     */
    fun openTemporaryActivity(json: JSONObject) {
        val temporaryActivityIntent = Intent(this, TemporaryActivity::class.java).apply { putExtra("json_data", json.toString()) }
        temporaryActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(temporaryActivityIntent)
    }

    /**
     * Maps a payment failure code to a user-facing message. Unknown codes, including the fallback
     * used when the value is absent, get the generic retry message.
     */
    fun processReason(reason: String): String {
        return when(reason) {
            "3d_secure_failed" -> "Не пройдена аутентификация по 3-D Secure."
            "invalid_csc" -> "Неправильно указан код CVV2 (CVC2, CID)."
            "country_forbidden" -> "Нельзя заплатить банковской картой, выпущенной в этой стране."
            "expired_on_capture" -> "Истек срок списания оплаты у двухстадийного платежа."
            "invalid_card_number" -> "Неправильно указан номер карты."
            "expired_on_confirmation" -> "Истек срок оплаты."
            "insufficient_funds" -> "Недостаточно средств."
            else -> "При оплате произошла ошибка. Попробуйте снова"
        }
    }

    companion object {
        var webrtc: FlutterWebRTCPlugin? = null
        /**
         * The single active settings registration. It is removed before a new one is added, so
         * repeated registrations do not stack.
         */
        var listener: ListenerRegistration? = null
        var isSettingsListenerRegistered: Boolean = false

        /**
         * Does nothing without a signed-in user or while the flag says a listener is active. The
         * context is held weakly so the listener does not keep a service alive; once the context
         * is collected, the next snapshot removes the listener.
         */
        fun registerSettingsListener(ctx: Context) {
            val uid = FirebaseAuth.getInstance().uid ?: return
            if (isSettingsListenerRegistered) return
            val ctxRef = WeakReference<Context>(ctx)
            val docRef = FirebaseFirestore.getInstance().collection("s").document(uid)
            listener?.remove()
            // Each snapshot copies priority to default preferences. If fd or md is true, the face
            // or motion scheduler runs between the start and finish hour/minute fields; if false,
            // it is disabled; if missing, it is left unchanged. For example, sh=22, sm=0, fh=6,
            // fm=30 gives TimeOfDay(22, 0) and TimeOfDay(6, 30).
            listener = docRef.addSnapshotListener { it, error ->
                if (error != null) {
                    // An error only clears the flag. The callback continues, and with a null
                    // snapshot nothing is applied.
                    isSettingsListenerRegistered = false
                }
                val ctxReference = ctxRef.get()
                if (ctxReference == null) {
                    listener?.remove()
                    return@addSnapshotListener
                }
                try {
                    if (it != null) {
                        val md = it.getBoolean("md")
                        val fd = it.getBoolean("fd")
                        val priority = it.getString("priority")
                        PreferenceManager.getDefaultSharedPreferences(ctxReference).edit().putString("priority", priority).apply()
                        if (fd == true) {
                            Log.d("Push Processor service", "listened FD $this listener ${listener.hashCode()}")
                            // A missing or non-integer schedule field makes the cast throw. The
                            // catch below logs it, and the rest of this snapshot, including md and
                            // s, is skipped.
                            val fromSchedule = TimeOfDay((it["shFD"] as Long).toInt(), (it["smFD"] as Long).toInt())
                            val toSchedule = TimeOfDay((it["fhFD"] as Long).toInt(), (it["fmFD"] as Long).toInt())
                            FaceScheduler.schedule(ctxReference, fromSchedule, toSchedule, true)
                        } else if (fd == false) {
                            FaceScheduler.disable(ctxReference)
                        }
                        if (md == true) {
                            Log.d("Push Processor service", "listened MD $this listener ${listener.hashCode()}")
                            val fromSchedule = TimeOfDay((it["sh"] as Long).toInt(), (it["sm"] as Long).toInt())
                            val toSchedule = TimeOfDay((it["fh"] as Long).toInt(), (it["fm"] as Long).toInt())
                            MotionScheduler.schedule(ctxReference, fromSchedule, toSchedule, true)
                        } else if (md == false) {
                            MotionScheduler.disable(ctxReference)
                        }
                        // Sensitivity "s" is stored as a float in preferences and also applied to
                        // the background-subtraction detector at once.
                        if (it.contains("s")) {
                            val s = it.getDouble("s")!!
                            PreferenceManager.getDefaultSharedPreferences(ctxReference).edit().putFloat("s", s.toFloat()).apply()
                            BackgroundSubtractorDetector.areaFilt = s
                        }
                    }
                } catch (e: Exception) {
                    Log.wtf("WTF", e)
                }
            }
        }
    }
}
