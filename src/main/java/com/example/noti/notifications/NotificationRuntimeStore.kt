/*
 * Persists one flag, whether the app's task was closed, in private SharedPreferences and mirrors
 * it into a StateFlow for observers; both mark calls run init first so preferences exist before
 * writing.
 */
package com.example.noti.notifications

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object NotificationRuntimeStore {
    private const val PREFS_NAME = "noti_runtime_state"
    private const val KEY_APP_TASK_CLOSED = "app_task_closed"

    private val _state = MutableStateFlow(NotificationRuntimeState())
    val state: StateFlow<NotificationRuntimeState> = _state.asStateFlow()

    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        // Preferences are fetched once, but every init call re-reads the stored flag and replaces
        // the whole state, defaulting to false.
        if (prefs == null) {
            prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
        prefs?.let { p ->
            _state.value = NotificationRuntimeState(appTaskClosed = p.getBoolean(KEY_APP_TASK_CLOSED, false))
        }
    }

    fun markAppOpened(context: Context) {
        init(context)
        // apply writes asynchronously, so the flow is set directly and collectors see the change
        // at once.
        prefs?.edit()?.putBoolean(KEY_APP_TASK_CLOSED, false)?.apply()
        _state.value = _state.value.copy(appTaskClosed = false)
    }

    fun markAppTaskClosed(context: Context) {
        init(context)
        prefs?.edit()?.putBoolean(KEY_APP_TASK_CLOSED, true)?.apply()
        _state.value = _state.value.copy(appTaskClosed = true)
    }
}
