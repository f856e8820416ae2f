/*
 * Keeps the notification filter settings in memory as a StateFlow and stores them in a private
 * SharedPreferences file. init must run first, because until then every setter returns without
 * effect and readers see a default with the filter off. Each setter copies the current collection,
 * changes it, saves it with apply() and then publishes a new AppFilterState. Sender keys are
 * trimmed and lowercased before they are stored or compared, while priorities are clamped to 0..99
 * and saved as JSON text, with 0 meaning no priority and never kept. isAllowed and matches each
 * read one state snapshot to decide what passes.
 */
package com.example.noti.notifications

import android.content.Context
import android.content.SharedPreferences

import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONObject

object AppFilterStore {
    private const val PREFS_NAME = "noti_app_filter"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_SELECTED_PACKAGES = "selected_packages"
    private const val KEY_SELECTED_SENDERS = "selected_senders"
    private const val KEY_SENDER_PRIORITIES = "sender_priorities"
    private const val KEY_PACKAGE_PRIORITIES = "package_priorities"

    /**
     * Any priority at or below this value counts as unset, both when stored and in priorityLabel.
     */
    const val PRIORITY_NONE = 0
    private const val MAX_PRIORITY = 99

    /**
     * This default is seen until init loads the stored values, and because the filter is off,
     * every check passes.
     */
    private val _state = MutableStateFlow(
        AppFilterState(
            enabled = false,
            selectedPackages = emptySet(),
            selectedSenderKeys = emptySet(),
            senderPriorities = emptyMap(),
            packagePriorities = emptyMap()
        )
    )
    val state: StateFlow<AppFilterState> = _state.asStateFlow()

    /**
     * Stays null until init runs, so the null check also serves as the guard for every setter.
     */
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        // Repeat calls are ignored, so later calls never reload from disk over newer in-memory
        // state.
        if (prefs != null) return
        val appContext = context.applicationContext
        prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs?.let { p ->
            _state.value = AppFilterState(
                enabled = p.getBoolean(KEY_ENABLED, false),
                selectedPackages = p.getStringSet(KEY_SELECTED_PACKAGES, emptySet())
                    ?.filter { it.isNotBlank() }
                    ?.toSet()
                    ?: emptySet(),
                selectedSenderKeys = p.getStringSet(KEY_SELECTED_SENDERS, emptySet())
                    ?.mapNotNull(::normalizeSenderKey)
                    ?.toSet()
                    ?: emptySet(),
                senderPriorities = readSenderPriorities(p),
                packagePriorities = readPackagePriorities(p)
            )
        }
    }

    fun setEnabled(enabled: Boolean) {
        val p = prefs ?: return
        // apply() writes in the background, while the StateFlow is updated at once.
        p.edit().putBoolean(KEY_ENABLED, enabled).apply()
        _state.value = _state.value.copy(enabled = enabled)
    }

    fun togglePackage(packageName: String) {
        val p = prefs ?: return
        val current = _state.value.selectedPackages.toMutableSet()
        // add returns false when the name is already present, so the same call deselects: toggling
        // "a" on {"a","b"} leaves {"b"}.
        if (!current.add(packageName)) {
            current.remove(packageName)
        }
        p.edit().putStringSet(KEY_SELECTED_PACKAGES, current).apply()
        _state.value = _state.value.copy(selectedPackages = current)
    }

    fun toggleSender(senderKey: String) {
        val p = prefs ?: return
        // Blank senders are ignored, and normalizing means toggling "Team" and then "team "
        // removes the key again.
        val key = normalizeSenderKey(senderKey) ?: return
        val current = _state.value.selectedSenderKeys.toMutableSet()
        if (!current.add(key)) {
            current.remove(key)
        }
        p.edit().putStringSet(KEY_SELECTED_SENDERS, current).apply()
        _state.value = _state.value.copy(selectedSenderKeys = current)
    }

    fun setSenderPriority(senderKey: String, priority: Int) {
        val p = prefs ?: return
        val key = normalizeSenderKey(senderKey) ?: return
        // Out-of-range input is clamped, so 150 becomes 99 and -5 becomes 0, which removes the
        // entry.
        val clamped = priority.coerceIn(PRIORITY_NONE, MAX_PRIORITY)
        val current = _state.value.senderPriorities.toMutableMap()
        if (clamped == PRIORITY_NONE) {
            current.remove(key)
        } else {
            current[key] = clamped
        }
        // The whole map is rewritten as JSON text each time, such as {"team":3}, and
        // readSenderPriorities reads it back in init.
        p.edit().putString(KEY_SENDER_PRIORITIES, JSONObject(current).toString()).apply()
        _state.value = _state.value.copy(senderPriorities = current)
    }

    fun setPackagePriority(packageName: String, priority: Int) {
        val p = prefs ?: return
        // Package keys are trimmed but not lowercased, and priorityFor trims its argument the same
        // way.
        val key = packageName.trim().takeIf { it.isNotBlank() } ?: return
        val clamped = priority.coerceIn(PRIORITY_NONE, MAX_PRIORITY)
        val current = _state.value.packagePriorities.toMutableMap()
        if (clamped == PRIORITY_NONE) {
            current.remove(key)
        } else {
            current[key] = clamped
        }
        p.edit().putString(KEY_PACKAGE_PRIORITIES, JSONObject(current).toString()).apply()
        _state.value = _state.value.copy(packagePriorities = current)
    }

    /**
     * Only the selections are cleared, while the enabled flag and both priority maps stay
     * unchanged.
     */
    fun clearSelection() {
        val p = prefs ?: return
        p.edit()
            .remove(KEY_SELECTED_PACKAGES)
            .remove(KEY_SELECTED_SENDERS)
            .apply()
        _state.value = _state.value.copy(
            selectedPackages = emptySet(),
            selectedSenderKeys = emptySet()
        )
    }

    fun isAllowed(packageName: String): Boolean {
        val snapshot = _state.value
        // When the filter is off, every package passes.
        if (!snapshot.enabled) return true
        val selectedApps = snapshot.selectedPackages
        if (selectedApps.isEmpty() && snapshot.selectedSenderKeys.isEmpty()) return true
        // A sender-only selection does not restrict by package
        if (selectedApps.isEmpty()) return true
        return selectedApps.contains(packageName)
    }

    fun matches(item: NotificationItem): Boolean {
        val snapshot = _state.value
        if (!snapshot.enabled) return true
        // An empty set puts no limit on its side, and when both sets are non-empty a notification
        // must match both, so the right app with an unselected sender fails.
        val appAllowed = snapshot.selectedPackages.isEmpty() || snapshot.selectedPackages.contains(item.packageName)
        val senderKey = normalizeSenderKey(item.sender)
        // Once any sender is selected, a notification whose sender is null or blank fails.
        val senderAllowed = snapshot.selectedSenderKeys.isEmpty() ||
            (senderKey != null && snapshot.selectedSenderKeys.contains(senderKey))
        return appAllowed && senderAllowed
    }

    fun priorityFor(packageName: String): Int {
        val snapshot = _state.value
        // Packages with no entry get PRIORITY_NONE, and sender priorities are not consulted here.
        return snapshot.packagePriorities[packageName.trim()] ?: PRIORITY_NONE
    }

    fun priorityLabel(priority: Int): String {
        // Negative values also get the fixed no-priority label.
        return if (priority <= PRIORITY_NONE) "Sin prioridad" else priority.toString()
    }

    fun normalizeSenderKey(sender: String?): String? {
        // Returns null for null, empty or whitespace-only input, and callers use that null to skip
        // the sender.
        return sender?.trim()?.lowercase(Locale.getDefault())?.takeIf { it.isNotBlank() }
    }

    private fun readSenderPriorities(prefs: SharedPreferences): Map<String, Int> {
        // Missing or blank stored text gives an empty map without any parsing.
        val raw = prefs.getString(KEY_SENDER_PRIORITIES, null)?.trim()?.takeIf { it.isNotBlank() } ?: return emptyMap()
        return try {
            val json = JSONObject(raw)
            buildMap {
                val keys = json.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Keys are normalized again, so keys that differ only in case or spacing
                    // collapse, and the one iterated last wins.
                    val normalized = normalizeSenderKey(key) ?: continue
                    // optInt falls back to 0 for non-numeric values, so {"a":"x","b":120} loads as
                    // {"b":99}.
                    val priority = json.optInt(key, PRIORITY_NONE).coerceIn(PRIORITY_NONE, MAX_PRIORITY)
                    if (priority != PRIORITY_NONE) {
                        put(normalized, priority)
                    }
                }
            }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    private fun readPackagePriorities(prefs: SharedPreferences): Map<String, Int> {
        val raw = prefs.getString(KEY_PACKAGE_PRIORITIES, null)?.trim()?.takeIf { it.isNotBlank() } ?: return emptyMap()
        return try {
            val json = JSONObject(raw)
            buildMap {
                val keys = json.keys()
                while (keys.hasNext()) {
                    val key = keys.next().trim()
                    // Blank keys are skipped, and the rest are handled like sender priorities but
                    // without lowercasing.
                    if (key.isBlank()) continue
                    val priority = json.optInt(key, PRIORITY_NONE).coerceIn(PRIORITY_NONE, MAX_PRIORITY)
                    if (priority != PRIORITY_NONE) {
                        put(key, priority)
                    }
                }
            }
        } catch (e: Exception) {
            emptyMap()
        }
    }
}
