/* Stand-in for Firebase Cloud Messaging's client (a Google server): each app gets a token generated for it. */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging internal constructor() {
    private val generated: String by lazy { UUID.randomUUID().toString().replace("-", "") }

    val token: Task<String> get() = Task.forResult(generated)

    companion object {
        fun getInstance(): FirebaseMessaging = FirebaseApp.getInstance().get(FirebaseMessaging::class.java)
    }
}
