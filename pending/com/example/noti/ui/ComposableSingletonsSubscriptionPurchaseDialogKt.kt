package com.example.noti.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the dialog's fixed composable lambdas once, so each use reuses the same instance instead
 * of allocating a new one per recomposition.
 */
object `ComposableSingletons$SubscriptionPurchaseDialogKt` {
        internal var lambda_1: @Composable () -> Unit =
        @Composable {
            Text(
                text = appText("Activa tu Plan"),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
        }
        /**
         * Text runs through appText like every label here, so no string is shown raw.
         */
        internal var lambda_2: @Composable () -> Unit =
        @Composable {
            Text(
                text = appText("Plan Gratis: limitado y con anuncios."),
                style = MaterialTheme.typography.bodyMedium
            )
        }
        internal var lambda_3: @Composable () -> Unit =
        @Composable {
            // One line with ellipsis keeps a long label from wrapping and growing the button; full
            // width lets the centred text truly centre.
            Text(
                text = appText("Simula Compra  Elegir Plan Gratis"),
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth()
            )
        }
        internal var lambda_4: @Composable () -> Unit =
        @Composable {
            Text(
                text = appText("Simula Compra  Elegir Plan Premium"),
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth()
            )
        }
        /**
         * Receiver is ColumnScope because align(CenterHorizontally) is only available inside a
         * Column.
         */
        internal var lambda_5: @Composable ColumnScope.() -> Unit =
        @Composable {
            // Fixed to the first of three pages, so this indicator only fits the opening page of
            // the dialog.
            PageIndicator(
                currentPage = 0,
                totalPages = 3,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 16.dp, bottom = 20.dp)
            )
        }
        /**
         * RowScope receiver matches a button's content slot; wrapContentWidth sizes to the label
         * rather than filling the row.
         */
        internal var lambda_6: @Composable RowScope.() -> Unit =
        @Composable {
            Text(
                text = appText("Siguiente"),
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.wrapContentWidth()
            )
        }
        internal var lambda_7: @Composable RowScope.() -> Unit =
        @Composable {
            Text(
                text = appText("Cerrar"),
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.wrapContentWidth()
            )
        }
}
