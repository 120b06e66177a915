// Stand-in for the Google API client's Android account credential, part of the Google Sign-In
// stand-in: it authorizes each request for the selected account with a bearer header.
package com.google.api.client.googleapis.extensions.android.gms.auth

import android.accounts.Account
import android.content.Context
import android.content.Intent
import com.google.api.client.http.HttpRequest
import com.google.api.client.http.HttpRequestInitializer
import java.io.IOException

class GoogleAccountCredential : HttpRequestInitializer {
    var selectedAccount: Account? = null

    override fun initialize(request: HttpRequest) {
        selectedAccount?.let {
            if (it.name in revoked) throw UserRecoverableAuthIOException(Intent("com.google.android.gms.auth.CONSENT"))
            // The header holds the account name, where the real credential fetches an OAuth token
            // for the scopes.
            request.headers.authorization = "Bearer ${it.name}"
        }
    }

    companion object {
        /** Accounts whose requests need Drive consent first. */
        val revoked = mutableSetOf<String>()

        @JvmStatic
        fun usingOAuth2(context: Context, scopes: Collection<String>) = GoogleAccountCredential()
    }
}

class UserRecoverableAuthIOException(val intent: Intent) : IOException()
