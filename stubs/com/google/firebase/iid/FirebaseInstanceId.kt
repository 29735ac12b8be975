// Small replacement for Firebase Instance ID (a Google service that can't be had here): one id per
// app process, and a token per sender and scope derived from it.
package com.google.firebase.iid

import java.util.UUID

class FirebaseInstanceId private constructor() {
    private val id = UUID.randomUUID().toString().replace("-", "").take(22)

    fun getToken(authorizedEntity: String, scope: String): String = "$id:$scope-$authorizedEntity"

    companion object {
        private val shared by lazy { FirebaseInstanceId() }

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = shared
    }
}
