// Stand-in for Firebase Cloud Messaging, a push service that can't be reached here: it registers
// this device once per process and hands out that registration token.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val registration = UUID.randomUUID().toString()

    /**
     * Already complete here; Firebase's token task completes later.
     */
    val token: Task<String>
        get() = Task(registration, null)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
