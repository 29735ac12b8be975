/*
 * Checks, against Firebase under Robolectric, that CameraModel.load copies the signed-in user's
 * record from collection u into the observable name, the Flutter shared preference and the current
 * entry. It also checks that update(true) writes a rename back while keeping the token and the
 * viewer map. Each run signs out and then signs in anonymously, so the record is keyed by a new
 * uid.
 */
package cam.camy

import android.content.Context
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraModelTest {
    private lateinit var uid: String

    @Before
    fun signIn() {
        App.app = RuntimeEnvironment.getApplication()
        FirebaseAuth.getInstance().signOut()
        uid = FirebaseAuth.getInstance().signInAnonymously().result.user.uid
    }

    @Test
    fun loadTakesTheStoredNameAndUpdateKeepsTheAllowedViewers() {
        val doc = FirebaseFirestore.getInstance().collection("u").document(uid)
        doc.set(mapOf("name" to "Garage", "f" to "token1", "aa" to mapOf("v1" to 100)))
        CameraModel.load()
        // Idling the main looper runs the callbacks that load left pending, so the checks below
        // see their result.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Garage", CameraModel.cameraName.value)
        assertEquals("Garage", App.app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getString("flutter.self_name", null))
        assertEquals("token1", CameraModel.current!!.fcm)

        CameraModel.current!!.setName("Porch")
        CameraModel.update(true)
        val stored = doc.get().result.data!!
        // Firestore reads whole numbers back as Long, hence 100L for the 100 that was written.
        assertEquals(mapOf("name" to "Porch", "f" to "token1", "aa" to mapOf("v1" to 100L)), stored)
    }
}
