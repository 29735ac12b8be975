package cam.camy

import android.content.Context
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

/**
 * This camera's record, kept in Firestore `u/{uid}`: its name ("name", the same key the uploads'
 * metadata use) and push token ("f"). The name also lives in "flutter.self_name", where the Dart
 * side and the camera-mode name field save it.
 */
object CameraModel {

    class Camera(val uid: String, private var name: String, var fcm: String?) {
        fun getName() = name

        fun setName(name: String) {
            this.name = name
        }
    }

    var current: Camera? = null
        private set

    private val name = MutableLiveData<String>()
    val cameraName: LiveData<String> get() = name

    /** The record last written, so update() without force writes only what changed. */
    private var written: Map<String, Any?>? = null

    private val flutterSp get() = App.app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    /** Takes the saved name into the record and the cameraName LiveData (which the name field shows). */
    fun updateName() {
        val uid = FirebaseAuth.getInstance().uid ?: return
        val saved = flutterSp.getString("flutter.self_name", "") ?: ""
        val camera = current?.takeIf { it.uid == uid } ?: Camera(uid, saved, null).also { current = it }
        camera.setName(saved)
        // The same text again would go round the name field's text watcher once more.
        if (name.value != saved) name.value = saved
    }

    /** Reads `u/{uid}`: a name stored there replaces the saved one, and the token is kept. */
    fun load() {
        val uid = FirebaseAuth.getInstance().uid ?: return
        FirebaseFirestore.getInstance().collection("u").document(uid).get().addOnSuccessListener { doc ->
            val stored = doc.getString("name")
            if (!stored.isNullOrBlank()) flutterSp.edit { putString("flutter.self_name", stored) }
            updateName()
            current?.takeIf { it.uid == uid }?.let { camera ->
                camera.fcm = doc.getString("f") ?: camera.fcm
                written = mapOf("name" to stored, "f" to doc.getString("f"))
            }
        }.addOnFailureListener { Log.w("CameraModel", "load failed", it) }
    }

    /** Writes the record into `u/{uid}` (merged, so "aa" and other fields stay); force writes it even if unchanged. */
    fun update(force: Boolean = false) {
        val camera = current ?: return
        if (camera.uid != FirebaseAuth.getInstance().uid) return
        val fields = mapOf("name" to camera.getName(), "f" to camera.fcm)
        if (!force && fields == written) return
        written = fields
        FirebaseFirestore.getInstance().collection("u").document(camera.uid)
            .set(fields.filterValues { it != null }, SetOptions.merge())
            .addOnFailureListener { Log.w("CameraModel", "update failed", it) }
    }
}
