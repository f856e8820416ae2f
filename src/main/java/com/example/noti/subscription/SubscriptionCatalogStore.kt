/*
 * Keeps the subscription catalog in one process-wide StateFlow backed by a private
 * SharedPreferences file, together with the JSON mapping used by both the cache and the remote
 * catalog. init must run first: it opens the preferences and publishes the cached state. After
 * that, refresh fetches a remote state, persists it through toJson and only then replaces the flow
 * value. Reading the cache goes through toSubscriptionCatalogConfig, which fills blanks with
 * defaults, drops inactive plans and sorts the rest, so an empty or corrupt cache still yields a
 * usable config.
 */
package com.example.noti.subscription

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * One shared instance per process; its state stays at the uninitialized default until init runs.
 */
object SubscriptionCatalogStore {
    private const val PREFS_NAME = "noti_subscription_catalog"
    private const val KEY_CONFIG_JSON = "config_json"
    private const val KEY_UPDATED_AT = "updated_at"
    private const val KEY_SOURCE = "source"

    /**
     * Assigned only in init, which is why refresh checks ensureInit before anything touches it.
     */
    private lateinit var prefs: SharedPreferences
    private var didInit = false

    /**
     * Starts with initialized = false so collectors get a value before init; outside code sees
     * only the read-only state view.
     */
    private val _state = MutableStateFlow(SubscriptionCatalogState())
    val state: StateFlow<SubscriptionCatalogState> = _state.asStateFlow()

    /**
     * Repeated calls are ignored, so the first context wins; keeping the application context means
     * the singleton holds no Activity.
     */
    fun init(context: Context) {
        if (didInit) return
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        didInit = true
        _state.value = readCachedState()
    }

    // A failed fetch keeps the cached state untouched.
    suspend fun refresh() {
        // Throws IllegalStateException if init has not run, before any network call is made.
        ensureInit()
        // runCatching turns any exception from the fetch into null, and a null result returns
        // early as well.
        val remote = runCatching { SupabaseSubscriptionCatalogApi.fetchCatalog() }.getOrNull() ?: return
        // Persisting before publishing means observers only see a state already in the in-memory
        // preferences; apply writes to disk asynchronously.
        writeState(remote)
        _state.value = remote
    }

    private fun readCachedState(): SubscriptionCatalogState {
        // Missing or blank JSON, or text JSONObject cannot parse, falls back to the default
        // config; parsed JSON still goes through the per-field fallbacks in
        // toSubscriptionCatalogConfig.
        val raw = prefs.getString(KEY_CONFIG_JSON, null)?.takeIf(String::isNotBlank)
        val config = raw
            ?.let { rawJson -> runCatching { JSONObject(rawJson) }.getOrNull() }
            ?.toSubscriptionCatalogConfig()
            ?: SubscriptionCatalogConfig()
        // writeState stores a null timestamp as 0, so 0 or a negative value reads back as null.
        val updatedAt = prefs.getLong(KEY_UPDATED_AT, 0L).takeIf { it > 0L }
        // The default covers a missing key; the elvis is there because getString is typed as
        // nullable.
        val sourceLabel = prefs.getString(KEY_SOURCE, "Local") ?: "Local"
        // Marked initialized even when nothing was cached.
        return SubscriptionCatalogState(
            initialized = true,
            config = config,
            updatedAtMillis = updatedAt,
            sourceLabel = sourceLabel,
        )
    }

    /**
     * All three keys go through one editor, so they are applied together; null timestamps become 0
     * to match the read side.
     */
    private fun writeState(state: SubscriptionCatalogState) {
        prefs.edit()
            .putString(KEY_CONFIG_JSON, state.config.toJson().toString())
            .putLong(KEY_UPDATED_AT, state.updatedAtMillis ?: 0L)
            .putString(KEY_SOURCE, state.sourceLabel)
            .apply()
    }

    /**
     * Only refresh relies on this guard.
     */
    private fun ensureInit() {
        check(didInit) { "SubscriptionCatalogStore.init(context) must be called first." }
    }
}

/**
 * Never throws on missing or mistyped fields because every read uses an opt getter with a
 * fallback, so {} yields FREE/BETA/PRO badges, a 3.75 rate and the built-in plans.
 */
internal fun JSONObject.toSubscriptionCatalogConfig(): SubscriptionCatalogConfig {
    val badgesJson = optJSONObject("badges") ?: JSONObject()
    val plansJson = optJSONArray("plans") ?: JSONArray()
    // sortedBy is stable, so plans that share a sort order keep their array order.
    val plans = buildList {
        for (index in 0 until plansJson.length()) {
            // Entries that are not objects are skipped, but the index still advances, so fallback
            // ids and sort orders follow array position, not the count of kept plans.
            val item = plansJson.optJSONObject(index) ?: continue
            // Inactive plans are dropped here, so every kept plan has isActive true; a missing
            // flag counts as active.
            if (!item.optBoolean("is_active", true)) continue
            // Example: the entry at index 2 with no id or sort_order becomes plan_2 with sort
            // order 3; an unknown duration becomes NONE.
            add(
                SubscriptionCatalogPlan(
                    id = item.optString("id").ifBlank { "plan_$index" },
                    title = item.optString("title").ifBlank { "Plan" },
                    duration = item.optString("duration").toSubscriptionDuration(),
                    amountCents = item.optInt("amount_cents", 0),
                    currency = item.optString("currency").ifBlank { "PEN" },
                    savingsLabel = item.optString("savings_label"),
                    monthlyPriceLabel = item.optString("monthly_price_label"),
                    templateTag = item.optString("template_tag"),
                    templateDiscount = item.optString("template_discount"),
                    shortBadge = item.optString("short_badge"),
                    isActive = item.optBoolean("is_active", true),
                    sortOrder = item.optInt("sort_order", index + 1),
                )
            )
        }
    }.sortedBy(SubscriptionCatalogPlan::sortOrder)

    val badges = SubscriptionBadgeCatalog(
        freeLabel = badgesJson.optString("free_label").ifBlank { "FREE" },
        betaLabel = badgesJson.optString("beta_label").ifBlank { "BETA" },
        proLabel = badgesJson.optString("pro_label").ifBlank { "PRO" },
    )
    // A missing crypto_pricing object is read as empty, so the rate falls back to 3.75.
    val cryptoPricing = (optJSONObject("crypto_pricing") ?: JSONObject()).toSubscriptionCryptoPricing()

    // An empty plan list, including one where every entry was inactive or not an object, is
    // replaced by the built-in plans.
    return SubscriptionCatalogConfig(
        badges = badges,
        cryptoPricing = cryptoPricing,
        plans = plans.ifEmpty { defaultSubscriptionCatalogPlans() },
    )
}

/**
 * Writes the same keys the parser reads, so the cached text parses back through
 * toSubscriptionCatalogConfig; durations go out in their remote string form, not the display
 * label.
 */
internal fun SubscriptionCatalogConfig.toJson(): JSONObject {
    val root = JSONObject()
    root.put(
        "badges",
        JSONObject().apply {
            put("free_label", badges.freeLabel)
            put("beta_label", badges.betaLabel)
            put("pro_label", badges.proLabel)
        },
    )
    root.put(
        "crypto_pricing",
        JSONObject().apply {
            put("pen_per_usdt", cryptoPricing.penPerUsdt)
        },
    )
    root.put(
        "plans",
        JSONArray().apply {
            plans.forEach { plan ->
                put(
                    JSONObject().apply {
                        put("id", plan.id)
                        put("title", plan.title)
                        put("duration", plan.duration.toRemoteValue())
                        put("amount_cents", plan.amountCents)
                        put("currency", plan.currency)
                        put("savings_label", plan.savingsLabel)
                        put("monthly_price_label", plan.monthlyPriceLabel)
                        put("template_tag", plan.templateTag)
                        put("template_discount", plan.templateDiscount)
                        put("short_badge", plan.shortBadge)
                        put("is_active", plan.isActive)
                        put("sort_order", plan.sortOrder)
                    }
                )
            }
        },
    )
    return root
}

private fun JSONObject.toSubscriptionCryptoPricing(): SubscriptionCryptoPricing {
    // A missing or non-numeric rate, zero, a negative or a non-finite value all become 3.75; for
    // example, -1.0 and 0.0 yield 3.75 while 3.8 is kept.
    val value = optDouble("pen_per_usdt", 3.75)
    return SubscriptionCryptoPricing(
        penPerUsdt = if (value.isFinite() && value > 0.0) value else 3.75,
    )
}

/**
 * Case and surrounding spaces are ignored, so " 3_Months " maps to THREE_MONTHS; anything
 * unrecognized, including "none" and the empty string, maps to NONE.
 */
private fun String.toSubscriptionDuration(): SubscriptionDuration =
    when (trim().lowercase(Locale.ROOT)) {
        "1_month" -> SubscriptionDuration.ONE_MONTH
        "3_months" -> SubscriptionDuration.THREE_MONTHS
        "6_months" -> SubscriptionDuration.SIX_MONTHS
        "1_year" -> SubscriptionDuration.ONE_YEAR
        else -> SubscriptionDuration.NONE
    }

/**
 * Inverse of toSubscriptionDuration: each value parses back to itself, with "none" reaching NONE
 * through that function's else branch.
 */
private fun SubscriptionDuration.toRemoteValue(): String =
    when (this) {
        SubscriptionDuration.ONE_MONTH -> "1_month"
        SubscriptionDuration.THREE_MONTHS -> "3_months"
        SubscriptionDuration.SIX_MONTHS -> "6_months"
        SubscriptionDuration.ONE_YEAR -> "1_year"
        SubscriptionDuration.NONE -> "none"
    }

/**
 * Fallback plans for a catalog with no usable plans; amounts are in cents, so 1200 is PEN 12.00,
 * and sort orders 1 to 4 follow list order.
 */
internal fun defaultSubscriptionCatalogPlans(): List<SubscriptionCatalogPlan> = listOf(
    SubscriptionCatalogPlan(
        id = "one_month",
        title = "1 mes",
        duration = SubscriptionDuration.ONE_MONTH,
        amountCents = 1200,
        currency = "PEN",
        savingsLabel = "Entrada simple para empezar.",
        monthlyPriceLabel = "Precio por mes: PEN 12.00",
        templateTag = "Flexible",
        templateDiscount = "✨ Sin descuento",
        shortBadge = "Estándar",
        sortOrder = 1,
    ),
    SubscriptionCatalogPlan(
        id = "three_months",
        title = "3 meses",
        duration = SubscriptionDuration.THREE_MONTHS,
        amountCents = 2800,
        currency = "PEN",
        savingsLabel = "Ahorra un poco frente al pago mensual.",
        monthlyPriceLabel = "Precio por mes: PEN 9.30",
        templateTag = "Ahorro",
        templateDiscount = "✨ Ahorra 22%",
        shortBadge = "Popular",
        sortOrder = 2,
    ),
    SubscriptionCatalogPlan(
        id = "six_months",
        title = "6 meses",
        duration = SubscriptionDuration.SIX_MONTHS,
        amountCents = 4800,
        currency = "PEN",
        savingsLabel = "Mejor equilibrio entre ahorro y tiempo.",
        monthlyPriceLabel = "Precio por mes: PEN 8.00",
        templateTag = "Más popular",
        templateDiscount = "✨ Ahorra 33%",
        shortBadge = "-33% ahorro",
        sortOrder = 3,
    ),
    SubscriptionCatalogPlan(
        id = "one_year",
        title = "1 año",
        duration = SubscriptionDuration.ONE_YEAR,
        amountCents = 6800,
        currency = "PEN",
        savingsLabel = "Mayor ahorro y menos renovaciones.",
        monthlyPriceLabel = "Precio por mes: PEN 5.70",
        templateTag = "Mejor valor",
        templateDiscount = "✨ Ahorra 52%",
        shortBadge = "Máximo ahorro",
        sortOrder = 4,
    ),
)
