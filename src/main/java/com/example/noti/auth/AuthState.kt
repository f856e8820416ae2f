/*
 * A snapshot of the auth status; it counts as signed in whenever a session is present, whatever
 * the flags say.
 */
package com.example.noti.auth

data class AuthState(
    val initialized: Boolean = false,
    val session: AuthSession? = null,
    val restoringSession: Boolean = false
) {
    val isSignedIn: Boolean
        get() = session != null
}
