package com.example.noti.ui

/**
 * The screens NotiHomeScreen routes to; topBarTitle is the Spanish source text, translated where
 * it is drawn, and is the same label the side menu shows.
 */
enum class NotiScreen {
    Live,
    History,
    UserSettings,
    Silence,
    Events,
    Donations,
    Storage,
    Reports,
    Ideas,
    Subscriptions,
    Developer,
    About,
    Streams;

    /**
     * Computed on every read from displayLabel(), so it is never stored separately from the menu
     * label.
     */
    val topBarTitle: String get() = displayLabel()
}
