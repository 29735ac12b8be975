// Small working replacement for Firebase Storage (a server): objects and their metadata kept as files under the app's files dir.
package com.google.firebase.storage

import android.content.Context
import java.io.File

class FirebaseStorage private constructor(internal val root: File) {
    val reference: StorageReference get() = StorageReference(this, "")

    companion object {
        internal val lock = Any()

        @JvmStatic
        fun getInstance(): FirebaseStorage = getInstance("gs://default")

        /** One folder per bucket url ("gs://bucket") in the running app's files dir. */
        @JvmStatic
        fun getInstance(url: String): FirebaseStorage {
            val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
            return FirebaseStorage(File(app.filesDir, "firebase-storage/" + url.removePrefix("gs://").replace('/', '_')))
        }
    }
}
