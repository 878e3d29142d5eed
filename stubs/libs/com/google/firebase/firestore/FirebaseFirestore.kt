// Stand-in for Cloud Firestore, a server that cannot be had here: a small in-process document store
// with only the members the app calls. It starts empty and lives as long as the process.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson

class FirebaseFirestore private constructor() {
    internal val documents = HashMap<String, MutableMap<String, Any?>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

class CollectionReference internal constructor(private val db: FirebaseFirestore, val path: String) {
    fun document(documentPath: String) = DocumentReference(db, "$path/$documentPath")
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, val path: String) {
    fun get(): Task<DocumentSnapshot> = synchronized(db) {
        Tasks.forResult(DocumentSnapshot(db.documents[path]?.let { HashMap(it) }))
    }

    fun set(data: Map<String, Any?>): Task<Void> = set(data, SetOptions(false))

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> = synchronized(db) {
        // With merge, each field given replaces the whole top-level field, unlike Firestore, which
        // merges nested maps field by field.
        val doc = if (options.merge) db.documents.getOrPut(path) { HashMap() } else HashMap()
        write(doc, data)
        db.documents[path] = doc
        Tasks.forResult(null)
    }

    /** Like the server, an update of a document that does not exist fails. */
    fun update(data: Map<String, Any?>): Task<Void> = synchronized(db) {
        val doc = db.documents[path] ?: return Tasks.forException(IllegalStateException("No document to update: $path"))
        write(doc, data)
        Tasks.forResult(null)
    }

    private fun write(doc: MutableMap<String, Any?>, data: Map<String, Any?>) {
        for ((field, value) in data) {
            // Field names are taken literally, unlike Firestore's update(), which reads a dotted
            // name as a path into nested maps.
            if (value is FieldValue.Delete) doc.remove(field) else doc[field] = value
        }
    }
}

class DocumentSnapshot internal constructor(val data: Map<String, Any?>?) {
    fun exists() = data != null

    operator fun get(field: String): Any? = data?.get(field)

    /**
     * Converts through Gson, so Firestore's own mapping annotations on valueType are not applied
     * here.
     */
    fun <T> toObject(valueType: Class<T>): T? = data?.let { gson.fromJson(gson.toJsonTree(it), valueType) }

    private companion object {
        val gson = Gson()
    }
}

class SetOptions internal constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge() = SetOptions(true)
    }
}

abstract class FieldValue internal constructor() {
    internal object Delete : FieldValue()

    companion object {
        @JvmStatic
        fun delete(): FieldValue = Delete
    }
}
