/*
 * Six plain enum constants naming features; they carry no data or behavior.
 */
package com.example.noti.subscription

enum class SubscriptionFeature {
    ADVANCED_SETTINGS,
    DEVELOPER_TOOLS,
    MULTIPLE_SOUND_EVENTS,
    MULTI_APP_SOUND_EVENTS,
    STREAM_TTS_EXTRAS,
    STREAM_AUTORECONNECT
}
