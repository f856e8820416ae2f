package com.example.noti.ui

/**
 * The label is shown to the user in Spanish, so renaming a constant leaves the displayed text
 * unchanged.
 */
enum class FormatSettingsSubsection(val label: String) {
    NOTIFICATIONS("Notificaciones"),
    STREAMS("Streams"),
}

/** The rules, blacklist and silence pages split into the same two sections. */
typealias RulesSettingsSubsection = FormatSettingsSubsection
typealias BlacklistSettingsSubsection = FormatSettingsSubsection
typealias SilenceSection = FormatSettingsSubsection
