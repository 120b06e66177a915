/*
 * Reads the host's packages by reflection, builds the app's own modules on one BridgeReactContext
 * and resumes that context with a fresh activity; Settled, call and code let a test wait on a
 * module's promise and read its outcome.
 */
package com.ixvevo

import android.app.Activity
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.WritableMap
import com.facebook.react.shell.MainReactPackage
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * Plays React Native's part for the app that Robolectric started: a bridge context, the host's
 * packages and the app's own modules, and a current activity.
 */
class ReactHarness {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val context = BridgeReactContext(app)
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * getPackages isn't public on ReactNativeHost, so it is made accessible and invoked on the
     * app's own host.
     */
    @Suppress("UNCHECKED_CAST")
    val packages = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
        .apply { isAccessible = true }
        .invoke(app.reactNativeHost) as List<ReactPackage>

    /**
     * MainReactPackage is skipped, so only the app's modules are built; a later module with a name
     * already seen would replace the earlier one.
     */
    val modules = packages.filter { it !is MainReactPackage }
        .flatMap { it.createNativeModules(context) }
        .associateBy { it.name }

    init {
        // Resuming with the activity makes it the context's current activity, which the modules
        // use to start screens.
        context.onHostResume(activity)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> module(name: String) = modules.getValue(name) as T
}

/** A promise as JavaScript holds it: await gives the resolved value or a Rejected. */
class Settled : PromiseImpl(null, null) {
    /**
     * Only the first resolve or reject counts, because CompletableFuture ignores later
     * completions.
     */
    private val done = CompletableFuture<Any?>()

    override fun resolve(value: Any?) {
        done.complete(value)
    }

    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
        done.complete(Rejected(code, message))
    }

    /**
     * Throws TimeoutException if nothing settles the promise within 20 s.
     */
    fun await(): Any? = done.get(20, TimeUnit.SECONDS)
}

data class Rejected(val code: String?, val message: String?)

fun call(method: (Settled) -> Unit): Any? = Settled().also(method).await()

fun code(result: Any?) = (result as Rejected).code
