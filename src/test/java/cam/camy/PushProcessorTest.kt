/*
 * Delivers intents to PushProcessor as a Robolectric service and checks what each push does. A new
 * token is merged into the user's record, and a settings push listens to the settings document and
 * stores its values and schedules. A payment push shows a toast, and a viewer request goes to a
 * connections manager, TemporaryActivity or ViewerConnectionService, depending on the state the
 * test sets up. Each test signs in anonymously first. The managers, visibility flags, Firestore
 * listener and camera globals are reset afterwards, so no test leaks state into the next.
 */
package cam.camy

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import androidx.core.os.bundleOf
import androidx.preference.PreferenceManager
import cam.camy.motion.BackgroundSubtractorDetector
import cam.camy.motion.FaceDetectorService
import cam.camy.viewersconnections.ViewersConnectionsManager1
import cam.camy.viewersconnections.ViewersConnectionsManager2
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.json.JSONObject

@RunWith(RobolectricTestRunner::class)
class PushProcessorTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var uid: String

    @Before
    fun signIn() {
        FirebaseAuth.getInstance().signOut()
        uid = FirebaseAuth.getInstance().signInAnonymously().result.user.uid
    }

    @After
    fun reset() {
        ViewersConnectionsManager1.disconnectAll()
        ViewersConnectionsManager1.stopCamera()
        ViewersConnectionsManager2.disconnectAll()
        ViewersConnectionsManager2.clients.clear()
        CameraModeActivity.isCameraModeActivityVisible = false
        FaceDetectorService.isActive = false
        // Removes the Firestore listener that a settings push leaves behind.
        PushProcessor.listener?.remove()
        // Resets the global camera switches for the next test.
        useCam2 = false
        canCreateSecond = null
    }

    private fun deliver(intent: Intent) {
        // Runs create and one start command on a fresh service for each delivery, then idles the
        // main looper so that posted work finishes.
        Robolectric.buildService(PushProcessor::class.java, intent).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A data push: the pairs become string extras on an explicit intent.
     */
    private fun push(vararg data: Pair<String, String>) = deliver(Intent(app, PushProcessor::class.java).putExtras(bundleOf(*data)))

    @Test
    fun newTokenIsWrittenToTheCameraRecord() {
        val doc = FirebaseFirestore.getInstance().collection("u").document(uid)
        doc.set(mapOf("name" to "Garage"))
        // The new-token action carries the token as an extra.
        deliver(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-2"))
        // The token lands under f, and the existing name is kept.
        assertEquals(mapOf("name" to "Garage", "f" to "token-2"), doc.get().result.data)
    }

    @Test
    fun settingsPushListensToTheSettingsDocumentAndArmsTheSchedules() {
        // The push arrives before the settings document exists, and its listener picks up the
        // write below.
        push("settings" to "1")
        FirebaseFirestore.getInstance().collection("s").document(uid).set(mapOf(
            "fd" to true, "shFD" to 8, "smFD" to 15, "fhFD" to 20, "fmFD" to 0,
            "md" to true, "sh" to 22, "sm" to 0, "fh" to 6, "fm" to 30,
            "priority" to "face", "s" to 1500.5))
        // Idling the main looper delivers the snapshot to the listener.
        shadowOf(Looper.getMainLooper()).idle()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // shFD is stored under the key startHourFD.
        assertEquals(8, prefs.getInt("startHourFD", -1))
        assertEquals("face", prefs.getString("priority", null))
        // s is stored as a float, and 1500.5 fits a float exactly.
        assertEquals(1500.5f, prefs.getFloat("s", 0f))
        // The detector's area filter takes the same value as a double.
        assertEquals(1500.5, BackgroundSubtractorDetector.areaFilt)
        // fd and md are both switched on, so at least two alarms are scheduled.
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size >= 2)
    }

    @Test
    fun paymentPushShowsItsReason() {
        push("yookassa" to "insufficient_funds")
        // The toast shows the Russian message for insufficient_funds.
        assertEquals("Недостаточно средств.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun viewerRequestStopsTheFaceDetectorAndReachesTheConnectionsManager() {
        // Marks the face detector as running, so the request has to stop it.
        FaceDetectorService.isActive = true
        push("custom" to """{"a":{"v":"viewer-1","h":480,"s":"environment"}}""")
        // The viewer request stops FaceDetectorService.
        assertEquals(FaceDetectorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // The request leaves manager 1 with an active connection.
        assertTrue(ViewersConnectionsManager1.hasActiveConnections)
    }

    @Test
    fun requestForBothCamerasGoesToTheCamera2ManagerWhenTwoCanBeOpen() {
        // The second camera is reported as openable, so a useCam2 request goes to manager 2.
        canCreateSecond = true
        push("custom" to """{"a":{"v":"viewer-2","h":480,"s":"user","useCam2":true}}""")
        // The request's useCam2 flag is saved in the Flutter preferences.
        assertTrue(app.getSharedPreferences("FlutterSharedPreferences", 0).getBoolean("useCam2", false))
        assertTrue(ViewersConnectionsManager2.hasActiveConnections)
    }

    @Test
    fun withTheOverlayPermissionTheRequestOpensTemporaryActivity() {
        // With overlay permission, the request opens an activity instead of connecting directly.
        ShadowSettings.setCanDrawOverlays(true)
        push("custom" to """{"a":{"v":"viewer-3","h":480,"s":"environment"}}""")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(TemporaryActivity::class.java.name, started.component!!.className)
        // The request JSON is forwarded under json_data and keeps the viewer id.
        assertEquals("viewer-3", JSONObject(started.getStringExtra("json_data")!!).getString("v"))
    }

    @Test
    fun whileCameraModeIsOpenTheRequestGoesThroughViewerConnectionService() {
        // While camera mode is on screen, the request is routed to ViewerConnectionService.
        CameraModeActivity.isCameraModeActivityVisible = true
        push("custom" to """{"a":{"v":"viewer-4","h":480,"s":"environment"}}""")
        val started = shadowOf(app).nextStartedService
        assertEquals(ViewerConnectionService::class.java.name, started.component!!.className)
        // The service receives the same request JSON under json_data.
        assertEquals("viewer-4", JSONObject(started.getStringExtra("json_data")!!).getString("v"))
    }
}
