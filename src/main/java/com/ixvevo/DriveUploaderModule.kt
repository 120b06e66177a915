/*
 * Bridges Google sign-in and Google Drive to JavaScript. signIn builds a Drive client for the
 * signed-in account, and uploadFile and getTextFiles use that client on background threads to
 * write files into, or read plain-text files from, one app folder found by name. The client lives
 * in googleDriveService, so both Drive calls reject with NOT_SIGNED_IN until signIn has succeeded
 * in this module instance. Interactive steps such as the account picker and Drive consent go
 * through startActivityForResult and park the caller's promise in pendingPromise. onActivityResult
 * settles that promise later; it is called because the module registers itself as an activity
 * listener when constructed.
 */
package com.ixvevo

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.http.FileContent
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File

@ReactModule(name = DriveUploaderModule.NAME)
class DriveUploaderModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), ActivityEventListener {

    companion object {
        const val NAME = "DriveUploader"
        /** This code is used for the sign-in intent, so its result goes through handleSignInResult. */
        const val REQUEST_CODE_SIGN_IN = 9001
        /** For the recoverable-auth (Drive consent) intent. */
        const val REQUEST_CODE_AUTH = 9002
        /**
         * Both findFolder's query and getOrCreateFolder's create use this exact name, so renaming
         * it hides existing folders and a new one is created on the next upload.
         */
        const val FOLDER_NAME = "GGPWallet(DO NOT REMOVE)"
    }

    /**
     * Set only by signIn's cached-account path and by handleSignInResult; while null, every Drive
     * call rejects before starting a thread.
     */
    private var googleDriveService: Drive? = null
    /**
     * Holds at most one promise waiting on an activity result. Each new interactive step
     * overwrites it, and onActivityResult clears it after settling, so a later or repeated result
     * does nothing.
     */
    private var pendingPromise: Promise? = null

    init {
        // Without this registration onActivityResult is never called and every parked promise
        // stays unsettled.
        reactContext.addActivityEventListener(this)
    }

    override fun getName(): String {
        return NAME
    }

    @ReactMethod
    fun getTextFiles(promise: Promise) {
        val service = googleDriveService
        if (service == null) {
            promise.reject("NOT_SIGNED_IN", "User not signed in")
            return
        }

        // Drive calls block on the network, so the work runs on a fresh thread and the bridge call
        // returns at once; the promise is settled from that thread.
        Thread {
            try {
                // A missing folder means nothing has been uploaded yet, so the call resolves with
                // an empty array rather than an error; return@Thread leaves the lambda without
                // listing anything.
                val folderId = findFolder(service)
                    ?: run {
                        promise.resolve(Arguments.createArray())
                        return@Thread
                    }
                // list files in folder that are text/plain
                val query = "'$folderId' in parents and mimeType='text/plain' and trashed=false"
                // Every page of the list is read, following each next page token.
                val files = mutableListOf<File>()
                var pageToken: String? = null
                // The first pass sends a null token and gets the first page; e.g. two pages of
                // results take two requests, and the second response carries no token, which ends
                // the loop.
                do {
                    val fileList = service.files().list()
                        .setQ(query)
                        .setSpaces("drive")
                        .setFields("nextPageToken, files(id, name, createdTime)")
                        .setPageToken(pageToken)
                        .execute()
                    files += fileList.files
                    pageToken = fileList.nextPageToken
                } while (pageToken != null)

                val result = Arguments.createArray()
                for (f in files) {
                    // Each file needs one more download request, made one after another, so time
                    // grows with the file count; any failure here aborts the whole call with
                    // GET_FILES_ERROR and returns no partial list.
                    val inputStream = service.files().get(f.id).executeMediaAsInputStream()
                    // Kotlin's bufferedReader decodes as UTF-8, and use closes the stream even if
                    // reading throws.
                    val content = inputStream.bufferedReader().use { it.readText() }
                    val map = Arguments.createMap()
                    map.putString("id", f.id)
                    map.putString("name", f.name)
                    map.putString("content", content)
                    // createdTime is filled only because the fields mask above names it; without
                    // it there, this value would be null and this call would throw.
                    map.putString("createdTime", f.createdTime.toStringRfc3339())
                    result.pushMap(map)
                }

                promise.resolve(result)
            } catch (e: UserRecoverableAuthIOException) {
                Log.w("DriveUploader", "Recoverable auth required in getTextFiles", e)
                // The consent screen's result resolves the parked promise with "SIGNED_IN" rather
                // than a file list, so the caller must call again. With no activity, it rejects.
                val currentActivity = currentActivity
                if (currentActivity != null) {
                    pendingPromise = promise
                    currentActivity.startActivityForResult(e.intent, REQUEST_CODE_AUTH)
                } else {
                    promise.reject("NO_ACTIVITY", "Activity is null", e)
                }
            } catch (e: Exception) {
                promise.reject("GET_FILES_ERROR", e.message, e)
            }
        }.start()
    }

    @ReactMethod
    fun signIn(promise: Promise) {
        try {
            // Checked before the cached-account lookup, so signIn rejects with NO_ACTIVITY even
            // when the cached path would not need an activity.
            val activity = currentActivity
            if (activity == null) {
                promise.reject("NO_ACTIVITY", "Activity is null")
                return
            }

            Log.d("DriveUploader", "Starting Google sign-in flow")
            
            // Check if already signed in
            val existingAccount = GoogleSignIn.getLastSignedInAccount(reactApplicationContext)
            // A cached account skips the picker: the Drive client is built straight away and the
            // promise resolves without any activity result.
            if (existingAccount != null) {
                Log.d("DriveUploader", "Already signed in as ${existingAccount.email}, setting up Drive service")
                try {
                    val credential = GoogleAccountCredential.usingOAuth2(
                        reactApplicationContext,
                        listOf("https://www.googleapis.com/auth/drive.file")
                    )
                    // The credential fetches tokens for this Android account when Drive requests
                    // run. If the scope has not been granted, those requests raise
                    // UserRecoverableAuthIOException, and the Drive methods turn that into a
                    // consent screen.
                    credential.selectedAccount = existingAccount.account
                    // The drive.rootUrl system property can override the endpoint; otherwise the
                    // library default is used. handleSignInResult builds the client the same way,
                    // so a change here must be repeated there.
                    googleDriveService = Drive.Builder(
                        AndroidHttp.newCompatibleTransport(),
                        GsonFactory(),
                        credential
                    ).setRootUrl(System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL))
                        .setApplicationName("DriveUploader").build()
                    promise.resolve("SIGNED_IN")
                    return
                } catch (e: Exception) {
                    // A failure is only logged; control falls through to the interactive sign-in
                    // below instead of rejecting.
                    Log.e("DriveUploader", "Error setting up service with existing account", e)
                }
            }
            
            // Asking for the drive.file scope here lets the user grant Drive access on the sign-in
            // screen itself.
            val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(Scope("https://www.googleapis.com/auth/drive.file"))
                .build()
            val client = GoogleSignIn.getClient(activity, signInOptions)
            // Parked before the intent starts, so the result that reaches onActivityResult with
            // REQUEST_CODE_SIGN_IN can settle it.
            pendingPromise = promise
            activity.startActivityForResult(client.signInIntent, REQUEST_CODE_SIGN_IN)
        } catch (e: Exception) {
            Log.e("DriveUploader", "Error in signIn", e)
            promise.reject("SIGN_IN_ERROR", e.message ?: "Unknown error", e)
        }
    }

    @ReactMethod
    fun isSignedIn(promise: Promise) {
        // Checks only the cached account. A true result does not mean googleDriveService is built,
        // so signIn is still needed in a new module instance before upload or listing works.
        val account = GoogleSignIn.getLastSignedInAccount(reactApplicationContext)
        promise.resolve(account != null)
    }

    @ReactMethod
    fun uploadFile(filePath: String, mimeType: String, fileName: String, promise: Promise) {
        val service = googleDriveService
        if (service == null) {
            promise.reject("NOT_SIGNED_IN", "User not signed in")
            return
        }

        Thread {
            try {
                Log.d("DriveUploader", "Uploading file: $fileName ($mimeType) from $filePath")
                // The folder is looked up on every upload, costing one list request plus one
                // create when it is missing.
                val folderId = getOrCreateFolder(service)
                val fileMetadata = File()
                fileMetadata.name = fileName
                fileMetadata.parents = listOf(folderId)

                // The local file at filePath is read during the upload; a missing file surfaces as
                // UPLOAD_ERROR from the catch below.
                val mediaContent = FileContent(mimeType, java.io.File(filePath))
                val file = service.files().create(fileMetadata, mediaContent)
                    .setFields("id")
                    .execute()

                // Resolves with the new Drive file id only, since the fields mask asks for nothing
                // else.
                promise.resolve(file.id)
            } catch (e: UserRecoverableAuthIOException) {
                Log.w("DriveUploader", "Recoverable auth required in uploadFile", e)
                val currentActivity = currentActivity
                if (currentActivity != null) {
                    // This is the same consent flow as getTextFiles: after consent the promise
                    // resolves with SIGNED_IN, not a file id, so the upload must be called again.
                    pendingPromise = promise
                    currentActivity.startActivityForResult(e.intent, REQUEST_CODE_AUTH)
                } else {
                    promise.reject("NO_ACTIVITY", "Activity is null", e)
                }
            } catch (e: Exception) {
                promise.reject("UPLOAD_ERROR", e.message, e)
            }
        }.start()
    }

    /**
     * Returns the app folder's id and creates the folder when findFolder finds none; the new
     * folder has no parents set, so Drive puts it at the top level.
     */
    private fun getOrCreateFolder(service: Drive): String {
        val existing = findFolder(service)
        if (existing != null) return existing

        val folderMetadata = File()
        folderMetadata.name = FOLDER_NAME
        folderMetadata.mimeType = "application/vnd.google-apps.folder"
        val file = service.files().create(folderMetadata)
            .setFields("id")
            .execute()
        return file.id
    }

    /**
     * Reads only the first page and takes the first match, so if several folders share the name,
     * the one Drive lists first is used; null when none exist or all are trashed.
     */
    private fun findFolder(service: Drive): String? {
        val fileList = service.files().list()
            .setQ("mimeType='application/vnd.google-apps.folder' and name='$FOLDER_NAME' and trashed=false")
            .setSpaces("drive")
            .setFields("files(id)")
            .execute()
        return fileList.files.firstOrNull()?.id
    }

    override fun onNewIntent(intent: Intent) {
        // Not used
    }

    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Dispatches on the request code given when the intent was started; results for any other
        // code are ignored and leave pendingPromise untouched.
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            Log.d("DriveUploader", "onActivityResult SIGN_IN: resultCode=$resultCode dataIsNull=${data == null}")
            // A null intent carries no account, so the result code alone decides between cancelled
            // and failed.
            if (data != null) {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                handleSignInResult(task)
            } else {
                if (resultCode == Activity.RESULT_CANCELED) {
                    Log.w("DriveUploader", "Sign-in was cancelled by user (no intent data)")
                    pendingPromise?.reject("SIGN_IN_CANCELLED", "User cancelled sign-in")
                    pendingPromise = null
                } else {
                    pendingPromise?.reject("SIGN_IN_FAILED", "Sign-in failed: empty result intent")
                    pendingPromise = null
                }
            }
        } else if (requestCode == REQUEST_CODE_AUTH) {
            // Any result other than RESULT_OK, including a back press, counts as cancelled.
            if (resultCode == Activity.RESULT_OK) {
                pendingPromise?.resolve("SIGNED_IN")
            } else {
                pendingPromise?.reject("SIGN_IN_CANCELLED", "User cancelled Drive consent")
            }
            pendingPromise = null
        }
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws the ApiException of a failed sign-in, which sends control to the
            // catch that maps its status code.
            val account = completedTask.getResult(ApiException::class.java)
            Log.d("DriveUploader", "Sign-in successful for account: ${account.email}")
            
            // Store the account and use it
            val credential = GoogleAccountCredential.usingOAuth2(
                reactApplicationContext,
                listOf("https://www.googleapis.com/auth/drive.file")
            )
            credential.selectedAccount = account.account
            // Built exactly as in signIn, so both sign-in paths give the same kind of client.
            googleDriveService = Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                GsonFactory(),
                credential
            ).setRootUrl(System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL))
                .setApplicationName("DriveUploader").build()
            
            pendingPromise?.resolve("SIGNED_IN")
            pendingPromise = null
        } catch (e: ApiException) {
            Log.e("DriveUploader", "Sign-in failed with API exception", e)
            val errorCode = e.statusCode
            // Each listed status code maps to a fixed message, and any other code falls back to a
            // message with the code and the exception text. For statusCode 7 the rejection message
            // becomes "code=7; Network error. Please check your internet connection."
            val errorMessage = when (errorCode) {
                10 -> {
                    // DEVELOPER_ERROR - indicates SHA fingerprint mismatch
                    "Developer error. Please check SHA-1/SHA-256 fingerprint in Google Cloud Console."
                }
                12501 -> {
                    "Sign-in cancelled by user."
                }
                4 -> {
                    "Sign-in required. Please check your Google account configuration."
                }
                7 -> {
                    "Network error. Please check your internet connection."
                }
                else -> {
                    "Sign-in failed with error code: $errorCode. ${e.message}"
                }
            }
            pendingPromise?.reject("SIGN_IN_FAILED", "code=$errorCode; $errorMessage", e)
            pendingPromise = null
        } catch (e: Exception) {
            Log.e("DriveUploader", "Sign-in failed with exception", e)
            pendingPromise?.reject("SIGN_IN_FAILED", e.message ?: "Unknown error occurred", e)
            pendingPromise = null
        }
    }
}
