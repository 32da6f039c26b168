/*
 * Stand-in for Cloud Storage for Firebase (not served by any registry): objects (bytes and content
 * type) are kept by path in the stand-in project data. Every operation returns a Play services Task.
 */
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import standin.StandInProject

class FirebaseStorage private constructor() {
    val reference = StorageReference("")

    companion object {
        private val shared by lazy { FirebaseStorage() }
        @JvmStatic fun getInstance(): FirebaseStorage = shared
    }
}

class StorageException(message: String) : Exception(message)

class StorageMetadata private constructor(val contentType: String?, val sizeBytes: Long) {
    class Builder {
        private var contentType: String? = null
        fun setContentType(type: String?) = apply { contentType = type }
        fun build() = StorageMetadata(contentType, 0)
    }
    internal companion object { fun of(o: StandInProject.StoredObject) = StorageMetadata(o.contentType, o.bytes.size.toLong()) }
}

class StorageReference internal constructor(val path: String) {
    fun child(name: String) = StorageReference(listOf(path, name.trim('/')).filter { it.isNotEmpty() }.joinToString("/"))

    private fun stored() = StandInProject.objects[path] ?: throw StorageException("Object does not exist at location: $path")
    private fun <T> run(block: () -> T): Task<T> = try { Tasks.forResult(block()) } catch (e: Exception) { Tasks.forException(e) }

    fun putBytes(bytes: ByteArray, metadata: StorageMetadata): Task<StorageMetadata> = run {
        StandInProject.objects[path] = StandInProject.StoredObject(bytes.copyOf(), metadata.contentType ?: "application/octet-stream")
        StorageMetadata.of(stored())
    }
    fun putFile(uri: Uri, metadata: StorageMetadata): Task<StorageMetadata> = run { File(uri.path!!).readBytes() }.continueWithTask { putBytes(it.result, metadata) }
    val metadata: Task<StorageMetadata> get() = run { StorageMetadata.of(stored()) }
    fun getFile(destination: File): Task<Long> = run { destination.writeBytes(stored().bytes); destination.length() }
    fun getBytes(maxDownloadSizeBytes: Long): Task<ByteArray> = run {
        stored().bytes.also { if (it.size > maxDownloadSizeBytes) throw StorageException("the maximum allowed buffer size was exceeded.") }
    }
    /** A file: address of a copy of the object, so that viewers on this machine can open it. */
    val downloadUrl: Task<Uri> get() = run {
        val copy = File(System.getProperty("java.io.tmpdir"), "standin-storage/$path").apply { parentFile!!.mkdirs(); writeBytes(stored().bytes) }
        Uri.fromFile(copy)
    }
}
