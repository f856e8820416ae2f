package com.example.noti.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// FAQ section shown inside a notification panel card on the About screen.
internal val aboutFaqContent: @Composable ColumnScope.() -> Unit = {
  NotificationEyebrow(
    "FAQ"
  )
  Spacer(modifier = Modifier.height(14.dp))
  AboutFaqItem(
    "Que hace Gettstream?",
    "Gettstream centraliza notificaciones del sistema, chats de stream y herramientas de control para creadores en una sola app."
  )
  AboutFaqItem(
    "Como activo las notificaciones?",
    "Desde la seccion Notificaciones. Si Android pierde la conexion tras reinstalar, la app vuelve a mostrar el acceso y la opcion para reintentar."
  )
  AboutFaqItem(
    "Como funcionan las compras en beta abierta?",
    "Las compras se realizan dentro de la app como preventa. Mientras la beta este activa, el tiempo del plan todavia no empieza a correr."
  )
  AboutFaqItem(
    "Cuando empieza mi plan comprado?",
    "El tiempo del plan comienza cuando finalice la beta abierta. Ademas, cada compra de preventa recibe un 25% extra de tiempo por unica vez."
  )
  AboutFaqItem(
    "Como se verifican los pagos?",
    "La app no procesa pagos directamente. El pago se realiza por medios oficiales y nosotros verificamos la informacion enviada para activar o registrar la compra."
  )
  AboutFaqItem(
    "Que medio de pago aceptan?",
    "Actualmente aceptamos Yape y pagos con USDT por BNB Chain (BEP20) cuando se indiquen dentro del flujo oficial de la app. Cualquier pago enviado por rutas distintas no sera procesado."
  )
  AboutFaqItem(
    "Como reporto un problema?",
    "Desde Reportes puedes enviar texto e imagen. Eso nos ayuda a corregir fallos y mejorar la app mas rapido."
  )
}
