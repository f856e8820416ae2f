package com.example.noti.ui

/**
 * The pages of the advanced settings; the label is the text of its chip and page title.
 */
enum class AdvancedSettingsSubsection(val label: String) {
    GENERAL("General"),
    ALIAS("Alias"),
    RULES("Reglas"),
    FORMAT("Formato"),
    PRIORITIES("Prioridades"),
    QUEUE("Cola"),
    ANTISPAM("Anti-spam"),
    BLACKLIST("Lista negra"),
    CLEANUP("Limpieza"),
}
