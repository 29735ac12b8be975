// Small working replacement for Firebase Storage (see FirebaseStorage): what an upload gives its listeners.
package com.google.firebase.storage

class UploadTask private constructor() {
    class TaskSnapshot internal constructor(val storage: StorageReference, val metadata: StorageMetadata)
}
