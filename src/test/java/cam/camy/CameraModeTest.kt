/*
 * Robolectric tests of CameraModeActivity as opened through AfterSplashActivity with camera mode
 * stored. setUp signs in anonymously, grants camera and audio permissions plus the battery and
 * overlay exemptions, and sets flutter.iscamera, so each test starts from a camera mode that can
 * show the preview. Single tests withdraw one of these to reach an error path. Tests drive views
 * by id, answer the latest AlertDialog and idle the main looper so posted work runs. They then
 * check preferences, Firestore documents under the user's uid and started intents.
 */
package cam.camy

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import cam.camy.settings.XiaomiSettingsActivity
import cam.camy.usb.UsbCameraEnumerator
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.telriro.premiumhelper.PremiumHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers
import timber.log.Timber
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CameraModeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sp = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    private lateinit var uid: String
    /**
     * The signed-in user's document in collection u; it is re-evaluated on each use because uid
     * changes per test.
     */
    private val user get() = FirebaseFirestore.getInstance().collection("u").document(uid)

    @Before
    fun setUp() {
        // Signing out first gives each test a new anonymous uid.
        FirebaseAuth.getInstance().signOut()
        uid = FirebaseAuth.getInstance().signInAnonymously().result.user.uid
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations("cam.camy", true)
        ShadowSettings.setCanDrawOverlays(true)
        sp.edit { putBoolean("flutter.iscamera", true) }
    }

    /** The activities stay started: the next tests must not see camera mode open. */
    @After
    fun leaveCameraMode() {
        CameraModeActivity.isCameraModeActivityVisible = false
    }

    /** Camera mode as the app opens it: AfterSplashActivity with "flutter.iscamera" set. */
    private fun cameraMode(): CameraModeActivity {
        // The splash activity routes to camera mode because setUp set flutter.iscamera, and its
        // started intent builds the camera mode activity.
        val splash = Robolectric.buildActivity(AfterSplashActivity::class.java).setup().get()
        return Robolectric.buildActivity(CameraModeActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun CameraModeActivity.tap(id: Int) = findViewById<View>(id).performClick()

    /**
     * Clicks a button of the most recent AlertDialog, then idles so the answer's posted work
     * finishes before assertions.
     */
    private fun answer(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    @Test
    fun nameEditGoesToPrefsAndFirestore() {
        val activity = cameraMode()
        idle()
        // A typed name should reach the Flutter preferences as flutter.self_name and the user
        // document's name field.
        activity.findViewById<EditText>(R.id.camera_name_field).setText("Porch")
        idle()
        assertEquals("Porch", sp.getString("flutter.self_name", null))
        assertEquals("Porch", user.get().result.getString("name"))
    }

    @Test
    fun ecoModeDimsAndDoubleTapWakes() {
        val activity = cameraMode()
        // A typed sleep time of 5 minutes is stored in milliseconds: 5 * 60 * 1000 = 300000.
        activity.findViewById<EditText>(R.id.sleep_timer_field).setText("5")
        assertEquals(300000L, sp.getLong("dimTime", 0))
        activity.tap(R.id.eco_mode_button)
        val dimmer = activity.findViewById<Dimmer>(R.id.dimmer)
        assertEquals(View.VISIBLE, dimmer.visibility)
        // Eco mode dims the window to brightness 0.01 and hides the big preview.
        assertEquals(0.01f, activity.window.attributes.screenBrightness)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.big_camera_preview).visibility)
        // Two downs 150 ms apart with an up between them count as a double tap on the dimmer,
        // which restores the preview.
        for ((t, action) in listOf(0L to MotionEvent.ACTION_DOWN, 50L to MotionEvent.ACTION_UP, 150L to MotionEvent.ACTION_DOWN)) {
            dimmer.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10f, 10f, 0))
        }
        assertEquals(View.GONE, dimmer.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.big_camera_preview).visibility)
    }

    @Test
    fun accessRequestsAreAnsweredYesOrNo() {
        val activity = cameraMode()
        activity.tap(R.id.add_viewer_button)
        // Adding a viewer shows a QR code whose text ends with the user's uid.
        assertEquals("https://app.example/c/$uid", activity.findViewById<QrView>(R.id.qr_view).text)
        user.set(mapOf("name" to "Cam"))
        // Each request document in pr opens a dialog; the first request is accepted, the second
        // refused.
        user.collection("pr").document("v1").set(mapOf("name" to "Ann"))
        idle()
        answer(DialogInterface.BUTTON_POSITIVE)
        user.collection("pr").document("v2").set(mapOf("name" to "Bob"))
        idle()
        answer(DialogInterface.BUTTON_NEGATIVE)
        // Acceptance records the viewer under aa with value 100 and refusal adds nothing; both
        // request documents are deleted either way.
        assertEquals(mapOf("v1" to 100L), user.get().result.get("aa"))
        assertFalse(user.collection("pr").document("v1").get().result.exists())
        assertFalse(user.collection("pr").document("v2").get().result.exists())
    }

    @Test
    fun signOutDeletesTheAccountAndWipesData() {
        val activity = cameraMode()
        user.set(mapOf("name" to "Cam"))
        val file = File(app.filesDir, "x").apply { writeText("x") }
        // Sign-out asks for confirmation; after yes the user document, the account, app files and
        // Flutter preferences are gone and MainActivity is started.
        activity.tap(R.id.sign_out_button)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertFalse(user.get().result.exists())
        assertNull(FirebaseAuth.getInstance().uid)
        assertFalse(file.exists())
        assertTrue(sp.all.isEmpty())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun missingPermissionShowsTheIssueViewThatOpensAppSettings() {
        // Without audio permission the preview stays hidden and the issue view opens the app's
        // details settings.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = cameraMode()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.big_camera_preview).visibility)
        activity.tap(R.id.permission_issue_view)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun overlayDialogAsksForTheOverlayPermission() {
        // Withdrawing overlay permission shows the allow-window button; confirming its dialog
        // starts the overlay settings screen for a result with request code 15.
        ShadowSettings.setCanDrawOverlays(false)
        val activity = cameraMode()
        activity.tap(R.id.allowWindowButton)
        answer(DialogInterface.BUTTON_POSITIVE)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
        assertEquals(15, request.requestCode)
    }

    @Test
    fun usbSwitchWaitsForTheCameraThenUsesIt() {
        // No enumerator is left from an earlier test's application.
        ReflectionHelpers.setStaticField(UsbCameraEnumerator::class.java, "instance", null)
        val activity = cameraMode()
        val switch = activity.findViewById<SwitchCompat>(R.id.usb_camera_switch)
        // Turning the switch on with no USB camera attached shows a waiting dialog and leaves USB
        // disabled.
        switch.isChecked = true
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(UsbCameraEnumerator.isUsbEnabled())
        // A device attached through the shadow UsbManager and announced by the attach broadcast
        // should dismiss the dialog and enable USB.
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 14, 0, 0, "Maker", "Cam", "1.0", arrayOf(), null,
            false, false, false, false, true).build(IUsbSerialReader.Default())
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(UsbCameraEnumerator.isUsbEnabled())
        // Turning the switch off disables USB again at once.
        switch.isChecked = false
        assertFalse(UsbCameraEnumerator.isUsbEnabled())
    }

    @Test
    fun crownShowsUntilPaid() {
        // Built through controllers, so the test can later pause and resume the same activity.
        val controller = Robolectric.buildActivity(AfterSplashActivity::class.java).setup()
        val activity = Robolectric.buildActivity(CameraModeActivity::class.java, shadowOf(controller.get()).nextStartedActivity).setup()
        assertEquals(View.VISIBLE, activity.get().findViewById<View>(R.id.crown_button).visibility)
        // This brand has no help guide; both still ask for the offering.
        val offerings = mutableListOf<String?>()
        // A Timber tree collects the placement names logged when no offering screen exists; the
        // crown and the drawer's remove-ads row should each log one.
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                if (message.startsWith("no offering screen: ")) offerings += message.removePrefix("no offering screen: ")
            }
        })
        activity.get().tap(R.id.crown_button)
        activity.get().tap(R.id.remove_ads_llc)
        Timber.uprootAll()
        assertEquals(listOf("from_camera_mode", "from_camera_mode_drawer"), offerings)
        // Marking an active purchase and resuming should hide both purchase entry points.
        app.getSharedPreferences(PremiumHelper.PURCHASES, Context.MODE_PRIVATE).edit { putBoolean(PremiumHelper.ACTIVE_PURCHASE, true) }
        activity.pause().resume()
        assertEquals(View.GONE, activity.get().findViewById<View>(R.id.crown_button).visibility)
        assertEquals(View.GONE, activity.get().findViewById<View>(R.id.remove_ads_llc).visibility)
    }

    @Test
    fun viewerConnectedShowsTheLabelAndHelpHintUntilDisconnected() {
        // The brand is set so the help hint opens that brand's settings screen.
        ReflectionHelpers.setStaticField(Build::class.java, "BRAND", "Xiaomi")
        val activity = cameraMode()
        // A viewer connection shows the label; the help hint opens the settings screen and records
        // helpWasSeen, and disconnecting all viewers hides the label again.
        activity.onViewerConnection()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.viewer_connected_label).visibility)
        activity.tap(R.id.onboarding_toHelp)
        assertEquals(XiaomiSettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(sp.getBoolean("helpWasSeen", false))
        activity.onAllDisconnected()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.viewer_connected_label).visibility)
    }
}
