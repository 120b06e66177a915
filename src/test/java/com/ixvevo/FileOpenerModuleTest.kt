/*
 * Tests the file opener on real files in the app's files directory: a successful call resolves
 * true and starts a chooser around a view intent, and each failure path rejects with its own code.
 */
package com.ixvevo

import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileOpenerModuleTest {
    private val react = ReactHarness()
    private val opener = react.module<FileOpenerModule>("FileOpener")

    @Test
    fun opensAChooserOnTheProvidersContentUri() {
        val file = File(react.app.filesDir, "bill.pdf").apply { writeText("%PDF") }
        assertEquals(true, call { opener.openFile(file.path, "application/pdf", it) })

        val chooser = shadowOf(react.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Open PDF", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content://com.ixvevo.fileprovider/files/bill.pdf", view.data.toString())
        assertEquals("application/pdf", view.type)
        // Masking with the flag checks that the read grant is set, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun rejectsMissingFileNoActivityAndPathOutsideTheRoots() {
        val missing = File(react.app.filesDir, "gone.pdf").path
        assertEquals("FILE_NOT_FOUND", code(call { opener.openFile(missing, "application/pdf", it) }))

        val outside = File.createTempFile("outside", ".pdf").path
        // The temp file exists but lies outside the app's files directory, so FileProvider can't
        // map it and the call rejects with OPEN_ERROR instead of FILE_NOT_FOUND.
        assertEquals("OPEN_ERROR", code(call { opener.openFile(outside, "application/pdf", it) }))

        react.context.onHostDestroy()
        // Written after the host is destroyed, so the file exists and only the missing activity
        // makes the call reject.
        val file = File(react.app.filesDir, "bill.pdf").apply { writeText("%PDF") }
        assertEquals("NO_ACTIVITY", code(call { opener.openFile(file.path, "application/pdf", it) }))
    }
}
