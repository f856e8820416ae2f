package com.example.noti.ui

/**
 * The screens NotiHomeScreen routes to; topBarTitle is the Spanish source text, translated where
 * it is drawn.
 */
enum class NotiScreen(val topBarTitle: String) {
    Live("Notificaciones"),
    History("Historial"),
    UserSettings("Configuracion"),
    Silence("Silenciar"),
    Events("Eventos"),
    Donations("Donaciones"),
    Storage("Almacenamiento"),
    Reports("Reportes"),
    Ideas("Ideas / Mejoras"),
    Subscriptions("Planes"),
    Developer("Developer"),
    About("About"),
    Streams("Streams"),
}
