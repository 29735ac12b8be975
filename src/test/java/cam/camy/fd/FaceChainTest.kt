/*
 * Drives face detection end to end under Robolectric, then checks single parts of it. The main
 * test runs from the stored settings to the scheduled start of FaceDetectorService, then through
 * learning and recognizing a face from pushed frames, remote renames and deletes sent as push
 * messages, the stop alarm and the notification's disarm action. The other tests feed synthetic
 * NV21 frames straight into a FaceRecognizer whose callback records each crop, and check one
 * scheduling rule. The helpers seed the app's "known_faces" preferences, the face cache folder and
 * the user's storage folder before the code under test reads them.
 */
package cam.camy.fd

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Sensor
import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import cam.camy.CameraModeActivity
import cam.camy.PushProcessor
import cam.camy.motion.FaceDetectorService
import cam.camy.motion.FaceScheduler
import cam.camy.utils.TimeOfDay
import cam.camy.utils.toTimeOfDay
import com.github.cyledor.facedetector.AccelerationDetector
import com.github.cyledor.facedetector.FaceRecognizer
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.google.mlkit.vision.face.FaceDetector
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class FaceChainTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the path takes the uid at each use, after the test has signed in; each face is
     * stored here as a JPEG named by its id.
     */
    private val faces get() = FirebaseStorage.getInstance("gs://face-store.example").reference.child("faces/${FirebaseAuth.getInstance().uid}")
    private val known get() = app.getSharedPreferences("known_faces", Context.MODE_PRIVATE)
    /**
     * Runs the tasks queued on the main looper; call it after any step whose work is posted there.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** 1920x1080 NV21, dark, with a bright 400x400 face (dark eyes and mouth) when face is true. */
    private fun frame(face: Boolean) = ByteArray(1920 * 1080 * 3 / 2) { i ->
        val x = i % 1920 - 700
        // x and y are offsets from the face square's top-left corner at (700, 300), so the face
        // spans columns 700 to 1099 and rows 300 to 699; for i = 1920*420 + 800, x = 100 and y =
        // 120, which is a left-eye pixel.
        val y = i / 1920 - 300
        when {
            // Indices past the luma plane are the interleaved chroma bytes, all 128, so the frame
            // has no colour.
            i >= 1920 * 1080 -> 128.toByte()
            // Background luma is 30; the range test also covers the negative offsets left of and
            // above the face.
            !face || x !in 0 until 400 || y !in 0 until 400 -> 30
            // Two 40x40 eyes at face rows 120 to 159, in columns 100 to 139 and 260 to 299.
            y in 120 until 160 && (x in 100 until 140 || x in 260 until 300) -> 60
            // A 200x30 mouth at face rows 280 to 309; the rest of the square is luma 200, which is
            // negative as a signed byte.
            y in 280 until 310 && x in 100 until 300 -> 90
            else -> 200.toByte()
        }
    }

    /** A face known from before: prefs JSON, cached image, and remotely stored when remote is true. */
    private fun knownFace(id: String, hot: Int, remote: Boolean) {
        // A one-hot vector of 128 values: hot picks the single 1.0, so faces seeded with different
        // hot indices have distinct vectors.
        val features = List(128) { if (it == hot) 1.0 else 0.0 }
        // Stored as JSON under the id, with the id as its name, in the preferences that the test
        // later reads back.
        known.edit().putString(id, JSONObject().put("name", id).put("features", org.json.JSONArray(features)).toString()).apply()
        // Any valid JPEG will do: a blank 8x8 bitmap compressed at quality 90.
        val jpg = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        File(app.cacheDir, "faces").apply { mkdirs() }.resolve("$id.jpg").writeBytes(jpg)
        // Only remote faces get a storage copy, with the id as metadata.
        if (remote) faces.child("$id.jpg").putBytes(jpg, StorageMetadata.Builder().setCustomMetadata("id", id).build())
    }

    /**
     * Delivers a push message to PushProcessor as an intent whose extras are the given pairs. It
     * then idles, so the work the message posts has run before the caller asserts.
     */
    private fun push(vararg data: Pair<String, String>) {
        Robolectric.buildService(PushProcessor::class.java, Intent().apply { data.forEach { putExtra(it.first, it.second) } }).create().startCommand(0, 1)
        idle()
    }

    /**
     * The steps build on each other: the face learned by the first sightings is the one that is
     * then recognized, renamed and kept after the delete sync.
     */
    @Test
    fun scheduledFaceDetectionLearnsANewFaceRecognizesItAndFollowsRemoteEdits() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        FirebaseAuth.getInstance().signInAnonymously()
        // The app is installed with its facedetector module.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).splitNames = arrayOf("facedetector")
        // ghost exists only locally, while other is also in storage; the delete sync later tells
        // them apart.
        knownFace("ghost", 0, false)
        knownFace("other", 127, true)
        CameraModeActivity.isCameraModeActivityVisible = true
        val hour = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
        // The window runs from the previous whole hour to the next, so now is always inside it. At
        // 14:25 it is 13:00 to 15:00; at 00:10 it is 23:00 to 01:00, crossing midnight.
        FirebaseFirestore.getInstance().collection("s").document(FirebaseAuth.getInstance().uid!!).set(mapOf(
            "fd" to true, "shFD" to ((hour + 23) % 24).toLong(), "smFD" to 0L, "fhFD" to ((hour + 1) % 24).toLong(), "fmFD" to 0L))
        PushProcessor.registerSettingsListener(app)
        idle()
        // Being inside the window, the listener starts the service itself with a RESUME action;
        // that intent is reused to build and start the service under test.
        val start = shadowOf(app).nextStartedService
        assertEquals("cam.camy.FaceDetectorService.RESUME", start.action)
        val service = Robolectric.buildService(FaceDetectorService::class.java, start).create().startCommand(0, 1)

        // The recognizer loads, then asks the camera for frames (about 6 s).
        val empty = frame(false)
        val face = frame(true)
        // pushFrame returns false while frames are not taken. The loop pushes empty frames, idling
        // and sleeping between tries, until one is taken or 15 s pass.
        val end = System.currentTimeMillis() + 15000
        while (!ProcessCameraProvider.pushFrame(empty, 1920, 1080) && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(100)
        }
        // One sighting is a face frame followed by an empty one, with an idle after each so every
        // frame is handled before the next.
        fun sight(times: Int) = repeat(times) {
            ProcessCameraProvider.pushFrame(face, 1920, 1080)
            idle()
            ProcessCameraProvider.pushFrame(empty, 1920, 1080)
            idle()
        }
        sight(5)
        // single fails unless the five sightings learned exactly one new face.
        val id = known.all.keys.single { it != "ghost" && it != "other" }
        assertTrue(File(app.cacheDir, "faces/$id.jpg").exists())
        // The upload carries the face id and the uploading camera's uid as custom metadata.
        val metadata = faces.child("$id.jpg").metadata.result
        assertEquals(id, metadata.getCustomMetadata("id"))
        assertEquals(FirebaseAuth.getInstance().uid, metadata.getCustomMetadata("camera"))

        // Cleared so that only calls made by the next sightings are compared.
        FirebaseFunctions.getInstance().calls.clear()
        sight(3)
        // Three more sightings must give a single onFaceRecognized call, not one per sighting,
        // with the default name because the face has no name yet.
        assertEquals(listOf("onFaceRecognized" to mapOf("id" to id, "name" to "Unnamed")), FirebaseFunctions.getInstance().calls)

        // Only the metadata matters: the new name is set on the storage object, then a uf event
        // for the id copies it into the local entry.
        faces.child("$id.jpg").putBytes(ByteArray(1), StorageMetadata.Builder().setCustomMetadata("id", id).setCustomMetadata("name", "Alice").build())
        push("faceRecognizerEvent" to "uf", "i" to id)
        assertEquals("Alice", JSONObject(known.getString(id, null)!!).getString("name"))

        // A df event must drop local faces that have no storage copy: ghost goes, while the
        // learned face and other stay.
        push("faceRecognizerEvent" to "df")
        assertEquals(setOf(id, "other"), known.all.keys)

        // The stop alarm armed by the schedule; single fails unless exactly one alarm carries the
        // STOP action.
        val stop = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.map { shadowOf(it.operation).savedIntent }
            .single { it.action == "cam.camy.FaceScheduler.STOP" }
        // Cleared so that any restart caused by the broadcast would show up below.
        shadowOf(app).clearStartedServices()
        app.sendBroadcast(stop)
        idle()
        assertEquals(FaceDetectorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Exactly one service was stopped, and none was started again.
        assertNull(shadowOf(app).nextStoppedService)
        assertNull(shadowOf(app).nextStartedService)
        // Disarm in the notification stops detection too.
        shadowOf(service.get()).lastForegroundNotification.actions.single().actionIntent.send()
        // The notification's single action sends an intent to the service itself; the test passes
        // it to onStartCommand, which must stop the service.
        val disarm = shadowOf(app).nextStartedService
        assertEquals(FaceDetectorService::class.java.name, disarm.component!!.className)
        service.get().onStartCommand(disarm, 0, 2)
        assertEquals(FaceDetectorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
    }

    /** A recognizer that keeps the luma of each face crop it sends to recognition. */
    private fun recognizer(crops: MutableList<ByteArray>) = FaceRecognizer(object : OnFaceCallback {
        override fun onFaceNew(face: MLFace, isVertical: Boolean) {}
        override fun onFaceRecognized(face: MLFace) {}
        override fun DEBUGShowMovementBitmap(data: ByteArray, width: Int, height: Int) {
            // Only the first width*height bytes, the luma plane, are kept, and copyOf copies them,
            // so later changes to data don't alter the stored crops.
            crops += data.copyOf(width * height)
        }
    }, app)

    /**
     * No face should be reported for the 20 face frames seen while the model is missing, and one
     * crop must come from the face frame after the flag is set back.
     */
    @Test
    fun facesAreFoundAgainOnceTheFaceModelIsDownloaded() {
        val crops = mutableListOf<ByteArray>()
        val recognizer = recognizer(crops)
        recognizer.process(frame(false))
        FaceDetector.modelDownloaded = false
        // finally restores the static flag even if a frame throws, so later tests find the model
        // present.
        try {
            repeat(20) {
                recognizer.process(frame(true))
                idle()
                recognizer.process(frame(false))
                idle()
            }
        } finally {
            FaceDetector.modelDownloaded = true
        }
        recognizer.process(frame(true))
        idle()
        assertEquals(1, crops.size)
    }

    @Test
    fun anUpsideDownPhoneCropsTheWholeFaceAndAStoppedRecognizerStopsListening() {
        // The detector is one shared instance, so its listener count is read before this
        // recognizer registers, to check that stop removes what it added.
        val listeners = AccelerationDetector.getInstance(app).mListeners
        val before = listeners.size
        val crops = mutableListOf<ByteArray>()
        val recognizer = recognizer(crops)
        // Gravity of -9.8 on the y axis, sent straight to onSensorChanged, reads as a phone held
        // upside down.
        AccelerationDetector.getInstance(app).onSensorChanged(SensorEventBuilder.newBuilder()
            .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(floatArrayOf(0f, -9.8f, 0f)).build())
        recognizer.process(frame(false))
        recognizer.process(frame(true))
        idle()
        // The crop holds the whole face: its 400x400 bright pixels less the eyes and mouth.
        assertEquals(400 * 400 - 2 * 40 * 40 - 30 * 200, crops.single().count { (it.toInt() and 0xff) >= 128 })
        recognizer.stop()
        assertEquals(before, listeners.size)
    }

    /**
     * The stop time is the current hour and minute, so today's stop is already at hand; the alarm
     * must be more than a minute away, which means the same time on the next day.
     */
    @Test
    fun theStopAlarmFiringInItsMinuteIsArmedForTheNextDay() {
        val now = Calendar.getInstance()
        FaceScheduler.schedule(app, TimeOfDay((now[Calendar.HOUR_OF_DAY] + 23) % 24, 0), toTimeOfDay(now), true)
        val stop = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .single { shadowOf(it.operation).savedIntent.action == "cam.camy.FaceScheduler.STOP" }
        assertTrue(stop.triggerAtTime > now.timeInMillis + 60000)
    }
}
