// Small working replacement for Firebase Storage (see FirebaseStorage): a path in a bucket.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException

class StorageReference internal constructor(private val storage: FirebaseStorage, val path: String) {
    val name: String get() = path.substringAfterLast('/')
    private val file get() = File(storage.root, "objects/$path")
    private val metaFile get() = File(storage.root, "meta/$path.properties")

    fun child(pathString: String): StorageReference =
        StorageReference(storage, (path.split('/') + pathString.split('/')).filter { it.isNotEmpty() }.joinToString("/"))

    fun putBytes(bytes: ByteArray, metadata: StorageMetadata): Task<UploadTask.TaskSnapshot> = store(metadata) { it.writeBytes(bytes) }

    /**
     * This stub reads only the Uri's path as a local file, while Firebase also opens content Uris
     * through the content resolver.
     */
    fun putFile(uri: Uri, metadata: StorageMetadata): Task<UploadTask.TaskSnapshot> =
        store(metadata) { File(uri.path ?: throw FileNotFoundException(uri.toString())).copyTo(it, true) }

    /**
     * This stub writes at once on the calling thread and gives an already finished task, while
     * Firebase uploads in the background.
     */
    private fun store(metadata: StorageMetadata, write: (File) -> Unit): Task<UploadTask.TaskSnapshot> = try {
        synchronized(FirebaseStorage.lock) {
            file.parentFile!!.mkdirs()
            write(file)
            metaFile.parentFile!!.mkdirs()
            metaFile.outputStream().use { metadata.properties.store(it, null) }
        }
        Tasks.forResult(UploadTask.TaskSnapshot(this, metadata))
    } catch (e: Exception) {
        Tasks.forException(StorageException(e))
    }

    val metadata: Task<StorageMetadata>
        get() = synchronized(FirebaseStorage.lock) {
            if (!file.isFile) Tasks.forException(StorageException(FileNotFoundException(path)))
            else Tasks.forResult(StorageMetadata(metaFile.takeIf { it.isFile }?.inputStream()?.use { input ->
                java.util.Properties().apply { load(input) }
            } ?: java.util.Properties()))
        }

    /** Objects directly under this path as items, sub-folders as prefixes. */
    fun listAll(): Task<ListResult> = synchronized(FirebaseStorage.lock) {
        val children = File(storage.root, "objects/$path").listFiles().orEmpty().sortedBy { it.name }
        Tasks.forResult(ListResult(
            children.filter { it.isFile }.map { child(it.name) },
            children.filter { it.isDirectory }.map { child(it.name) }
        ))
    }

    fun delete(): Task<Void?> = synchronized(FirebaseStorage.lock) {
        if (!file.isFile) Tasks.forException(StorageException(FileNotFoundException(path)))
        else {
            file.delete()
            metaFile.delete()
            Tasks.forResult(null)
        }
    }

    override fun toString() = "gs://${storage.root.name}/$path"
    override fun equals(other: Any?) = other is StorageReference && other.storage.root == storage.root && other.path == path
    override fun hashCode() = path.hashCode()
}
