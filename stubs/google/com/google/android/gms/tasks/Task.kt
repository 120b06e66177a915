// Stand-in for Play services' Task: an already finished result or failure, for the Google Sign-In
// and Firebase Messaging stand-ins.
package com.google.android.gms.tasks

class Task<T>(private val value: T?, val exception: Exception?) {
    val isSuccessful: Boolean
        get() = exception == null

    val result: T
        get() = getResult(Exception::class.java)

    @Suppress("UNCHECKED_CAST")
    fun <X : Throwable> getResult(type: Class<X>): T {
        exception?.let { throw it }
        return value as T
    }

    /**
     * Calls the listener at once on the caller's thread; Play services posts it to the main
     * thread.
     */
    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> = apply { listener.onComplete(this) }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
