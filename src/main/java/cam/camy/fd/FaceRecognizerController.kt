/*
 * Runs face recognition on camera frames and keeps a local and cloud-backed list of known faces.
 * start() obtains a detector, gives it the known faces loaded from preferences plus cached JPEGs,
 * and attaches itself as the camera analyzer. analyze() passes each frame as NV21 bytes to the
 * detector, which calls back onFaceNew or onFaceRecognized. New faces go to the cache directory,
 * to preferences and to cloud storage, while recognitions are reported to a cloud function at most
 * once per interval per face. updateFace and deleteFaces bring the list in line with cloud
 * storage, and each change is passed to the detector through setMLFaces.
 */
package cam.camy.fd

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.util.Base64
import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import cam.camy.App
import cam.camy.CameraApi
import cam.camy.edit
import cam.camy.nv21Array
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.Timer
import java.util.TimerTask
import org.json.JSONArray
import org.json.JSONObject

object FaceRecognizerController : OnFaceCallback, ImageAnalysis.Analyzer {

    /**
     * Null until DetectorLoader delivers a detector, and null again after stop or restart; analyze
     * closes frames unread while it is null.
     */
    private var faceRecognizer: IFaceDetector? = null
    /**
     * Cleared by stop and restart, so a detector that arrives after either is stopped rather than
     * kept.
     */
    private var isActive = false;
    /**
     * Holds face JPEGs named by face id; onFaceNew writes them and knownFaces reads them back.
     */
    private val cache by lazy {
        File(App.app.cacheDir, "faces").apply {
            if (!exists()) mkdir()
        }
    }
    /**
     * Maps each face id to a JSON string with name and features, in the form written by cacheFace.
     */
    private val spFaces by lazy {
        App.app.getSharedPreferences("known_faces", Context.MODE_PRIVATE)
    }
    /**
     * Maps each face id to the epoch millisecond time it was last reported by onFaceRecognized.
     */
    private val spFacesTimes by lazy {
        App.app.getSharedPreferences("faces_times", Context.MODE_PRIVATE)
    }

    /**
     * Built once on first use from spFaces and the cached images; later edits to this list are
     * mirrored to preferences by hand.
     */
    private val knownFaces by lazy {
        val lst = arrayListOf<MLFace>()

        spFaces.all.forEach {
            val id = it.key
            val obj = JSONObject(it.value as String)

            val jFeatures = obj.getJSONArray("features")
            val fFeatures = FloatArray(jFeatures.length())
            for (i in 0 until jFeatures.length()) {
                // JSON numbers are read back as doubles, so each is narrowed to float to rebuild
                // the feature vector.
                fFeatures[i] = jFeatures.getDouble(i).toFloat()
            }

            val name = obj.getString("name")

            val file = File(cache, "${id}.jpg")
            // Faces whose cached image is missing are skipped
            val bitmap = BitmapFactory.decodeFile(file.path) ?: return@forEach

            lst.add(MLFace(fFeatures, bitmap, id).apply {
                this.name = name
            })
        }
        lst
    }

    /**
     * Minimum gap between reports of the same face; 60 means 60000 ms.
     */
    private var intervalSeconds: Long = 60

    fun start() {
        isActive = true
        if (faceRecognizer == null) {
            // The detector is created asynchronously; the callback re-enters start() with it set,
            // and the return keeps the rest from running against a null detector. After a stop in
            // the meantime the new detector is stopped instead.
            DetectorLoader.createFaceDetector(this) {
                if (!isActive) return@createFaceDetector it.stop()
                faceRecognizer = it
                start()
            }
            return
        }
        // Gives the detector the current list before any frames arrive; this is also where
        // knownFaces is first loaded.
        faceRecognizer?.setMLFaces(knownFaces)
        val handler = Handler(App.app.mainLooper)
        // Timer runs on its own thread, so attaching the analyzer is posted to the main looper
        // after a 5000 ms delay; the timer then ends its thread.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                handler.post {
                    CameraApi.setAnalyzer(this@FaceRecognizerController, App.app)
                }
                timer.cancel()
            }
        }, 5000)
    }

    /**
     * Detaches after 1000 ms, posted to the main looper in the same way that start attaches.
     */
    fun stop() {
        isActive = false
        faceRecognizer?.stop()
        faceRecognizer = null
        val handler = Handler(App.app.mainLooper)
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                handler.post {
                    CameraApi.clearAnalyzer(this@FaceRecognizerController)
                }
                timer.cancel()
            }
        }, 1000)
    }

    /**
     * Drops the detector without clearing the analyzer, so start() builds a new one and attaches
     * again; frames in between are closed unread.
     */
    fun restart() {
        isActive = false
        faceRecognizer?.stop()
        faceRecognizer = null
        start()
    }


    /**
     * Reads the name from the stored image's custom metadata, then renames the face locally and
     * rewrites its preferences entry if the id is known; with no signed-in user nothing happens.
     */
    fun updateFace(id: String) {
        val uid = FirebaseAuth.getInstance().uid ?: return
        val faceRef = FirebaseStorage.getInstance("gs://face-store.example").reference
            .child("faces")
            .child(uid)
            .child("$id.jpg")

        faceRef.metadata.addOnSuccessListener { metadata ->
            val name = metadata.getCustomMetadata("name") as String
            knownFaces.find { it.id == id }?.let {
                it.name = name
                cacheFace(it)
            }
            faceRecognizer?.setMLFaces(knownFaces)
        }
    }

    /**
     * Removes local faces whose image is no longer in the user's cloud folder; an empty folder
     * clears the list and all preferences entries.
     */
    fun deleteFaces() {
        val uid = FirebaseAuth.getInstance().uid ?: return
        val facesRef = FirebaseStorage.getInstance("gs://face-store.example").reference
            .child("faces")
            .child(uid)

        facesRef.listAll().addOnSuccessListener { listResult ->
            Log.wtf("WTF FACES", "facesStorage: ${listResult.items.size}")
            if (listResult.items.isEmpty()) {
                knownFaces.clear()
                spFaces.edit().clear().apply()
            } else {
                listResult.items.forEach { ref ->
                    ref.metadata.addOnSuccessListener {
                        val id = it.getCustomMetadata("id") as String

                        val toRemove = arrayListOf<MLFace>()
                        // A face is kept only if some listed item is named after its id with .jpg
                        // appended.
                        knownFaces.forEach { face ->
                            if (listResult.items.all { it.name != "${face.id}.jpg" }) {
                                toRemove.add(face)
                            }
                        }
                        knownFaces.removeAll(toRemove)

                        spFaces.edit { toRemove.forEach { remove(it.id) } }
                        faceRecognizer?.setMLFaces(knownFaces)
                    }.addOnFailureListener {
                        it.printStackTrace()
                    }
                }
            }
        }
    }

    override fun onFaceRecognized(face: MLFace) {
        // A face still named by its id, as onFaceNew leaves it, is reported as Unnamed.
        if (face.id == face.name) face.name = "Unnamed"
        // Defaults to 0 when the face was never reported, so its first sighting always passes the
        // interval check.
        val time = spFacesTimes.getLong(face.id, 0)
        // Example: last report at t and seen again at t+30000 ms with a 60 s interval gives 30000,
        // which is not above 60000, so no call is made.
        if (System.currentTimeMillis() - time > intervalSeconds * 1000) {
            FirebaseFunctions.getInstance().getHttpsCallable("onFaceRecognized")
                .call(mapOf(
                    "id" to face.id,
                    "name" to face.name
                ))
            // The time is stored as soon as the call is issued, without waiting for its result.
            spFacesTimes.edit { putLong(face.id, System.currentTimeMillis()) }
        }
    }

    private fun cacheFace(face: MLFace) {
        val editor = spFaces.edit()
        val obj = JSONObject().apply {
            put("name", face.name)

            val features = JSONArray()
            // Only featuresCenter is saved here; the bitmap is kept separately in the cache
            // directory.
            for (i in face.featuresCenter.indices) {
                features.put(face.featuresCenter[i])
            }
            put("features", features)
        }
        editor.putString(face.id, obj.toString())
        editor.apply()
    }



    /**
     * The id serves as the first name and as the file name, and onFaceRecognized treats that name
     * as unnamed.
     */
    override fun onFaceNew(face: MLFace, isVertical: Boolean) {
        val name = face.id
        face.name = name
        face.isV = isVertical
        knownFaces.add(face)
        faceRecognizer?.setMLFaces(knownFaces)

        val baos = ByteArrayOutputStream()
        // Quality 10 out of 100 keeps the stored and uploaded JPEG small.
        face.bitmap.compress(Bitmap.CompressFormat.JPEG, 10, baos)
        val byteArray = baos.toByteArray()

        File(cache, "$name.jpg").writeBytes(byteArray)

        // Local caching runs before the uid check, so a signed-out device still remembers the
        // face.
        cacheFace(face)

        val uid = FirebaseAuth.getInstance().uid ?: return
        // Uses four bytes per float; for example, 128 features give 512 bytes, which are
        // Base64-encoded into the metadata.
        val bb = ByteBuffer.allocate(face.featuresCenter.size * 4)
        bb.asFloatBuffer().put( face.featuresCenter)
        val metadata = StorageMetadata.Builder()
            .setContentType("image/jpeg")
            .setCustomMetadata("id", face.id)
            .setCustomMetadata("features", Base64.encodeToString(bb.array(), Base64.DEFAULT))
            .setCustomMetadata("camera", uid)
            .build()
        FirebaseStorage.getInstance("gs://face-store.example").reference
            .child("faces")
            .child(uid)
            .child("$name.jpg")
            .putBytes(byteArray, metadata)
    }


    override fun analyze(image: ImageProxy) {
        if (faceRecognizer == null) {
            image.close()
            return
        }
        // The frame is copied out before close so the camera can reuse its buffer; errors from
        // process are logged and that frame is skipped.
        val bytearray = image.nv21Array()
        image.close()
        try {
            faceRecognizer!!.process(bytearray)
        } catch (e: Exception) {
            Log.e("TAG", "Exception faceRecognizer.process(). Reason: ${e.message}")
        }
    }

    override fun DEBUGShowMovementBitmap(bytes: ByteArray, width: Int, height: Int) {

    }
}
