package com.example.noti.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Usage and privacy section shown inside a notification panel card on the About screen.
internal val aboutUsageInfoContent: @Composable ColumnScope.() -> Unit = {
  NotificationEyebrow(
    "Uso y privacidad"
  )
  Spacer(modifier = Modifier.height(14.dp))
  AboutInfoCard(
    "Naturaleza de la app",
    "Gettstream es una herramienta de apoyo para creadores y usuarios que desean organizar notificaciones, chats de stream y flujos relacionados con su propia actividad digital."
  )
  Spacer(modifier = Modifier.height(10.dp))
  AboutInfoCard(
    "Uso responsable",
    "Cada usuario es responsable del uso que haga de la app, de sus integraciones, exportaciones, conexiones externas y del contenido que observe o gestione con ella. Gettstream no autoriza usos ilegales, invasivos o contrarios a las reglas de terceros."
  )
  Spacer(modifier = Modifier.height(10.dp))
  AboutInfoCard(
    "Pagos y verificacion",
    "Gettstream no procesa pagos directamente. Los pagos se realizan mediante procesadores, bancos o medios oficiales definidos para la compra. La app solo participa en la verificacion y registro de la compra cuando corresponde."
  )
  Spacer(modifier = Modifier.height(10.dp))
  AboutInfoCard(
    "Medios de pago aceptados",
    "Actualmente los pagos oficiales de la app se realizan por Yape y por USDT en BNB Chain (BEP20) cuando ese flujo este indicado dentro de la compra. Cualquier pago realizado por rutas o mecanismos diferentes no sera procesado y puede perderse."
  )
  Spacer(modifier = Modifier.height(10.dp))
  AboutInfoCard(
    "Sin devoluciones en pagos finales",
    "Los pagos finales hechos por Yape o por USDT en BNB Chain se consideran definitivos y no manejan devoluciones desde la app. Por eso seguira existiendo un plan Free activo para nuevos usuarios cuando termine la beta, de modo que puedan probar antes de comprar."
  )
  Spacer(modifier = Modifier.height(10.dp))
  AboutInfoCard(
    "Registros de compra",
    "Conservamos datos necesarios de validacion y verificacion de compras para soporte, seguimiento de reclamos, revisiones manuales y posibles devoluciones o aclaraciones cuando correspondan."
  )
  Spacer(modifier = Modifier.height(10.dp))
  AboutInfoCard(
    "Datos locales",
    "Las notificaciones del sistema y los datos de streams se trabajan localmente en el dispositivo del usuario. No almacenamos ese contenido en nuestros servidores como parte normal del funcionamiento."
  )
  Spacer(modifier = Modifier.height(10.dp))
  AboutInfoCard(
    "Permisos solicitados",
    "El unico acceso sensible que pedimos al usuario es el de notificaciones, y se utiliza para que la app pueda leer y trabajar con los datos que llegan al dispositivo."
  )
  Spacer(modifier = Modifier.height(10.dp))
  AboutInfoCard(
    "Exportaciones e integraciones",
    "Si el usuario activa exportaciones, webhooks, endpoints o conexiones externas, el envio posterior de esos datos depende del destino configurado por el propio usuario y no de un almacenamiento central de Gettstream."
  )
  Spacer(modifier = Modifier.height(10.dp))
  AboutInfoCard(
    "Reportes enviados por el usuario",
    "Cuando un usuario envia un reporte manual con texto o imagen, esa informacion si puede almacenarse para soporte tecnico, seguimiento del caso y mejora del producto."
  )
  Spacer(modifier = Modifier.height(10.dp))
  AboutInfoCard(
    "Compatibilidad",
    "Gettstream y sus funciones estan pensadas para Android. El uso en PC, tablets u otros dispositivos o entornos externos puede producir errores, comportamientos no soportados o funciones incompletas."
  )
  Spacer(modifier = Modifier.height(10.dp))
  AboutInfoCard(
    "Actualizaciones",
    "Estas condiciones informativas pueden ajustarse conforme evolucione la beta, se publiquen politicas completas y se incorporen nuevos servicios o procesos oficiales."
  )
  Spacer(modifier = Modifier.height(10.dp))
}
