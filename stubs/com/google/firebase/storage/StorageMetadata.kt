// Small working replacement for Firebase Storage (see FirebaseStorage): an object's content type and custom metadata.
package com.google.firebase.storage

import java.util.Properties

/**
 * Only content type and custom keys; Firebase's metadata also gives name, size and times.
 */
class StorageMetadata internal constructor(internal val properties: Properties) {
    val contentType: String? get() = properties.getProperty(CONTENT_TYPE)

    fun getCustomMetadata(key: String): String? = properties.getProperty(CUSTOM + key)

    class Builder {
        private val properties = Properties()
        fun setContentType(contentType: String?) = apply { contentType?.let { properties.setProperty(CONTENT_TYPE, it) } }
        fun setCustomMetadata(key: String, value: String?) = apply {
            if (value == null) properties.remove(CUSTOM + key) else properties.setProperty(CUSTOM + key, value)
        }
        fun build() = StorageMetadata(properties)
    }

    private companion object {
        const val CONTENT_TYPE = "contentType"
        const val CUSTOM = "custom."
    }
}
