/*
 * Settles the JS promise only from the token task's completion listener: with the task's result on
 * success, otherwise with a TOKEN_ERROR rejection.
 */
package com.ixvevo.push

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Hands this device's Firebase Cloud Messaging registration token to JS as "FirebasePush".
 */
class FirebasePushModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "FirebasePush"
    }

    @ReactMethod
    fun getToken(promise: Promise) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                promise.resolve(task.result)
            } else {
                // A failure with no exception, or one without a message, still rejects, with "No
                // token" as the message.
                promise.reject("TOKEN_ERROR", task.exception?.message ?: "No token", task.exception)
            }
        }
    }
}
