/*
 * Builds the push module through the harness and checks that getToken resolves a non-empty string
 * rather than rejecting.
 */
package com.ixvevo

import com.ixvevo.push.FirebasePushModule
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirebasePushModuleTest {
    @Test
    fun getTokenResolvesTheRegistrationToken() {
        val push = ReactHarness().module<FirebasePushModule>("FirebasePush")
        val token = call { push.getToken(it) }
        assertTrue(token is String && token.isNotEmpty())
    }
}
