/*
 * Enumerates four plan sections, each carrying a Spanish display label.
 */
package com.example.noti.ui

enum class PlanSection(val label: String) {
    SUBSCRIPTION("Suscripcion"),
    STATUS("Estado"),
    HISTORY("Historial"),
    PAYMENT_METHOD("Metodo de pago")
}
