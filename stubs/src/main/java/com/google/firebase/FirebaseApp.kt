/*
 * Stand-in for Firebase's app registry: the app's own start initialises apps by name, and each
 * app carries its own messaging instance.
 */
package com.google.firebase

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging

class FirebaseApp private constructor() {
    private val messaging = FirebaseMessaging()

    fun <T> get(type: Class<T>): T = type.cast(messaging)

    companion object {
        const val DEFAULT_APP_NAME = "[DEFAULT]"
        private val apps = HashMap<String, FirebaseApp>()

        @Synchronized
        fun initializeApp(context: Context, name: String = DEFAULT_APP_NAME): FirebaseApp =
            apps.getOrPut(name) { FirebaseApp() }

        @Synchronized
        fun getInstance(name: String = DEFAULT_APP_NAME): FirebaseApp =
            apps[name] ?: throw IllegalStateException("FirebaseApp with name $name doesn't exist.")
    }
}
