/*
 * Private composables that each draw one fixed string of the plan activation pages through
 * appText, plus a row of page dots. The Simula Compra labels fill the width and the Siguiente and
 * Cerrar labels wrap their width, and all of them are cut to one line with an ellipsis. The scoped
 * ones can only be called inside a Column or a Row.
 */
package com.example.noti.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fixed labels of the plan activation pages (title, free-plan note, the two "Simula Compra" choices,
 * the first page's indicator, Siguiente and Cerrar). They are labels only: nothing here sets a plan.
 */
@Composable
private fun ActivatePlanTitle() {
    Text(
        text = appText("Activa tu Plan"),
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium
    )
}

@Composable
private fun FreePlanNote() {
    Text(
        text = appText("Plan Gratis: limitado y con anuncios."),
        style = MaterialTheme.typography.bodyMedium
    )
}

@Composable
private fun SimulateFreePurchaseLabel() {
    // Full width, centered and limited to one line, so a long translation ends in an ellipsis
    // instead of making the choice taller.
    Text(
        text = appText("Simula Compra  Elegir Plan Gratis"),
        textAlign = TextAlign.Center,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
private fun SimulatePremiumPurchaseLabel() {
    Text(
        text = appText("Simula Compra  Elegir Plan Premium"),
        textAlign = TextAlign.Center,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * A ColumnScope extension because align(CenterHorizontally) exists only inside a Column. It always
 * marks page 0 of 3, so the first of three dots is filled.
 */
@Composable
private fun ColumnScope.FirstPageIndicator() {
    PageIndicator(
        currentPage = 0,
        totalPages = 3,
        modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .padding(top = 16.dp, bottom = 20.dp)
    )
}

/**
 * Declared on RowScope, so it can only be placed inside a Row. wrapContentWidth keeps it at its
 * text width, and CloseLabel repeats this setup with another word.
 */
@Composable
private fun RowScope.NextLabel() {
    Text(
        text = appText("Siguiente"),
        textAlign = TextAlign.Center,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.wrapContentWidth()
    )
}

@Composable
private fun RowScope.CloseLabel() {
    Text(
        text = appText("Cerrar"),
        textAlign = TextAlign.Center,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.wrapContentWidth()
    )
}

/** One dot per page, the current one filled. */
@Composable
private fun PageIndicator(currentPage: Int, totalPages: Int, modifier: Modifier = Modifier) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Pages count from 0: with currentPage 1 and totalPages 3 the dots are grey, white, grey.
        // A currentPage outside 0 until totalPages leaves every dot grey, and a totalPages of 0 or
        // less draws no dot.
        repeat(totalPages) { page ->
            Box(Modifier.size(8.dp).background(if (page == currentPage) Color.White else Color(0xFF3A4252), CircleShape))
        }
    }
}
