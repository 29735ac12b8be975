// Small working replacement for Firebase Storage (see FirebaseStorage): a failed storage call.
package com.google.firebase.storage

class StorageException internal constructor(cause: Throwable) : Exception(cause.message, cause)
