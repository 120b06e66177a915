/*
 * Plays the JavaScript side against a local DriveServer, printing each module call with its
 * settled value. The comma-separated files property names files to open and, after sign-in, to
 * upload; the account property decides how the sign-in screen is answered, an empty one cancelling
 * it.
 */
package com.ixvevo

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.JavaOnlyArray
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.ixvevo.push.FirebasePushModule
import com.ixvevo.stubs.DriveServer
import java.io.File
import java.net.URLConnection
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start (see the README): plays the JavaScript's part, one line per call. */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    /**
     * Prints "call -> value", value being what the promise settled with, or a Rejected.
     */
    private fun show(call: String, method: (Settled) -> Unit) = println("$call -> ${call(method)}")

    @Test
    fun run() {
        val server = DriveServer()
        // Set before ReactHarness builds any module, so the property already holds the local
        // server's address when the modules are created.
        System.setProperty("drive.rootUrl", server.rootUrl)
        val react = ReactHarness()
        // An empty property splits into one empty string, which the filter drops; a path that
        // doesn't exist stays as given, so its calls print the modules' rejections.
        val files = System.getProperty("files", "").split(',').filter { it.isNotEmpty() }.map {
            val file = File(it)
            if (file.exists()) file.copyTo(File(react.app.filesDir, file.name), true) else file
        }
        val type = { file: File -> URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream" }

        val opener = react.module<FileOpenerModule>("FileOpener")
        for (file in files) {
            show("FileOpener.openFile(${file.path}, ${type(file)})") { opener.openFile(file.path, type(file), it) }
            // nextStartedActivity takes the chooser off Robolectric's record, so each file prints
            // only the chooser its own openFile started, if any.
            shadowOf(react.activity).nextStartedActivity?.let { chooser ->
                val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                println("  chooser \"${chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)}\": ${view.action} ${view.data} ${view.type}")
            }
        }
        val push = react.module<FirebasePushModule>("FirebasePush")
        show("FirebasePush.getToken()") { push.getToken(it) }

        val drive = react.module<DriveUploaderModule>("DriveUploader")
        show("DriveUploader.isSignedIn()") { drive.isSignedIn(it) }
        show("DriveUploader.signIn()") {
            drive.signIn(it)
            val email = System.getProperty("account", "")
            // Answered inside the call because show awaits the promise, and the promise settles
            // only after onActivityResult delivers the screen's result.
            shadowOf(react.activity).nextStartedActivityForResult?.let { screen ->
                val (result, data) = if (email.isEmpty()) Activity.RESULT_CANCELED to null
                    else Activity.RESULT_OK to Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, email)
                react.context.onActivityResult(react.activity, screen.requestCode, result, data)
            }
        }
        show("DriveUploader.isSignedIn()") { drive.isSignedIn(it) }
        for (file in files) {
            show("DriveUploader.uploadFile(${file.path}, ${type(file)}, ${file.name})") {
                drive.uploadFile(file.path, type(file), file.name, it)
            }
        }
        val list = call { drive.getTextFiles(it) }
        // texts is null when getTextFiles rejected, and the next line then prints the Rejected
        // instead of a count.
        val texts = (list as? JavaOnlyArray)?.let { array -> List(array.size()) { array.getMap(it)!! } }
        println("DriveUploader.getTextFiles() -> ${texts?.size ?: list}")
        texts?.forEach { println("  ${it.getString("name")} ${it.getString("createdTime")}: ${it.getString("content")?.trimEnd()}") }
        server.close()
    }
}
