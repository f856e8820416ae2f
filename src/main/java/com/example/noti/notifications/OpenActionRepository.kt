/*
 * Keeps a process-wide map from item id to pending intent, and opens an item by launching its
 * package or, failing that, by sending the stored intent.
 */
package com.example.noti.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object OpenActionRepository {
    /**
     * Each access locks on the map itself.
     */
    private val openById: MutableMap<String, PendingIntent> = mutableMapOf()

    fun set(itemId: String, pendingIntent: PendingIntent?) {
        // A null intent leaves any earlier entry for that id untouched.
        pendingIntent ?: return
        synchronized(openById) {
            openById[itemId] = pendingIntent
        }
    }

    fun remove(itemId: String) {
        synchronized(openById) {
            openById.remove(itemId)
        }
    }

    fun clear() {
        synchronized(openById) {
            openById.clear()
        }
    }

    fun open(context: Context, itemId: String, packageName: String?): Boolean {
        // A null or blank package, a package with no launch activity, or a failed start all fall
        // through to the stored intent.
        packageName?.trim()?.takeIf { it.isNotBlank() }?.let { normalizedPackageName ->
            try {
                val launchIntent = context.packageManager.getLaunchIntentForPackage(normalizedPackageName)
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                    context.startActivity(launchIntent)
                    return true
                }
            } catch (_: Exception) {
                // Fall back to the stored pending intent below.
            }
        }
        val pendingIntent = synchronized(openById) {
            openById[itemId]
        } ?: return false
        return try {
            // Any send failure, such as a cancelled intent, gives false.
            pendingIntent.send(context, 0, Intent())
            true
        } catch (_: Exception) {
            false
        }
    }
}
