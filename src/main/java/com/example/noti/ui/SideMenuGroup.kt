package com.example.noti.ui

/**
 * The collapsible groups of the side menu; at most one is open at a time.
 */
enum class SideMenuGroup {
    /**
     * Declaration order sets each constant's ordinal and the order of entries.
     */
    SCREENS,
    PLANS,
    STREAMS,
    SETTINGS,
    LANGUAGE,
}
