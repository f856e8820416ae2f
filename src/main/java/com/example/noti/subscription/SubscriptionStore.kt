/*
 * Keeps the current subscription for the bound identity in a StateFlow and caches one JSON entry
 * per identity in private SharedPreferences. init must run before anything else. bindSession
 * derives the identity, publishes the cached entry at once, then replaces it with the remote
 * record if the fetch succeeds. Cached and remote states both pass through normalized, and
 * hasFeature answers from whatever state is current.
 */
package com.example.noti.subscription

import android.content.Context
import android.content.SharedPreferences

import com.example.noti.auth.AuthSession

import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONObject

object SubscriptionStore {
    private const val PREFS_NAME = "noti_subscription"
    private const val KEY_BY_IDENTITY = "by_identity"

    private val _state = MutableStateFlow(SubscriptionState())
    val state: StateFlow<SubscriptionState> = _state.asStateFlow()

    private lateinit var prefs: SharedPreferences
    private var didInit = false

    fun init(context: Context) {
        // Repeat calls are ignored, so the first context wins; the application context is stored
        // instead of the caller's.
        if (didInit) return
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        didInit = true
        _state.value = BetaAccessConfig.fallbackState(null)
    }

    suspend fun bindSession(session: AuthSession?) {
        ensureInit()
        val identity = session.identityFor()
        if (identity == null) {
            _state.value = BetaAccessConfig.fallbackState(null)
            return
        }

        // The cached entry is published before the network call, so observers get a value without
        // waiting for it.
        val local = readIdentityState(identity)
        _state.value = local

        if (session == null) return

        // A failed fetch keeps the locally cached state untouched.
        val remote = runCatching {
            // The getOrElse lambda below returns from bindSession itself, so a failure skips both
            // the write and the publish.
            SupabaseSubscriptionApi.fetchCurrentSubscription(session)
        }.getOrElse { return }

        // A null remote record caches and publishes the fallback for this identity, overwriting
        // any earlier entry.
        val resolved = remote
            ?.toSubscriptionState(identity = identity)
            ?.normalized()
            ?: BetaAccessConfig.fallbackState(identity)

        writeIdentityState(identity, resolved)
        _state.value = resolved
    }

    fun setDebugPlan(tier: SubscriptionTier, duration: SubscriptionDuration) {
        ensureInit()
        // Does nothing until a session has bound an identity.
        val identity = _state.value.identity ?: return
        val now = System.currentTimeMillis()
        // Each duration is days times 86,400,000 ms; for example, ONE_MONTH is 30 × 86,400,000 =
        // 2,592,000,000 ms.
        val durationMs = when (duration) {
            SubscriptionDuration.NONE -> null
            SubscriptionDuration.ONE_MONTH -> 30L * 24L * 60L * 60L * 1000L
            SubscriptionDuration.THREE_MONTHS -> 90L * 24L * 60L * 60L * 1000L
            SubscriptionDuration.SIX_MONTHS -> 180L * 24L * 60L * 60L * 1000L
            SubscriptionDuration.ONE_YEAR -> 365L * 24L * 60L * 60L * 1000L
        }
        // Only PRO keeps the chosen duration and gets an expiry, and PRO with NONE has a null
        // expiry. Any other tier is stored with FREE status and NONE duration.
        val state = SubscriptionState(
            initialized = true,
            identity = identity,
            tier = tier,
            duration = if (tier != SubscriptionTier.PRO) SubscriptionDuration.NONE else duration,
            startsAtMillis = now,
            expiresAtMillis = if (tier == SubscriptionTier.PRO) durationMs?.let { now + it } else null,
            status = if (tier == SubscriptionTier.PRO) SubscriptionRecordStatus.ACTIVE else SubscriptionRecordStatus.FREE,
            sourceLabel = "Prueba local",
        )
        // This state is stored without normalized, so expiry and fallback rules apply only on the
        // next cache read.
        writeIdentityState(identity, state)
        _state.value = state
    }

    /**
     * Does not call ensureInit. Because the when is exhaustive, a new feature constant will not
     * compile until it is mapped here.
     */
    fun hasFeature(feature: SubscriptionFeature): Boolean {
        val currentState = _state.value
        return when (feature) {
            SubscriptionFeature.STREAM_AUTORECONNECT,
            SubscriptionFeature.STREAM_TTS_EXTRAS,
            SubscriptionFeature.MULTI_APP_SOUND_EVENTS,
            SubscriptionFeature.MULTIPLE_SOUND_EVENTS,
            SubscriptionFeature.ADVANCED_SETTINGS,
            SubscriptionFeature.DEVELOPER_TOOLS,
            -> currentState.hasUnlockedAccess
        }
    }

    private fun readIdentityState(identity: String): SubscriptionState {
        val root = readRootJson()
        val identityJson = root.optJSONObject(identity)

        // For a missing key, optString gives an empty string; valueOf throws on that or on an
        // unknown name, so the default is used instead.
        val tier = runCatching {
            SubscriptionTier.valueOf(identityJson?.optString("tier").orEmpty())
        }.getOrDefault(SubscriptionTier.FREE)
        val duration = runCatching {
            SubscriptionDuration.valueOf(identityJson?.optString("duration").orEmpty())
        }.getOrDefault(SubscriptionDuration.NONE)

        // A null timestamp is stored as 0, so takeIf turns 0 or a negative value back into null.
        return SubscriptionState(
            initialized = true,
            identity = identity,
            tier = tier,
            duration = duration,
            startsAtMillis = identityJson?.optLong("startsAtMillis")?.takeIf { it > 0L },
            expiresAtMillis = identityJson?.optLong("expiresAtMillis")?.takeIf { it > 0L },
            status = runCatching {
                SubscriptionRecordStatus.valueOf(identityJson?.optString("status").orEmpty())
            }.getOrDefault(SubscriptionRecordStatus.FREE),
            sourceLabel = identityJson?.optString("sourceLabel")?.takeIf { it.isNotBlank() } ?: "Cache local",
        ).normalized().also { normalized ->
            if (normalized != SubscriptionState(
                    initialized = true,
                    identity = identity,
                    tier = tier,
                    duration = duration,
                    startsAtMillis = identityJson?.optLong("startsAtMillis")?.takeIf { it > 0L },
                    expiresAtMillis = identityJson?.optLong("expiresAtMillis")?.takeIf { it > 0L },
                    status = runCatching {
                        SubscriptionRecordStatus.valueOf(identityJson?.optString("status").orEmpty())
                    }.getOrDefault(SubscriptionRecordStatus.FREE),
                    sourceLabel = identityJson?.optString("sourceLabel")?.takeIf { it.isNotBlank() } ?: "Cache local",
                )
            ) {
                // Writes back only when normalization changed the raw entry; for example, an
                // ACTIVE entry past its expiry is rewritten as EXPIRED.
                writeIdentityState(identity, normalized)
            }
        }
    }

    private fun writeIdentityState(identity: String, state: SubscriptionState) {
        // The whole map is read, modified and written back, which keeps other identities' entries;
        // apply saves asynchronously.
        val root = readRootJson()
        root.put(
            identity,
            JSONObject().apply {
                put("tier", state.tier.name)
                put("duration", state.duration.name)
                put("startsAtMillis", state.startsAtMillis ?: 0L)
                put("expiresAtMillis", state.expiresAtMillis ?: 0L)
                put("status", state.status.name)
                put("sourceLabel", state.sourceLabel)
            },
        )
        prefs.edit().putString(KEY_BY_IDENTITY, root.toString()).apply()
    }

    private fun readRootJson(): JSONObject = runCatching {
        // Missing, blank or unparseable text gives an empty object, so the next write replaces the
        // stored map with only that one entry.
        JSONObject(prefs.getString(KEY_BY_IDENTITY, null).orEmpty().ifBlank { "{}" })
    }.getOrElse { JSONObject() }

    private fun AuthSession?.identityFor(): String? {
        this?.userId?.takeIf { it.isNotBlank() }?.let { return it }
        this?.email?.trim()?.lowercase(Locale.US)?.takeIf { it.isNotBlank() }?.let { return it }
        return null
    }

    private fun ensureInit() {
        check(didInit) { "SubscriptionStore.init(context) must be called first." }
    }

    private fun SubscriptionState.normalized(): SubscriptionState {
        // Only ACTIVE or GRACE records can lapse to EXPIRED; other statuses pass through
        // unchanged.
        val expiredState = when (status) {
            SubscriptionRecordStatus.ACTIVE,
            SubscriptionRecordStatus.GRACE,
            -> if (isExpired()) {
                copy(status = SubscriptionRecordStatus.EXPIRED)
            } else {
                this
            }
            else -> this
        }
        // The fallback check runs after the expiry step, so it sees the EXPIRED status.
        return if (BetaAccessConfig.shouldUseFallback(expiredState)) {
            BetaAccessConfig.defaultState(expiredState.identity)
        } else {
            expiredState
        }
    }
}
