/*
 * Runs AuthStore against the auth backend in one ordered sequence. The steps are sign-up,
 * sign-out, a refused and an accepted sign-in, and a token refresh that keeps the user id but
 * issues a new access token. Then come a display-name change and a password change, each starting
 * a 7-day cooldown. Each step depends on the previous ones, so they share one test and one random
 * email.
 */
package com.example.noti.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthStoreTest {
    @Test fun signUpSignInRefreshAndAccountChangesOncePerWeek() = runBlocking {
        val email = "a${UUID.randomUUID()}@mail.test"
        AuthStore.init(ApplicationProvider.getApplicationContext<Context>())
        assertTrue(AuthStore.signUp(email, "abc123!", "Ana"))
        val session = AuthStore.state.value.session!!
        assertEquals("Ana", session.displayName)
        AuthStore.signOut()
        // The password differs from the sign-up one by one digit. The refusal is read from the
        // exception's message.
        assertEquals("Invalid login credentials", runCatching { AuthStore.signIn(email, "abc124!") }.exceptionOrNull()?.message)
        AuthStore.signIn(email, "abc123!")
        val refreshed = SupabaseAuthApi.refreshSession(AuthStore.state.value.session!!.refreshToken)
        assertEquals(session.userId, refreshed.userId)
        assertNotEquals(session.accessToken, refreshed.accessToken)

        AuthStore.updateDisplayName("Ana Maria")
        assertEquals("Ana Maria", AuthStore.state.value.session?.displayName)
        val wait = "Podras cambiar el usuario nuevamente en 7 dias."
        assertEquals(wait, AuthStore.getDisplayNameCooldownMessage())
        // Within the cooldown a second rename throws with the same text that
        // getDisplayNameCooldownMessage returns.
        assertEquals(wait, runCatching { AuthStore.updateDisplayName("Eva") }.exceptionOrNull()?.message)
        AuthStore.updatePassword("xyz789?")
        assertEquals("Podras cambiar la contrasena nuevamente en 7 dias.", AuthStore.getPasswordCooldownMessage())
        AuthStore.signOut()
        // Signing in with the new password must reach the same user id as at sign-up.
        AuthStore.signIn(email, "xyz789?")
        assertEquals(session.userId, AuthStore.state.value.session?.userId)
    }
}
