/*
 * Tests motion detection from the Flutter side down to storage uploads, for the built-in camera
 * through MotionDetectorService and for a UVC camera through UsbMotionDetectorService. Each test
 * starts detection either through a motion_detector call on a real MainActivity's Flutter engine
 * or through the stored schedule. It then pushes synthetic NV21 frames and polls today's storage
 * folder for the clip and its JPEG. The USB helpers attach a device, enable the USB camera and
 * backdate the service's wait so clips are saved at once. Alarms, notifications and started or
 * stopped services are read from Robolectric shadows.
 */
package cam.camy.motion

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import cam.camy.MainActivity
import cam.camy.PushProcessor
import cam.camy.call
import cam.camy.usb.UsbCameraEnumerator
import cam.camy.usb.UsbMotionDetectorService
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.serenegiant.usb.UVCCamera
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MotionDetectionTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Sign-in provides the uid that names both the upload folder and the settings document.
        FirebaseAuth.getInstance().signInAnonymously()
    }

    /** An NV21 frame: grey scene, with a bright 48x48 block at x (none when null). */
    private fun frame(w: Int, h: Int, x: Int?) = ByteArray(w * h * 3 / 2) { i ->
        when {
            i >= w * h -> 128.toByte()
            // Luma 220 in a 48x48 block from column x and row h/3, and luma 60 elsewhere; at
            // 320x240 the block covers rows 80 to 127.
            x != null && i % w in x until x + 48 && i / w in h / 3 until h / 3 + 48 -> 220.toByte()
            else -> 60
        }
    }

    /** Names uploaded today under /<uid>/<yyyyMMdd>/, waiting up to 20 s for count of them. */
    private fun uploads(count: Int = 0): List<String> {
        val folder = FirebaseStorage.getInstance().reference
            .child("/${FirebaseAuth.getInstance().uid}/${SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())}")
        // Polling ends once count names are present or 20 s have passed, returning whatever is
        // there. With the default count of 0 it returns after the first listing, so a check for no
        // uploads doesn't wait.
        val end = System.currentTimeMillis() + 20000
        while (true) {
            // Idling the main looper lets queued upload work run between listings.
            shadowOf(Looper.getMainLooper()).idle()
            val names = folder.listAll().result.items.map { it.name }
            if (names.size >= count || System.currentTimeMillis() > end) return names
            Thread.sleep(50)
        }
    }

    /**
     * The Dart executor of a fully set-up MainActivity; the tests pass it to call with a channel
     * name and a method.
     */
    private fun dart() = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor

    @Test
    fun startedDetectorUploadsAClipAndBestFrameOfAMovingBlockButNothingForStillFrames() {
        // start answers with a single null result and starts the service; the test builds the
        // service from that intent.
        assertEquals(listOf(null), dart().call("motion_detector", "start"))
        val intent = shadowOf(app).nextStartedService
        assertEquals(MotionDetectorService::class.java.name, intent.component!!.className)
        val service = Robolectric.buildService(MotionDetectorService::class.java, intent).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        // Forty identical frames; each must be taken, and none may lead to an upload.
        repeat(40) { assertTrue(ProcessCameraProvider.pushFrame(frame(320, 240, null), 320, 240)) }
        assertEquals(emptyList<String>(), uploads())
        // The block moves 3 pixels a frame, from column 10 to 217, so its right edge at 265 stays
        // inside the 320-pixel width.
        repeat(70) { ProcessCameraProvider.pushFrame(frame(320, 240, 10 + it * 3), 320, 240) }
        val names = uploads(2)
        assertEquals(2, names.size)
        val jpg = names.first { it.endsWith(".jpg") }
        // The two uploads are a JPEG and a file with the same name without .jpg.
        assertTrue(names.contains(jpg.removeSuffix(".jpg")))
        val area = FirebaseStorage.getInstance().reference.child("/${FirebaseAuth.getInstance().uid}")
            .child(SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())).child(jpg).metadata.result.getCustomMetadata("area")!!
        // The area must exceed 1000; the block alone covers 48*48 = 2304 pixels.
        assertTrue(area, area.toInt() > 1000)
        service.destroy()
        // Destroying the service clears the shared isActive flag.
        assertEquals(false, MotionDetectorService.isActive)
    }

    @Test
    fun scheduleFromTheSettingsArmsAlarmsThatStartAndStopTheService() {
        val hour = java.util.Calendar.getInstance()[java.util.Calendar.HOUR_OF_DAY]
        // The window runs from the previous whole hour to the next, so now is inside it and the
        // service starts at once.
        FirebaseFirestore.getInstance().collection("s").document(FirebaseAuth.getInstance().uid!!).set(mapOf(
            "md" to true, "sh" to ((hour + 23) % 24).toLong(), "sm" to 0L, "fh" to ((hour + 1) % 24).toLong(), "fm" to 0L))
        PushProcessor.registerSettingsListener(app)
        shadowOf(Looper.getMainLooper()).idle()
        // Inside the window the service starts at once.
        assertEquals(MotionDetectorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .map { shadowOf(it.operation).savedIntent }.filter { it.component?.className == MotionScheduler::class.java.name }
        // Sorted, so the order of the alarms is not checked.
        assertEquals(listOf("cam.camy.MotionScheduler.START", "cam.camy.MotionScheduler.STOP"), alarms.map { it.action }.sorted())
        app.sendBroadcast(alarms.first { it.action!!.endsWith("STOP") })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MotionDetectorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Cleared so the assertion below sees only the start caused by the START broadcast.
        shadowOf(app).clearStartedServices()
        app.sendBroadcast(alarms.first { it.action!!.endsWith("START") })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MotionDetectorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    /** Motion detection started with a UVC camera attached and enabled, past its first 20 s. */
    private fun usbService(): UsbMotionDetectorService {
        // A device whose serial reader returns "42", registered with the USB manager with
        // permission granted.
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x46d, 0x825, 239, 2, 1, "Logi", "UVC Camera", "1.0", arrayOf(), "42",
            false, false, false, false, true).build(object : android.hardware.usb.IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "42"
        })
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        UsbCameraEnumerator.setUsbEnabled(true)
        val dart = dart()
        // With the camera enabled, start must pick UsbMotionDetectorService over
        // MotionDetectorService.
        assertEquals(listOf(true), dart.call("motion_detector", "enableUsbCamera"))
        assertEquals(listOf(null), dart.call("motion_detector", "start"))
        val intent = shadowOf(app).nextStartedService
        assertEquals(UsbMotionDetectorService::class.java.name, intent.component!!.className)
        // Created but never started through the controller, so the tests call onStartCommand and
        // onDestroy themselves.
        val service = Robolectric.buildService(UsbMotionDetectorService::class.java, intent).create().get()
        // The service waits 20 s before its first clip: that time has passed.
        ReflectionHelpers.setField(service, "lastSavedFrameTime", 0L)
        return service
    }

    /** Still frames of the UVC camera, then a block moving across them. */
    private fun moveABlock() {
        val w = UsbCameraEnumerator.WIDTH
        val h = UsbCameraEnumerator.HEIGHT
        // Thirty still frames set the scene.
        repeat(30) { UVCCamera.pushFrame(frame(w, h, null)); Thread.sleep(5) }
        // The block then moves 6 pixels a frame from column 20, reaching column 674 on the last
        // frame.
        repeat(110) { UVCCamera.pushFrame(frame(w, h, 20 + it * 6)); Thread.sleep(5) }
    }

    /**
     * After a clip and its JPEG are uploaded, the notification's single action sends a start
     * intent to the service; passing it to onStartCommand must stop the service.
     */
    @Test
    fun withUsbEnabledFramesOfTheUvcCameraGoToUsbMotionDetectorService() {
        val service = usbService()
        moveABlock()
        val names = uploads(2)
        assertEquals(2, names.size)
        assertTrue(names.any { it.endsWith(".jpg") })
        shadowOf(app).clearStartedServices()
        shadowOf(service).lastForegroundNotification.actions.single().actionIntent.send()
        val disarm = shadowOf(app).nextStartedService
        assertEquals(UsbMotionDetectorService::class.java.name, disarm.component!!.className)
        service.onStartCommand(disarm, 0, 2)
        assertEquals(UsbMotionDetectorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.onDestroy()
    }

    @Test
    fun pausedUsbDetectionRecordsNothingAndResumesWithoutACrash() {
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Exceptions on any thread are collected instead of lost, so a crash in the service's
        // background work fails the last assertion; finally puts the old handler back.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            val service = usbService()
            // PAUSE and RESUME arrive as plain actions, passed straight to onStartCommand.
            service.onStartCommand(Intent("cam.camy.UsbMotionDetectorService.PAUSE"), 0, 2)
            moveABlock()
            service.onStartCommand(Intent("cam.camy.UsbMotionDetectorService.RESUME"), 0, 3)
            // RESUME arms again a second later, with a new 20 s wait that has passed too.
            while (ReflectionHelpers.getField<Long>(service, "lastSavedFrameTime") == 0L) Thread.sleep(10)
            // Set to 0 only after RESUME has set it, so the new wait can't overwrite the backdated
            // time.
            ReflectionHelpers.setField(service, "lastSavedFrameTime", 0L)
            // Frames moved during the pause must not have uploaded anything.
            assertEquals(emptyList<String>(), uploads())
            moveABlock()
            assertEquals(2, uploads(2).size)
            service.onDestroy()
            // The shared MotionDetectorService.isActive flag must be off once the USB service ends
            // too.
            assertEquals(false, MotionDetectorService.isActive)
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }
}
