/*
 * Defines three TTS settings subsections, each with a fixed label string.
 */
package com.example.noti.ui

enum class TtsSettingsSubsection(val label: String) {
    ACTIVATE("Activar"),
    SYSTEM("Sistema"),
    STREAMS("Streams"),
}
