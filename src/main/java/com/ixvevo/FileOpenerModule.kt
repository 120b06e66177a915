/*
 * Opens a local file in another app. openFile turns the path into a content URI through the app's
 * FileProvider, wraps a view intent that grants read permission in a chooser, and starts it from
 * the current activity. Each failure rejects the promise with its own code, and success resolves
 * true as soon as the chooser starts.
 */
package com.ixvevo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File

class FileOpenerModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "FileOpener"
    }

    @ReactMethod
    fun openFile(filePath: String, mimeType: String, promise: Promise) {
        try {
            Log.d("FileOpener", "openFile called with path: $filePath, mimeType: $mimeType")
            
            val file = File(filePath)
            Log.d("FileOpener", "File exists: ${file.exists()}")
            
            // Checked before the activity, so a bad path reports FILE_NOT_FOUND even when no
            // activity exists.
            if (!file.exists()) {
                promise.reject("FILE_NOT_FOUND", "File does not exist: $filePath")
                return
            }

            val activity: Activity? = currentActivity
            if (activity == null) {
                Log.e("FileOpener", "No current activity")
                promise.reject("NO_ACTIVITY", "No current activity")
                return
            }

            val context = reactApplicationContext
            // Must match the authority the FileProvider is registered under; e.g. package
            // com.ixvevo gives com.ixvevo.fileprovider.
            val authority = "${context.packageName}.fileprovider"
            Log.d("FileOpener", "Using FileProvider with authority: $authority")
            
            val uri: Uri = try {
                // Throws when the file lies outside the paths the provider shares. The error is
                // logged and rethrown, so the outer catch rejects with OPEN_ERROR.
                FileProvider.getUriForFile(context, authority, file)
            } catch (e: Exception) {
                Log.e("FileOpener", "FileProvider error: ${e.message}", e)
                throw e
            }
            
            Log.d("FileOpener", "URI: $uri")
            
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mimeType)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Gives the chosen app temporary read access to the content URI, which it could
                // not open otherwise.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            val chooser = Intent.createChooser(intent, "Open PDF").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            Log.d("FileOpener", "Starting activity chooser")
            activity.startActivity(chooser)
            Log.d("FileOpener", "Activity started successfully")
            // Resolving here only means the chooser launched; whether the user picks an app is not
            // reported.
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e("FileOpener", "Error opening file: ${e.message}", e)
            promise.reject("OPEN_ERROR", e.message ?: "Unknown error", e)
        }
    }
}
