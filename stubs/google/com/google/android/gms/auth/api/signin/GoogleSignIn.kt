// Stand-in for Google Sign-In (Play services), a sign-in service that can't run here. There is no
// screen: the sign-in intent names what it asks, and whoever answers it returns a result intent
// carrying the chosen account's email (EXTRA_EMAIL) or a failure status code (EXTRA_STATUS).
package com.google.android.gms.auth.api.signin

import android.accounts.Account
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task

object GoogleSignIn {
    const val EXTRA_EMAIL = "email"
    const val EXTRA_STATUS = "status"
    const val EXTRA_SCOPES = "scopes"
    private const val KEY = "account"
    private var store: SharedPreferences? = null

    private fun prefs(context: Context) = context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE)

    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? =
        prefs(context).getString(KEY, null)?.let { GoogleSignInAccount(it) }

    fun getClient(activity: Activity, options: GoogleSignInOptions): GoogleSignInClient {
        store = prefs(activity)
        return GoogleSignInClient(options)
    }

    /** Reads the sign-in screen's answer; a chosen account becomes the last signed-in one. */
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(EXTRA_EMAIL)
            ?: return Task(null, ApiException(data?.getIntExtra(EXTRA_STATUS, 8) ?: 8))
        // The email is saved only when getClient has set store earlier in the process; Google
        // Sign-In keeps the signed-in account without depending on that call.
        store?.edit()?.putString(KEY, email)?.apply()
        return Task(GoogleSignInAccount(email), null)
    }
}

class GoogleSignInAccount(val email: String) {
    val account: Account
        get() = Account(email, "com.google")
}

class GoogleSignInOptions(val email: Boolean, val scopes: List<Scope>) {
    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(false, emptyList())
    }

    class Builder(options: GoogleSignInOptions) {
        private var email = options.email
        private val scopes = options.scopes.toMutableList()

        fun requestEmail() = apply { email = true }

        fun requestScopes(scope: Scope) = apply { scopes += scope }

        fun build() = GoogleSignInOptions(email, scopes)
    }
}

class GoogleSignInClient(private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
            .putExtra(GoogleSignIn.EXTRA_EMAIL, options.email)
            .putExtra(GoogleSignIn.EXTRA_SCOPES, options.scopes.map { it.scopeUri }.toTypedArray())
}
