/*
 * Application class that sets up process-wide services before any activity runs: it installs
 * multidex in attachBaseContext, records itself as the app instance, and then wires the WebRTC,
 * camera, push, ads, OpenCV and motion-scheduling components. onCreate stops early in one helper
 * process, so only the steps before that check run there. Motion scheduling follows sign-in state:
 * it starts when a user is already signed in and is disabled whenever the auth listener sees no
 * user.
 */
package cam.camy

import android.app.ActivityManager
import android.content.Context
import android.os.Handler
import android.util.Log

import androidx.multidex.MultiDex
import androidx.preference.PreferenceManager

import cam.camy.motion.BackgroundSubtractorDetector
import cam.camy.motion.MotionScheduler
import cam.camy.ph.PhUtils
import cam.camy.usb.UsbCameraEnumerator
import cam.camy.utils.NightMode

import com.valsaza.webrtc.ExceptionHandler
import com.valsaza.webrtc.FlutterWebRTCPlugin
import com.valsaza.webrtc.record.MediaRecorderImpl
import com.google.android.gms.ads.MobileAds
import com.google.firebase.auth.FirebaseAuth
import com.onesignal.OneSignal

import io.flutter.app.FlutterApplication

import org.opencv.android.InstallCallbackInterface
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.webrtc.MyCameraSession

class FlutterMultidexApplication : FlutterApplication() {


    override fun onCreate() {
        super.onCreate()
        App.app = this
        registerActivityLifecycleCallbacks(ActivitiesListener)
        PhUtils.initialize(this)
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val pid = android.os.Process.myPid()
        // runningAppProcesses can be null, hence the guard; the current process is found by
        // matching its pid.
        val procInfo = manager.runningAppProcesses
        // Skip initialization inside the Metrica helper process
        if (procInfo != null) {
            if (procInfo.firstOrNull { it.pid == pid }?.processName?.contains("Metrica") == true) {
                return
            }
        }
        FlutterWebRTCPlugin.exceptionHandler = ExceptionHandler {
            it.fly(it.toString())
        }
        MediaRecorderImpl.videoFileRendererFactory = CamyVideoFileRendererFactory
        CamyVideoFileRendererFactory.initialize(this)
        val startTime = System.currentTimeMillis()
        val sp = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // The enumerator reads its settings from the preferences file used by Flutter's
        // shared_preferences plugin, and must receive it before isUsbEnabled is queried.
        UsbCameraEnumerator.setSp(sp)

        if (UsbCameraEnumerator.isUsbEnabled()) {
            FlutterWebRTCPlugin.customEnumerator = UsbCameraEnumerator(this)
        }
        OneSignal.initWithContext(this)
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID")
        OneSignal.setLocationShared(false)
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        // The detector's area filter comes from the default preferences key "s", falling back to
        // 1000.1 when that key is unset.
        BackgroundSubtractorDetector.areaFilt = sharedPref.getFloat("s", 1000.1F)
        MobileAds.initialize(this) { Log.wtf("AdmobInit", it.adapterStatusMap.toString()) }
        // initDebug tries the bundled native libraries; only if that fails is the asynchronous
        // manager-based load for "3.4.1" attempted, and its callbacks only log.
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync("3.4.1", this, object : LoaderCallbackInterface {
                override fun onPackageInstall(operation: Int, ici: InstallCallbackInterface) {
                    Log.wtf("OPENCV", "ON PACKAGE INSTALL")
                }

                override fun onManagerConnected(status: Int) {
                    Log.wtf("OPENCV", "ON MANAGER CONNECTED")
                }

            })
        } else {
            Log.d("SUCCESS", "OpenCV loaded")
        }
        val mAuth = FirebaseAuth.getInstance()
        if (mAuth.currentUser != null) {
            MotionScheduler.schedule(this)
        }
        // Firebase calls the listener on every auth change as well as on registration; a null uid
        // means signed out, so scheduling stops and any captured media is cleared.
        FirebaseAuth.getInstance().addAuthStateListener {
            if (it.uid == null) {
                MotionScheduler.disable(this)
                PushProcessor.webrtc?.getUserMediaImpl?.clear()
            }
        }
        // Installs the night-mode frame processor on the camera session five seconds after
        // startup, on the main thread.
        Handler(mainLooper).postDelayed({ MyCameraSession.frameProcessor = NightMode.getInstance(this) }, 5000)
        KeepAliveService.init(this)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Multidex must be installed here, before onCreate runs, so classes in secondary dex files
        // can load.
        MultiDex.install(this)
    }
}
