/*
 * Runs the camera-side screen: it can appear over the lock screen and wake the display, shows a
 * large preview with an auto-advancing pager, and dims the screen after an idle time stored in
 * shared preferences. Lifecycle callbacks drive a stepped setup chain in checkSettings. It asks
 * for camera and microphone, then for the battery-optimization exemption, then marks setup
 * finished, advancing one step per call from onStart, onResume and each permission or activity
 * result. While viewer adding is on, a Firestore snapshot listener on the user's pr collection
 * turns each request into a yes/no dialog, and approval writes the requester into the aa map in a
 * transaction. startPreview and stopPreview are the shared switch that the preview view and the
 * timers follow, and a side drawer holds the name, sleep timer, USB switch, device-specific help
 * and account deletion.
 */
package cam.camy

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.net.toUri
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager2.widget.ViewPager2

import cam.camy.motion.FaceDetectorService
import cam.camy.motion.FaceScheduler
import cam.camy.motion.MotionDetectorService
import cam.camy.motion.MotionScheduler
import cam.camy.onboarding.ViewPagerAdapter
import cam.camy.onboarding.ViewPagerCallbackManager
import cam.camy.ph.PhUtils
import cam.camy.settings.HuaweiSettingsActivity
import cam.camy.settings.OnePlusSettingsActivity
import cam.camy.settings.RealmeSettingsActivity
import cam.camy.settings.SamsungSettingsActivity
import cam.camy.settings.TecnoSettingsActivity
import cam.camy.settings.VivoSettingsActivity
import cam.camy.settings.XiaomiSettingsActivity
import cam.camy.usb.UsbCameraEnumerator
import cam.camy.viewersconnections.ViewersConnectionsManager1
import cam.camy.viewersconnections.ViewersConnectionsManager2

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot

import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.Dispatchers

/**
 * The activity is its own attach listener (notch insets), Firestore listener (access requests),
 * drawer listener and USB switch listener, so all these callbacks share the fields below.
 */
class CameraModeActivity : AppCompatActivity(), View.OnAttachStateChangeListener, com.google.firebase.firestore.EventListener<QuerySnapshot?>, DrawerLayout.DrawerListener, CompoundButton.OnCheckedChangeListener {

    private val cameraNameField: EditText by lazy { findViewById(R.id.camera_name_field) }
    private val sleepTimerField: EditText by lazy { findViewById(R.id.sleep_timer_field) }
    /**
     * Every value this screen persists lives in this one private preferences file, under the key
     * names used below.
     */
    private val flutterSp: SharedPreferences by lazy { this.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE) }
    private val bigPreview: FrameLayout by lazy { findViewById(R.id.big_camera_preview) }
    private val dimmer: Dimmer by lazy { findViewById(R.id.dimmer) }
    private val drawer: DrawerLayout by lazy { findViewById(R.id.root) }
    private val onboardingToHelp by lazy { findViewById<ConstraintLayout>(R.id.onboarding_toHelp) }
    private val menu: ImageButton by lazy { findViewById(R.id.menu_button) }
    private val mainNotchSpace: View by lazy { findViewById(R.id.notch_space) }
    private val drawerNotchSpace: View by lazy { findViewById(R.id.notch_space_2) }
    private val qrView: QrView by lazy { findViewById(R.id.qr_view) }
    private val usbCameraSwitch: SwitchCompat by lazy { findViewById(R.id.usb_camera_switch) }
    private val viewerConnectedLabel: TextView by lazy { findViewById(R.id.viewer_connected_label) }
    private val helpButton: LinearLayoutCompat by lazy { findViewById(R.id.settings_help) }
    private val removeAdsDrawer: LinearLayoutCompat by lazy { findViewById(R.id.remove_ads_llc) }
    private val helpMenu: ImageButton by lazy { findViewById(R.id.help_button) }
    private val crownButton: ImageButton by lazy { findViewById(R.id.crown_button) }
    private val allowWindowButton: Button by lazy { findViewById(R.id.allowWindowButton) }

    private val helpText: TextView by lazy { findViewById(R.id.settings_help_label) }
    private val viewPager2 by lazy { findViewById<ViewPager2>(R.id.viewPager2) }
    /**
     * Idle time before dimming, in milliseconds, defaulting to 60000 (one minute); the sleep-timer
     * field shows it in whole minutes.
     */
    private var dimTimerTime: Long
        get() = flutterSp.getLong("dimTime", 60000L)
        set(value) {
            flutterSp.edit { putLong("dimTime", value) }
        }

    private val issueView: LinearLayoutCompat by lazy { findViewById(R.id.permission_issue_view) }
    /**
     * At most one dim task is pending, because startDimTimer cancels this one before replacing it.
     */
    private var dimTimer: Timer? = null
    /**
     * Non-null exactly while viewer adding is on; toggleViewerAdding uses the null check as its
     * mode flag, and onStop clears it.
     */
    private var permissionRequestsListener: ListenerRegistration? = null
    /**
     * Holds the ids of request documents whose dialog is open, so repeat snapshots of the same
     * request do not stack dialogs; an id is dropped once answered.
     */
    private val alreadyAsked: MutableSet<String> = mutableSetOf()
    /**
     * A cancelled java.util.Timer cannot schedule again, so startVPTimer replaces this object
     * instead of reusing it.
     */
    private var viewPager2Timer = Timer()
    /**
     * Starts at -1 so that the first checkSettings call, which pre-increments, runs step 0.
     */
    private var checkSettingsStep = -1

    companion object {
        /**
         * Weak, so this static slot does not keep a finished activity alive; onDestroy compares
         * against it to tell whether a newer instance has taken over.
         */
        var instance: WeakReference<CameraModeActivity>? = null
        /**
         * True between onStart and onStop.
         */
        var isCameraModeActivityVisible = false;

        var isEmui8 = false
        /**
         * Reads the system property by reflection; any failure yields false. The result is also
         * stored in isEmui8.
         */
        fun isSupportedEmui(): Boolean {
            return try {
                val systemProperties = Class.forName("android.os.SystemProperties")
                val method: Method = systemProperties.getMethod("get", String::class.java)
                var firmware = method.invoke(systemProperties, "ro.build.version.emui") as String
                if (firmware.startsWith("EmotionUI_")) {
                    // The prefix checked above is ten characters long, so this leaves only the
                    // version. The major number is what comes before the first dot: 10.1.0 gives
                    // 10, which passes the threshold of 8, while empty or non-numeric text gives 0
                    // and fails.
                    firmware = firmware.substring(10, firmware.length)
                }
                isEmui8 = (firmware.substringBefore('.').toIntOrNull() ?: 0) >= 8
                isEmui8
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Each vendor check like this one matches brand or manufacturer ignoring case, or the name
         * anywhere in the build fingerprint; any one of the three is enough.
         */
        fun isXiaomi(): Boolean {
            if (Build.BRAND.equals("xiaomi", true)) return true
            if (Build.MANUFACTURER.equals("xiaomi", true)) return true
            if (Build.FINGERPRINT.contains("xiaomi", true)) return true
            return false
        }

        /**
         * Same three-way test as isXiaomi, on lowercased values.
         */
        fun isOnePlus(): Boolean {
            if (Build.BRAND.lowercase(Locale.ROOT).equals("oneplus", true)) return true
            if (Build.MANUFACTURER.lowercase(Locale.ROOT).equals("oneplus", true)) return true
            if (Build.FINGERPRINT.lowercase(Locale.ROOT).contains("oneplus", true)) return true
            return false
        }

        /**
         * Unlike the other checks, this one needs API 30 (R) or newer and looks only at the
         * manufacturer, compared exactly after English lowercasing.
         */
        fun isSamsung11() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Build.MANUFACTURER.lowercase(Locale.ENGLISH) == "samsung"

        fun isVivo(): Boolean {
            if (Build.BRAND.equals("vivo", true)) return true
            if (Build.MANUFACTURER.equals("vivo", true)) return true
            if (Build.FINGERPRINT.contains("vivo", true)) return true
            return false
        }

        fun isTecno(): Boolean {
            if (Build.BRAND.equals("tecno", true)) return true
            if (Build.MANUFACTURER.equals("tecno", true)) return true
            if (Build.FINGERPRINT.contains("tecno", true)) return true
            return false
        }

        fun isRealme(): Boolean {
            if (Build.BRAND.equals("realme", true)) return true
            if (Build.MANUFACTURER.equals("realme", true)) return true
            if (Build.FINGERPRINT.contains("realme", true)) return true
            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lets the activity show over the keyguard and turn the screen on. API 27 added activity
        // methods for this; older versions use the window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }

        // When opened from the recents list, the activity closes at once, before instance or any
        // view is set up.
        if ((intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            finish()
            return
        }

        // Registered before any view work; onDestroy checks this reference before clearing the
        // shared page callback.
        instance = WeakReference(this)
        setContentView(R.layout.camera_mode_activity)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Notch insets are read once the root view is attached; display cutouts exist only
            // from API 28.
            drawer.addOnAttachStateChangeListener(this)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and up, an active TemporarySerice is stopped as soon as this screen opens.
            if (TemporarySerice.isActive()) {
                TemporarySerice.stop(this)
            }
        }

        // Runs on the main thread. It refreshes and loads the camera model first, and only then
        // hooks the name field so that edits reach updateName.
        launch(Dispatchers.Main) {
            CameraModel.updateName()
            CameraModel.load()
            cameraNameField.onTextChanged(::updateName)
        }
        CameraModel.cameraName.observe(this) {
            cameraNameField.setText(it)
        }
        CameraModel.cameraName.observe(this) {
            cameraNameField.setText(it)
        }
        try {
            // When overlay permission is already granted, the button is hidden but keeps its
            // space. INVISIBLE still counts as not VISIBLE in checkSettings, and errors here leave
            // the button shown.
            if (Settings.canDrawOverlays(this)) {
                allowWindowButton.visibility = View.INVISIBLE
            }
        } catch (e: Exception) {
        }


        findViewById<LinearLayoutCompat>(R.id.eco_mode_button).setOnClickListener {
            Log.d("dim_test", "dim")
            dim()
        }

        findViewById<LinearLayoutCompat>(R.id.add_viewer_button).setOnClickListener {
            toggleViewerAdding()
        }

        findViewById<LinearLayoutCompat>(R.id.sign_out_button).setOnClickListener {
            signOut()
        }

        findViewById<LinearLayoutCompat>(R.id.settings_button).setOnClickListener {
            PhUtils.openPhSettings(this)
        }

        allowWindowButton.setOnClickListener {
            permissionDialog()
        }

        // Content draws behind the system bars, which become transparent; the notch spacers sized
        // in onViewAttachedToWindow keep content clear of the cutout.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        @Suppress("DEPRECATION")
        window.navigationBarColor = Color.TRANSPARENT
        @Suppress("DEPRECATION")
        window.statusBarColor = Color.TRANSPARENT
        menu.setOnClickListener {
            // Hides the menu button before opening the drawer; onDrawerOpened hides it too, and
            // onDrawerClosed shows it again.
            menu.visibility = if (it.visibility == View.GONE) View.VISIBLE else View.GONE
            drawer.openDrawer(Gravity.LEFT)
        }
        drawer.setScrimColor(Color.TRANSPARENT)
        drawer.addDrawerListener(this)
        sleepTimerField.onTextChanged(this::updateSleepTimer)
        // Shows the stored time in whole minutes, truncating: 90000 ms appears as 1.
        sleepTimerField.setText((dimTimerTime / 60000L).toString())
        dimmer.setOnClickListener(null)
        // Taps on the dimmer overlay go through its callback, which restores brightness and the
        // preview.
        dimmer.callback = { undim() }
        // The checked state is set before the listener is attached, so restoring the saved state
        // does not open the USB waiting dialog.
        usbCameraSwitch.isChecked = UsbCameraEnumerator.isUsbEnabled()
        usbCameraSwitch.setOnCheckedChangeListener(this)
        findViewById<TextView>(R.id.usb_camera_label)?.text = ("USB" + "-" + getString(R.string.camera))
        issueView.setOnClickListener {
            // Opens this app's system details page, where missing permissions or the battery
            // setting can be changed.
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", "cam.camy", null)
            })
        }
        PhUtils.wasMainActivityCreated = true
        setupSettingsHelp()

        // Inclusive range: API 31 through 33 only.
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.S..Build.VERSION_CODES.TIRAMISU) {
            KeepAliveService.init(this)
        }

        // Stored globally. Each page selection shows an interstitial and restarts the ten-second
        // auto-advance, so the countdown always starts from the latest page change.
        ViewPagerCallbackManager.onPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                PhUtils.showInterstitialAd(this@CameraModeActivity)
                startVPTimer()
            }
        }
    }

    /**
     * Schedules a single advance ten seconds out; the page callback set in onCreate calls this
     * again on each page selection.
     */
    private fun startVPTimer() {
        viewPager2Timer.cancel()
        // With no adapter there is nothing to advance. The old timer is already cancelled, so
        // auto-advance stays off.
        if (viewPager2.adapter == null) {
            Log.e("startVPTimer", "Adapter is not set for ViewPager2")
            return
        }
        viewPager2Timer = Timer()
        viewPager2Timer.schedule(object : TimerTask() {
            override fun run() {
                // TimerTask runs on the timer's background thread, so the pager is touched only on
                // the UI thread.
                runOnUiThread {
                    try {
                        val adapter = viewPager2.adapter
                        val currentItem = viewPager2.currentItem
                        val itemCount = adapter?.itemCount
                        // On the last page it reshuffles and jumps to page 0; otherwise it steps
                        // one page ahead. With 3 items, page 2 goes to 0 and page 0 goes to 1. A
                        // null item count takes the step-ahead branch.
                        if (itemCount != null && currentItem == itemCount - 1) {
                            // Loop back to the first item
                            (viewPager2.adapter as ViewPagerAdapter).shuffleStrings()
                            viewPager2.setCurrentItem(0, true)
                        } else {
                            viewPager2.setCurrentItem(currentItem + 1, true)
                        }
                    } catch (e: Exception) {
                        Log.d("CameraModeActivity", "startVPTimer error $e")
                    }
                }
            }
        }, 10000)
    }

    private fun hideKeyboard() {
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Every touch-down anywhere on the screen first hides the soft keyboard, then passes the
        // event on unchanged.
        if (ev.action == MotionEvent.ACTION_DOWN) hideKeyboard()
        return super.dispatchTouchEvent(ev)
    }

    override fun onStart() {
        super.onStart()
        // Each onStart advances the setup chain and resets dimming, which also restarts the
        // preview and its timers.
        checkSettings()
        undim()
        isCameraModeActivityVisible = true;
    }

    override fun onResume() {
        super.onResume()
        // onStart and onResume both call checkSettings, so a single start advances the chain by
        // two steps.
        checkSettings()

        val hasActivePurchase = PhUtils.hasActivePurchase()
        // The upgrade entry points show only while there is no active purchase, and this is
        // rechecked on every resume.
        crownButton.visibility = if (!hasActivePurchase) View.VISIBLE else View.GONE
        removeAdsDrawer.visibility = if (!hasActivePurchase) View.VISIBLE else View.GONE
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen ends the preview and viewer adding; the dim timer is not cancelled
        // here.
        stopPreview()
        permissionRequestsListener?.remove()
        permissionRequestsListener = null
        isCameraModeActivityVisible = false;
    }

    /**
     * Called when a viewer connects: it hides the preview and shows the connected label. The help
     * hint appears only if help was never opened and this device got a help entry in
     * setupSettingsHelp.
     */
    fun onViewerConnection() {
        CameraModel.update()
        stopPreview()
        viewerConnectedLabel.visibility = View.VISIBLE
        val helpWasSeen = flutterSp.getBoolean("helpWasSeen", false)
        if (!helpWasSeen && helpButton.visibility == View.VISIBLE) {
            onboardingToHelp.visibility = View.VISIBLE
        }
    }

    /**
     * Undimming also restarts the preview and the dim countdown.
     */
    fun onAllDisconnected() {
        undim()
        viewerConnectedLabel.visibility = View.GONE
    }

    private fun setupSettingsHelp() {
        Log.d("Device", "${Build.BRAND} ${Build.MANUFACTURER} ${Build.DEVICE}")
        crownButton.setOnClickListener {
            PhUtils.showPremiumOffering(this, "from_camera_mode")
        }
        removeAdsDrawer.setOnClickListener {
            PhUtils.showPremiumOffering(this, "from_camera_mode_drawer")
        }
        when {
            isSupportedEmui() -> helpText.text = "Huawei Help"
            isXiaomi() -> helpText.text = "Xiaomi Help"
            isSamsung11() -> helpText.text = "Samsung Help"
            isOnePlus() -> helpText.text = "OnePlus Help"
            isVivo() -> helpText.text = "Vivo Help"
            isTecno() -> helpText.text = "Tecno Help"
            isRealme() -> helpText.text = "Realme Help"
            else -> {
                helpButton.visibility = View.GONE
                helpMenu.visibility = View.GONE
                onboardingToHelp.visibility = View.GONE
                return
            }
        }
        helpButton.setOnClickListener { showSettingsHelp() }
        helpMenu.setOnClickListener { showSettingsHelp() }
        onboardingToHelp.setOnClickListener { showSettingsHelp() }
    }

    private fun showSettingsHelp() {
        PhUtils.ignoreNextAppStart()
        when {
            isSupportedEmui() -> startActivity(Intent(this, HuaweiSettingsActivity::class.java))
            isXiaomi() -> startActivity(Intent(this, XiaomiSettingsActivity::class.java))
            isSamsung11() -> startActivity(Intent(this, SamsungSettingsActivity::class.java))
            isOnePlus() -> startActivity(Intent(this, OnePlusSettingsActivity::class.java))
            isVivo() -> startActivity(Intent(this, VivoSettingsActivity::class.java))
            isTecno() -> startActivity(Intent(this, TecnoSettingsActivity::class.java))
            isRealme() -> startActivity(Intent(this, RealmeSettingsActivity::class.java))
        }
        // Opening any help screen marks help as seen, which keeps the onboarding hint from
        // returning in onViewerConnection.
        onboardingToHelp.visibility = View.GONE
        flutterSp.edit { putBoolean("helpWasSeen", true) }
    }

    /**
     * The issue bar shows when camera or microphone permission is missing or the app is not exempt
     * from battery optimization; the checks stop at the first failure.
     */
    private fun checkIssueButtonVisibility() {
        if (!isPermitted(Manifest.permission.CAMERA)) {
            issueView.visibility = View.VISIBLE
        } else if (!isPermitted(Manifest.permission.RECORD_AUDIO)) {
            issueView.visibility = View.VISIBLE
        } else if (!(getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations("cam.camy")) {
            issueView.visibility = View.VISIBLE
        } else {
            issueView.visibility = View.GONE
        }
    }

    /**
     * Each call first syncs the preview with the issue bar and the overlay button, then runs the
     * next setup step.
     */
    private fun checkSettings() {
        checkIssueButtonVisibility()
        // The preview runs only when neither the issue bar nor the overlay button is VISIBLE;
        // INVISIBLE does not block it.
        if (issueView.visibility == View.VISIBLE || allowWindowButton.visibility == View.VISIBLE) {
            stopPreview()
        } else {
            startPreview()
        }
        // Steps: 0 requests any missing camera or microphone permission, 1 asks for the battery
        // exemption, 2 marks setup finished. A step with nothing to do recurses straight into the
        // next one. A step that opens a prompt waits for onRequestPermissionsResult or
        // onActivityResult to call back in. From step 2, the next call reaches the else branch and
        // resets the counter to 0, so the call after that runs step 1.
        when (++checkSettingsStep) {
            0 -> {
                val permissionsToRequest = mutableListOf<String>()
                if (!isPermitted(Manifest.permission.CAMERA)) {
                    permissionsToRequest.add(Manifest.permission.CAMERA)
                }
                if (!isPermitted(Manifest.permission.RECORD_AUDIO)) {
                    permissionsToRequest.add(Manifest.permission.RECORD_AUDIO)
                }
                if (permissionsToRequest.isNotEmpty()) {
                    // Request code 222 is not checked in onRequestPermissionsResult, which
                    // continues the chain for any result.
                    requestPermissions(permissionsToRequest.toTypedArray(), 222)
                } else {
                    checkSettings() // Continue to the next step now that permissions have been granted
                }
            }
            1 -> {
                try {
                    val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
                    if (!powerManager.isIgnoringBatteryOptimizations("cam.camy")) {
                        // Request code 1435 is matched in onActivityResult to resume the chain; if
                        // the intent cannot start, the catch moves on.
                        val intent = Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS").setData("package:cam.camy".toUri())
                        startActivityForResult(intent, 1435)
                    } else {
                        checkSettings() // Continue to the next step if battery optimization ignored
                    }
                } catch (e: Exception) {
                    checkSettings() // Continue to the next step on exception
                }
            }
            2 -> {
                // Only the first time through does this step set the flag and recurse. Once the
                // flag is set, the step ends here and the counter stays at 2.
                if (!flutterSp.getBoolean("flutter.is_setup_finished", false)) {
                    flutterSp.edit { putBoolean("flutter.is_setup_finished", true) }
                    checkSettings()
                }
            }
            else -> {
                // Restart the cycle
                checkSettingsStep = 0
            }
        }
    }

    /**
     * Closes the drawer without animation and locks it, so it cannot be swiped open under the
     * overlay. It then drops brightness to 0.01 and stops the preview and the pager timer.
     */
    private fun dim() {
        drawer.closeDrawer(Gravity.LEFT, false)
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        dimmer.visibility = View.VISIBLE
        window.attributes = window.attributes.apply { screenBrightness = 0.01f }
        stopPreview()
    }

    private fun undim() {
        // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting.
        window.attributes = window.attributes.apply { screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE }
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        dimmer.visibility = View.GONE
        // startPreview also restarts the dim timer, so each undim begins a fresh idle countdown.
        startPreview()
    }

    private fun updateSleepTimer(s: String) {
        // Converts minutes to milliseconds: 5 gives 300000. Non-numeric or empty text counts as 1
        // minute, while 0 or negative input is ignored and the stored time is kept.
        val time = (s.toIntOrNull() ?: 1) * 60000L
        if (time <= 0L) return
        dimTimerTime = time
        startDimTimer()
    }

    private fun startDimTimer() {
        dimTimer?.cancel()
        // Fires once after dimTimerTime; nothing reschedules it until startPreview or a
        // sleep-timer edit.
        dimTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    Log.d("dim_test", "dim")
                    runOnUiThread { dim() }
                }
            }, dimTimerTime)
        }
    }

    private fun toggleViewerAdding() {
        // The listener's presence is the on/off state. Turning on hides the preview, puts a code
        // built from the user id into the QR view and starts listening for access requests.
        // Without a signed-in user, nothing happens.
        if (permissionRequestsListener == null) {
            val id = FirebaseAuth.getInstance().uid ?: return
            stopPreview()
            qrView.text = "https://app.example/c/$id"
            // Snapshots of u/<uid>/pr arrive in onEvent on this activity.
            permissionRequestsListener = FirebaseFirestore.getInstance().collection("u").document(id).collection("pr").addSnapshotListener(this)
            drawer.closeDrawer(Gravity.LEFT)
        } else {
            permissionRequestsListener?.remove()
            permissionRequestsListener = null
            startPreview()
            drawer.closeDrawer(Gravity.LEFT)
        }
    }

    private fun startPreview() {
        // Showing the preview restarts both the dim countdown and the pager's auto-advance.
        bigPreview.visibility = View.VISIBLE
        startDimTimer()
        try {
            startVPTimer()
        } catch(e: Exception) {
            Log.d("startVPTimer", "start preview error $e")
        }
    }

    private fun stopPreview() {
        // Stops only the pager auto-advance; the dim timer keeps running, so the screen still dims
        // on schedule.
        viewPager2Timer.cancel()
        bigPreview.visibility = View.GONE
    }

    private fun signOut() {
        // Confirming runs deleteAccount, which removes the account's document and local data, not
        // just the session.
        AlertDialog.Builder(this, R.style.CamyAlertDialog).setTitle(R.string.clear_data_dialog_title).setMessage(R.string.log_out_dialog_body).setPositiveButton(R.string.yes) { dialog, _ ->
            deleteAccount()
            dialog.dismiss()
        }.setNegativeButton(R.string.no) { dialog, _ -> dialog.dismiss() }.show()
        PhUtils.skipNextTransitionInterstitial()
    }

    private fun updateName(s: String) {
        // Blank names are ignored, so clearing the field keeps the last stored name. Otherwise the
        // name is saved, set on the current camera if there is one, and pushed with update(true).
        if (s.isBlank()) return
        flutterSp.edit { putString("flutter.self_name", s) }
        CameraModel.current?.setName(s)
        CameraModel.update(true)
    }

    private fun clearAppDataManually() {
        // Clears preferences and the app's cache, files and external cache. It also stops both
        // timers and the global page callback, so nothing keeps firing after the clear.
        flutterSp.edit().clear().apply()
        cacheDir.deleteRecursively()
        dimTimer?.cancel()
        viewPager2Timer.cancel()
        ViewPagerCallbackManager.onPageChangeCallback = null
        filesDir.deleteRecursively()
        externalCacheDir?.deleteRecursively()
    }

    private fun deleteAccount() {
        val auth = FirebaseAuth.getInstance()
        val id = auth.uid ?: return
        stopPreview()
        // Motion and face scheduling and their services are stopped before the delete is sent.
        MotionScheduler.disable(this)
        MotionDetectorService.stop(this)
        Log.e("Push Processor service", "fromCamModeDeleteAcc")
        FaceScheduler.disable(this)
        FaceDetectorService.stop(this)
        // The listener runs on completion whether the delete succeeded or failed. Either way the
        // user is signed out, local data is cleared and the main screen opens in a fresh task.
        FirebaseFirestore.getInstance().collection("u").document(id).delete().addOnCompleteListener {
            auth.signOut()
            clearAppDataManually()
            Intent(this, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK).let {
                finish()
                startActivity(it)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        dimTimer?.cancel()
        viewPager2Timer.cancel()
        // The page callback holds this activity; a newer instance has set its own.
        if (instance?.get() === this) ViewPagerCallbackManager.onPageChangeCallback = null
    }

    override fun onEvent(querySnapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
        // Removed documents are skipped. Added or modified ones open a dialog unless their id is
        // already awaiting an answer.
        querySnapshot?.documentChanges?.filterNot { it.type == DocumentChange.Type.REMOVED }?.map { it.document }?.forEach {
            if (alreadyAsked.add(it.id)) {
                // A request without a string name shows the literal text null.
                val name = it.data["name"] as? String ?: "null"
                // The dialog cannot be dismissed by back or an outside tap. Either button deletes
                // the request document and frees its id; only yes records the requester through
                // addAllowed.
                AlertDialog.Builder(this, R.style.CamyAlertDialog).setTitle(getString(R.string.access_request_from) + " " + name).setMessage(getString(R.string.access_request_desc, name)).setCancelable(false).setPositiveButton(R.string.yes) { dialog, _ ->
                    addAllowed(it.id)
                    alreadyAsked.remove(it.id)
                    it.reference.delete()
                    dialog.dismiss()
                }.setNegativeButton(R.string.no) { dialog, _ ->
                    alreadyAsked.remove(it.id)
                    it.reference.delete()
                    dialog.dismiss()
                }.show()
            }
        }
    }

    private fun addAllowed(id: String) {
        // A read-modify-write inside a transaction, so concurrent changes to aa are not lost. A
        // missing or non-map field starts empty, the requester id is put with value 100, and the
        // whole map is written back.
        val uid = FirebaseAuth.getInstance().uid ?: return
        val firestore = FirebaseFirestore.getInstance()
        val ref = firestore.collection("u").document(uid)
        firestore.runTransaction<Void?> { transaction ->
            val snapshot = transaction.get(ref)
            val allowed = snapshot.data?.get("aa") as? Map<String, Any> ?: mapOf()
            transaction.update(ref, mapOf("aa" to allowed.toMutableMap().apply { put(id, 100) }))
            null
        }
    }

    private fun permissionDialog() {
        // The brightness override is cleared before the dialog, so it shows at system brightness.
        window.attributes = window.attributes.apply { screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE }

        AlertDialog.Builder(this, R.style.CamyAlertDialog)
            .setTitle(getString(R.string.remote_access))
            .setMessage(getString(R.string.remote_access_desc))
            .setCancelable(true)
            .setPositiveButton(getString(R.string.provide_access)) { dialog, _ ->
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, "package:$packageName".toUri())
                PhUtils.ignoreNextAppStart()
                // Request code 15 is checked in onActivityResult, which hides the button once
                // overlay drawing is allowed.
                startActivityForResult(intent, 15)
                dialog.dismiss()
            }.show()
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
    }

    override fun onDrawerOpened(drawerView: View) {
        // Opening the drawer refreshes the camera name, hides the menu button and restores system
        // brightness.
        CameraModel.updateName()
        menu.visibility = View.GONE
        window.attributes = window.attributes.apply { screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE }
    }

    override fun onDrawerClosed(drawerView: View) {
        menu.visibility = View.VISIBLE
        print("clearing focus")
        // Clearing focus ends any edit in the name and sleep-timer fields when the drawer closes.
        cameraNameField.clearFocus()
        sleepTimerField.clearFocus()
    }

    override fun onDrawerStateChanged(newState: Int) {
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Turning the switch off disables USB immediately; the Unit result of the call just ends
        // the method.
        if (!isChecked) return UsbCameraEnumerator.setUsbEnabled(false)

        // Turning the switch on leaves USB disabled until the enumerator's callback runs. Cancel
        // disables it and unchecks the switch, which calls back into this method with false.
        val dialog = AlertDialog.Builder(this, R.style.CamyAlertDialog).setTitle("Waiting for USB camera").setMessage("Connect your USB camera and grant permission when asked...").setNeutralButton("Cancel") { dialog, _ ->
            UsbCameraEnumerator.setUsbEnabled(false)
            usbCameraSwitch.isChecked = false
            dialog.dismiss()
        }.show()

        // An enumerator is created only when none exists; instance is read again afterwards to
        // attach the callback.
        if (UsbCameraEnumerator.instance == null) {
            UsbCameraEnumerator(this, null)
        }

        UsbCameraEnumerator.instance?.setCallback {
            UsbCameraEnumerator.setUsbEnabled(true)
            dialog.dismiss()
            // Once a USB camera is ready, every viewer is disconnected and the current camera is
            // released in whichever manager useCam2 selects.
            if (useCam2) {
                ViewersConnectionsManager2.disconnectAll()
                ViewersConnectionsManager2.disposeCamera()
            } else {
                ViewersConnectionsManager1.disconnectAll()
                ViewersConnectionsManager1.disposeCamera()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The camera is started when the request included CAMERA and returned results; the chain
        // continues for every request code.
        if (grantResults.isNotEmpty() && Manifest.permission.CAMERA in permissions) {
            CameraApi.startCamera(this)
        }
        checkSettings()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the battery-exemption request resumes the chain here; errors from the overlay check
        // are ignored.
        if (requestCode == 1435) checkSettings()
        try {
            if (requestCode == 15 && Settings.canDrawOverlays(this)) {
                allowWindowButton.visibility = View.INVISIBLE
            }
        } catch (e: Exception) {}
    }

    override fun onActivityReenter(resultCode: Int, data: Intent?) {
        // Returning from an activity transition also advances the setup chain.
        super.onActivityReenter(resultCode, data)
        checkSettings()
    }

    override fun onViewAttachedToWindow(v: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Uses the cutout's safe top inset; when it is null or zero, the spacer sizes from the
            // layout stay as they are.
            val topInset = v.rootWindowInsets?.displayCutout?.safeInsetTop
            if (topInset != null && topInset != 0) {
                // Both spacers get the inset as their height, in RelativeLayout and
                // LinearLayoutCompat params respectively: an 80 px cutout makes each spacer 80 px
                // tall.
                mainNotchSpace.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topInset)
                drawerNotchSpace.layoutParams = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topInset)
            }
        }
    }

    override fun onViewDetachedFromWindow(v: View) {}
}
