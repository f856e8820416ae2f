package com.example.noti.config

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * The update notice published on the backend. versionName is the newest version it announces;
 * showMenuCard is false once the user dismissed or acknowledged it on the running version.
 */
data class AppUpdateNoticeConfig(
    val enabled: Boolean = false,
    val versionName: String = "",
    val title: String = "",
    val body: String = "",
    val buttonLabel: String = "",
    val menuActionLabel: String = "",
    val downloadUrl: String = "",
    val compatibleDownloadUrl: String = "",
    val showMenuCard: Boolean = false,
) {
    val menuTitle: String get() = title
    val menuBody: String get() = body

    // The download button is offered while the running version is not the announced one.
    fun shouldShow(versionName: String): Boolean =
        enabled && downloadUrl.isNotBlank() && this.versionName.isNotBlank() && versionName != this.versionName
}

object AppUpdateNoticeStore {
    private const val PREFS_NAME = "noti_app_update_notice"
    private const val KEY_NOTICE_JSON = "notice_json"
    private const val KEY_HANDLED_VERSION = "handled_version"

    private var prefs: SharedPreferences? = null
    private var runningVersionName = ""

    private val _state = MutableStateFlow(AppUpdateNoticeConfig())
    val state: StateFlow<AppUpdateNoticeConfig> = _state.asStateFlow()

    fun init(context: Context) {
        if (prefs != null) return
        val appContext = context.applicationContext
        runningVersionName = runCatching {
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
        }.getOrNull().orEmpty()
        prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        publish(runCatching { JSONObject(prefs?.getString(KEY_NOTICE_JSON, null) ?: "{}") }.getOrElse { JSONObject() })
    }

    // A failed fetch keeps the cached notice; a table without rows clears it.
    suspend fun refresh() {
        val preferences = checkNotNull(prefs) { "AppUpdateNoticeStore.init(context) must be called first." }
        val row = SupabaseAppConfigApi.fetchFirstRow(
            table = "app_update_notice",
            select = "version_name,title,body,button_label,menu_action_label,download_url,compatible_download_url,enabled",
            order = "updated_at.desc",
        ) ?: JSONObject()
        preferences.edit().putString(KEY_NOTICE_JSON, row.toString()).apply()
        publish(row)
    }

    fun dismiss(context: Context, versionName: String) {
        init(context)
        prefs?.edit()?.putString(KEY_HANDLED_VERSION, versionName)?.apply()
        _state.value = _state.value.copy(showMenuCard = false)
    }

    fun acknowledge(context: Context, versionName: String) = dismiss(context, versionName)

    private fun publish(row: JSONObject) {
        val notice = AppUpdateNoticeConfig(
            enabled = row.optBoolean("enabled", false),
            versionName = row.optString("version_name"),
            title = row.optString("title"),
            body = row.optString("body"),
            buttonLabel = row.optString("button_label"),
            menuActionLabel = row.optString("menu_action_label"),
            downloadUrl = row.optString("download_url"),
            compatibleDownloadUrl = row.optString("compatible_download_url"),
        )
        val handled = prefs?.getString(KEY_HANDLED_VERSION, null) == runningVersionName
        _state.value = notice.copy(showMenuCard = notice.enabled && notice.body.isNotBlank() && !handled)
    }
}
