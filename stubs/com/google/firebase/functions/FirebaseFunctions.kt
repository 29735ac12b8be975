// Small working replacement for Firebase Functions (a server): records every callable call with its data.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Collections

class FirebaseFunctions private constructor() {
    /** Every call made, in order: the function's name and the data passed. */
    val calls: MutableList<Pair<String, Any?>> = Collections.synchronizedList(ArrayList())

    fun getHttpsCallable(name: String) = HttpsCallableReference(this, name)

    companion object {
        private val instance = FirebaseFunctions()

        @JvmStatic
        fun getInstance() = instance
    }
}

class HttpsCallableReference internal constructor(private val functions: FirebaseFunctions, private val name: String) {
    fun call(data: Any?): Task<HttpsCallableResult> {
        functions.calls.add(name to data)
        return Tasks.forResult(HttpsCallableResult(null))
    }
}

class HttpsCallableResult internal constructor(val data: Any?)
