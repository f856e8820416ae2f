/*
 * Sort choices read by filterAndSortNotifications; the user and app modes break ties newest first.
 */
package com.example.noti.ui

enum class NotificationSortMode {
    NewestFirst,
    OldestFirst,
    UserAsc,
    UserDesc,
    AppAsc,
    AppDesc
}
