/*
 * Keeps the signed-in session in private SharedPreferences and mirrors it into a StateFlow that
 * callers observe. init must run once before anything else. It loads the stored session even if it
 * has expired, and flags restoringSession when that session could be refreshed. Sign-in, sign-up,
 * refresh and profile changes call SupabaseAuthApi, persist the returned session, then publish it
 * with copy so other state fields carry over. Name and password changes are limited by a seven-day
 * cooldown, stored per user as JSON maps of timestamps under keys that signOut does not remove.
 */
package com.example.noti.auth

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

object AuthStore {
    private const val PREFS_NAME = "noti_auth"
    private const val KEY_ACCESS = "access"
    private const val KEY_REFRESH = "refresh"
    private const val KEY_EXPIRES_AT = "expires_at"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_EMAIL = "email"
    private const val KEY_DISPLAY_NAME = "display_name"
    private const val KEY_NAME_UPDATE_AT = "name_update_at"
    private const val KEY_PASSWORD_UPDATE_AT = "password_update_at"
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    private const val UPDATE_COOLDOWN_MILLIS = 7L * 24L * 60L * 60L * 1000L

    private lateinit var prefs: SharedPreferences
    private val _state = MutableStateFlow(AuthState())
    /**
     * Makes repeated init calls no-ops. Public methods check it through ensureInit, because prefs
     * is lateinit and would throw on first access.
     */
    private var didInit = false

    val state: StateFlow<AuthState> = _state.asStateFlow()

    fun init(context: Context) {
        if (didInit) return
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        didInit = true

        val session = loadSession(allowExpired = true)
        // True only for an expired session that still has a refresh token. That is the case
        // restoreSessionIfNeeded can renew.
        val restoringSession = session?.refreshToken?.isNotBlank() == true && session.isExpired()
        // The session is published even when expired, so the UI can show a restoring state instead
        // of signed-out.
        _state.value = AuthState(true, session, restoringSession)
    }

    suspend fun signIn(email: String, password: String) {
        ensureInit()
        val session = SupabaseAuthApi.signInWithPassword(email, password)
        saveSession(session)
        _state.value = _state.value.copy(session = session)
    }

    suspend fun signUp(email: String, password: String, displayName: String): Boolean {
        ensureInit()
        val session = SupabaseAuthApi.signUpWithPassword(email, password, displayName)
        // A null session from sign-up returns false and leaves both prefs and state untouched.
        return if (session != null) {
            saveSession(session)
            _state.value = _state.value.copy(session = session)
            true
        } else {
            false
        }
    }

    /**
     * Returns the current session unchanged while it is valid. It throws when there is no session
     * or no refresh token, and refresh failures propagate with state left as it was.
     */
    suspend fun refreshIfNeeded(): AuthSession {
        ensureInit()
        val current = _state.value.session ?: throw IllegalStateException("No hay sesion activa.")
        if (!current.isExpired()) return current

        if (current.refreshToken.isBlank()) {
            throw IllegalStateException("No se pudo renovar la sesion actual.")
        }

        val refreshed = SupabaseAuthApi.refreshSession(current.refreshToken)
        saveSession(refreshed)
        _state.value = _state.value.copy(session = refreshed, restoringSession = false)
        return refreshed
    }

    /**
     * Unlike refreshIfNeeded, this never throws for a failed refresh. It returns null and clears
     * the restoring flag, but the expired session stays in state.
     */
    suspend fun restoreSessionIfNeeded(): AuthSession? {
        ensureInit()
        val current = _state.value.session ?: return null
        if (!current.isExpired()) {
            if (_state.value.restoringSession) {
                _state.value = _state.value.copy(restoringSession = false)
            }
            return current
        }

        if (current.refreshToken.isBlank()) {
            _state.value = _state.value.copy(restoringSession = false)
            return null
        }

        // Set before the network call so observers see the restore in progress while it runs.
        _state.value = _state.value.copy(restoringSession = true)
        return runCatching {
            SupabaseAuthApi.refreshSession(current.refreshToken)
        }.onSuccess { refreshed ->
            saveSession(refreshed)
            _state.value = _state.value.copy(session = refreshed, restoringSession = false)
        }.onFailure {
            _state.value = _state.value.copy(restoringSession = false)
        }.getOrNull()
    }

    suspend fun updateDisplayName(displayName: String) {
        ensureInit()
        val current = _state.value.session ?: throw IllegalStateException("No hay sesion activa.")
        // The cooldown is checked before calling the API, so a blocked change throws
        // IllegalStateException with the remaining time and makes no request.
        enforceCooldown(
            remainingMillis = getDisplayNameCooldownRemainingMillis(current),
            label = "usuario"
        )
        val updated = SupabaseAuthApi.updateDisplayName(current, displayName)
        saveSession(updated)
        // The timestamp is written only after the API call succeeds. It is keyed by the updated
        // session's identity.
        saveLastUpdateAt(KEY_NAME_UPDATE_AT, cooldownIdentity(updated), System.currentTimeMillis())
        _state.value = _state.value.copy(session = updated)
    }

    suspend fun updatePassword(password: String) {
        ensureInit()
        val current = _state.value.session ?: throw IllegalStateException("No hay sesion activa.")
        enforceCooldown(
            remainingMillis = getPasswordCooldownRemainingMillis(current),
            label = "contrasena"
        )
        // The stored session is not replaced here. Only the cooldown timestamp changes, keyed by
        // the current session's identity.
        SupabaseAuthApi.updatePassword(current, password)
        saveLastUpdateAt(KEY_PASSWORD_UPDATE_AT, cooldownIdentity(current), System.currentTimeMillis())
    }

    fun signOut() {
        ensureInit()
        // Only session keys are removed. The cooldown maps survive sign-out, so the same user
        // signing back in still sees any remaining wait.
        prefs.edit()
            .remove(KEY_ACCESS)
            .remove(KEY_REFRESH)
            .remove(KEY_EXPIRES_AT)
            .remove(KEY_USER_ID)
            .remove(KEY_EMAIL)
            .remove(KEY_DISPLAY_NAME)
            .apply()
        _state.value = _state.value.copy(session = null, restoringSession = false)
    }

    /**
     * The default argument reads the state at call time, so callers without a session get 0.
     */
    fun getDisplayNameCooldownRemainingMillis(session: AuthSession? = _state.value.session): Long {
        return getCooldownRemainingMillis(KEY_NAME_UPDATE_AT, session)
    }

    fun getPasswordCooldownRemainingMillis(session: AuthSession? = _state.value.session): Long {
        return getCooldownRemainingMillis(KEY_PASSWORD_UPDATE_AT, session)
    }

    fun getDisplayNameCooldownMessage(session: AuthSession? = _state.value.session): String? {
        val remainingMillis = getDisplayNameCooldownRemainingMillis(session)
        if (remainingMillis <= 0L) return null
        return "Podras cambiar el usuario nuevamente en ${formatRemainingDuration(remainingMillis)}."
    }

    fun getPasswordCooldownMessage(session: AuthSession? = _state.value.session): String? {
        val remainingMillis = getPasswordCooldownRemainingMillis(session)
        if (remainingMillis <= 0L) return null
        return "Podras cambiar la contrasena nuevamente en ${formatRemainingDuration(remainingMillis)}."
    }

    /**
     * Returns null if either token is missing or blank. A missing expiry is read as 0.
     */
    private fun loadSession(allowExpired: Boolean = false): AuthSession? {
        val access = prefs.getString(KEY_ACCESS, null)
        if (access.isNullOrBlank()) return null
        val refresh = prefs.getString(KEY_REFRESH, null)
        if (refresh.isNullOrBlank()) return null

        val session = AuthSession(
            accessToken = access,
            refreshToken = refresh,
            expiresAtMillis = prefs.getLong(KEY_EXPIRES_AT, 0L),
            userId = prefs.getString(KEY_USER_ID, "") ?: "",
            email = prefs.getString(KEY_EMAIL, "") ?: "",
            displayName = prefs.getString(KEY_DISPLAY_NAME, "") ?: ""
        )
        return if (allowExpired || !session.isExpired()) session else null
    }

    private fun saveSession(session: AuthSession) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit()
            .putString(KEY_ACCESS, session.accessToken)
            .putString(KEY_REFRESH, session.refreshToken)
            .putLong(KEY_EXPIRES_AT, session.expiresAtMillis)
            .putString(KEY_USER_ID, session.userId)
            .putString(KEY_EMAIL, session.email)
            .putString(KEY_DISPLAY_NAME, session.displayName)
            .apply()
    }

    private fun ensureInit() {
        if (!didInit) {
            throw IllegalStateException("AuthStore.init(context) must be called first.")
        }
    }

    private fun enforceCooldown(remainingMillis: Long, label: String) {
        if (remainingMillis <= 0L) return
        throw IllegalStateException("Podras cambiar el $label nuevamente en ${formatRemainingDuration(remainingMillis)}.")
    }

    private fun getCooldownRemainingMillis(
        prefsKey: String,
        session: AuthSession?,
        nowMillis: Long = System.currentTimeMillis()
    ): Long {
        // No session or a blank identity means no cooldown applies.
        if (session == null) return 0L
        val identity = cooldownIdentity(session)
        if (identity.isBlank()) return 0L

        val lastUpdateAt = readLastUpdateAt(prefsKey, identity)
        if (lastUpdateAt <= 0L) return 0L

        // For example, an update 1 day ago gives 604,800,000 − 86,400,000 = 518,400,000 ms left.
        // Anything older than seven days clamps to 0.
        return (lastUpdateAt + UPDATE_COOLDOWN_MILLIS - nowMillis).coerceAtLeast(0L)
    }

    // Falls back to the normalized email when the session has no user id.
    private fun cooldownIdentity(session: AuthSession): String {
        return session.userId.ifBlank {
            session.email.trim().lowercase(Locale.US)
        }
    }

    private fun readLastUpdateAt(prefsKey: String, identity: String): Long {
        val raw = prefs.getString(prefsKey, null).orEmpty()
        if (raw.isBlank()) return 0L
        // Malformed JSON or a missing identity yields 0, which callers treat as never updated.
        return runCatching { JSONObject(raw).optLong(identity, 0L) }.getOrDefault(0L)
    }

    private fun saveLastUpdateAt(prefsKey: String, identity: String, atMillis: Long) {
        if (identity.isBlank()) return
        val raw = prefs.getString(prefsKey, null).orEmpty().ifBlank { "{}" }
        // An unreadable stored value is replaced by an empty object, dropping any timestamps for
        // other identities.
        val json = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
        json.put(identity, atMillis)
        prefs.edit()
            .putString(prefsKey, json.toString())
            .apply()
    }

    private fun formatRemainingDuration(remainingMillis: Long): String {
        // Rounds up to whole hours. For example, 3,600,001 ms becomes 2 hours, and 90,000,000 ms
        // becomes 25 hours, shown as "1 dia y 1 hora".
        val totalHours = ((remainingMillis + (60L * 60L * 1000L) - 1L) / (60L * 60L * 1000L))
        val days = totalHours / 24L
        // 48 hours gives days = 2 and hours = 0, so the text is just "2 dias".
        val hours = totalHours % 24L
        return buildString {
            if (days > 0L) {
                append(days)
                append(if (days == 1L) " dia" else " dias")
            }
            if (hours > 0L) {
                if (isNotEmpty()) append(" y ")
                append(hours)
                append(if (hours == 1L) " hora" else " horas")
            }
            // Reached only when the input rounds to no whole hour, such as zero. Positive input
            // always rounds up to at least one hour.
            if (isEmpty()) {
                append("menos de 1 hora")
            }
        }
    }
}
