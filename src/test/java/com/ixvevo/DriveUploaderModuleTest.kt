/*
 * Runs the Drive module against a fresh in-memory DriveServer per test, answering sign-in and
 * consent screens through the context's onActivityResult as a user would. The helpers sign in,
 * write files into the app's files directory and upload them, each settling its promise before
 * returning.
 */
package com.ixvevo

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.JavaOnlyArray
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.ixvevo.stubs.DriveServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DriveUploaderModuleTest {
    /**
     * Declared first because properties initialize in order: drive.rootUrl must hold this server's
     * address before the harness builds the module.
     */
    private val server = DriveServer().also { System.setProperty("drive.rootUrl", it.rootUrl) }
    private val react = ReactHarness()
    private val drive = react.module<DriveUploaderModule>("DriveUploader")

    @After
    fun stop() = server.close()

    /** Calls signIn and answers the sign-in screen with [result], as the user would. */
    private fun signIn(resultCode: Int, result: Intent?): Any? {
        // nextStartedActivityForResult removes the screen from Robolectric's record, so this
        // answers only the one this signIn opened; with a cached account no screen opens and
        // started is null, which is why the restart test calls signIn directly.
        val promise = Settled().also { drive.signIn(it) }
        val started = shadowOf(react.activity).nextStartedActivityForResult
        react.context.onActivityResult(react.activity, started.requestCode, resultCode, result)
        return promise.await()
    }

    private fun account(email: String) = Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, email)

    /**
     * Resolves with the Drive id or gives a Rejected; the file is written first so that the path
     * exists.
     */
    private fun upload(name: String, type: String, text: String): Any? {
        val file = File(react.app.filesDir, name).apply { writeText(text) }
        return call { drive.uploadFile(file.path, type, name, it) }
    }

    @Test
    fun signInAsksForEmailAndDriveFileThroughTheSignInScreen() {
        // Never awaited: only the screen request is checked, with drive.file as its only scope.
        drive.signIn(Settled())
        val started = shadowOf(react.activity).nextStartedActivityForResult
        assertEquals(DriveUploaderModule.REQUEST_CODE_SIGN_IN, started.requestCode)
        assertArrayEquals(
            arrayOf("https://www.googleapis.com/auth/drive.file"),
            started.intent.getStringArrayExtra(GoogleSignIn.EXTRA_SCOPES))
    }

    @Test
    fun signInResultWithAnAccountSignsIn() {
        assertEquals("SIGNED_IN", signIn(Activity.RESULT_OK, account("you@example.com")))
    }

    @Test
    fun isSignedInFollowsTheCachedAccount() {
        assertEquals(false, call { drive.isSignedIn(it) })
        signIn(Activity.RESULT_OK, account("you@example.com"))
        assertEquals(true, call { drive.isSignedIn(it) })
    }

    @Test
    fun uploadFileCreatesOneFolderAndResolvesEachDriveId() {
        signIn(Activity.RESULT_OK, account("you@example.com"))
        // Server items end up as the folder, then a.txt, then b.pdf, so filtering by parent gives
        // both ids in upload order, matching the resolved values.
        val ids = listOf(upload("a.txt", "text/plain", "a"), upload("b.pdf", "application/pdf", "%PDF"))

        val folders = server.items.filter { it.name == DriveUploaderModule.FOLDER_NAME }
        assertEquals(1, folders.size)
        assertEquals(ids, server.items.filter { it.parents == listOf(folders[0].id) }.map { it.id })
    }

    @Test
    fun getTextFilesListsTheFoldersTextFilesWithTheirContent() {
        signIn(Activity.RESULT_OK, account("you@example.com"))
        assertEquals(JavaOnlyArray(), call { drive.getTextFiles(it) })
        upload("a.txt", "text/plain", "first note")
        upload("b.pdf", "application/pdf", "%PDF")

        // Only the text/plain upload is listed; the PDF is left out.
        val files = call { drive.getTextFiles(it) } as JavaOnlyArray
        assertEquals(1, files.size())
        val file = files.getMap(0)!!
        assertEquals(listOf("a.txt", "first note"), listOf(file.getString("name"), file.getString("content")))
        assertEquals(server.items.first { it.name == "a.txt" }.createdTime, file.getString("createdTime"))
    }

    @Test
    fun driveCallsRejectBeforeSignInAndOnFailure() {
        assertEquals("NOT_SIGNED_IN", code(call { drive.uploadFile("a.txt", "text/plain", "a.txt", it) }))
        assertEquals("NOT_SIGNED_IN", code(call { drive.getTextFiles(it) }))

        signIn(Activity.RESULT_OK, account("you@example.com"))
        val missing = File(react.app.filesDir, "gone.txt").path
        // The path names a file that was never written, so the upload fails after sign-in rather
        // than before it.
        assertEquals("UPLOAD_ERROR", code(call { drive.uploadFile(missing, "text/plain", "gone.txt", it) }))
        server.close()
        assertEquals("GET_FILES_ERROR", code(call { drive.getTextFiles(it) }))
    }

    @Test
    fun signInFailsOnErrorCancelAndNoActivity() {
        // An OK result whose intent carries a status but no email still rejects with
        // SIGN_IN_FAILED, and the status appears in the message.
        val error = Intent().putExtra(GoogleSignIn.EXTRA_STATUS, 12501)
        assertEquals(Rejected("SIGN_IN_FAILED", "code=12501; Sign-in cancelled by user."), signIn(Activity.RESULT_OK, error))
        assertEquals("SIGN_IN_CANCELLED", code(signIn(Activity.RESULT_CANCELED, null)))
        // With no data the sign-in result is a failure, so an OK result code alone doesn't sign
        // in.
        assertEquals("SIGN_IN_FAILED", code(signIn(Activity.RESULT_OK, null)))

        react.context.onHostDestroy()
        assertEquals("NO_ACTIVITY", code(call { drive.signIn(it) }))
    }

    @Test
    fun driveConsentResolvesSignedInAndRejectsWithoutActivity() {
        signIn(Activity.RESULT_OK, account("revoked@example.com"))
        GoogleAccountCredential.revoked += "revoked@example.com"
        // The revoked account makes the credential throw when the listing's request is prepared,
        // and the module answers by opening a consent screen.
        val promise = Settled().also { drive.getTextFiles(it) }
        var waited = 0
        // Polls without consuming the record until the consent screen appears: at most 2000 waits
        // of 9 ms, about 18 s, which stays inside Settled's 20 s limit.
        while (shadowOf(react.activity).peekNextStartedActivityForResult() == null && waited++ < 2000) Thread.sleep(9)
        val consent = shadowOf(react.activity).nextStartedActivityForResult
        react.context.onActivityResult(react.activity, consent.requestCode, Activity.RESULT_OK, Intent())
        // Granting consent settles the listing's promise with SIGNED_IN, not with a file list.
        assertEquals("SIGNED_IN", promise.await())

        react.context.onHostDestroy()
        // The account is still in revoked, so the upload needs consent again and, with no activity
        // left, rejects with NO_ACTIVITY.
        assertEquals("NO_ACTIVITY", code(upload("a.txt", "text/plain", "a")))
    }

    @Test
    fun signInAfterARestartUsesTheCachedAccountAtOnce() {
        signIn(Activity.RESULT_OK, account("you@example.com"))
        // A second harness shares the application and its saved preferences but builds a new
        // module, as after a restart.
        val restarted = ReactHarness()
        val module = restarted.module<DriveUploaderModule>("DriveUploader")
        assertEquals("NOT_SIGNED_IN", code(call { module.uploadFile("a.txt", "text/plain", "a.txt", it) }))

        assertEquals("SIGNED_IN", call { module.signIn(it) })
        // No sign-in screen is started: the saved account signs in at once.
        assertNull(shadowOf(restarted.activity).nextStartedActivityForResult)
        assertEquals(JavaOnlyArray(), call { module.getTextFiles(it) })
    }
}
