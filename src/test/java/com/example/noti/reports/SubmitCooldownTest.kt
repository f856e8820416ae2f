package com.example.noti.reports

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubmitCooldownTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    // A report and an idea sent a minute ago: the next one waits out the 5 minutes, and no request
    // is made for it.
    @Test fun reportsAndIdeasWaitFiveMinutesAndAreCheckedBeforeSending() = runBlocking {
        val sentAt = System.currentTimeMillis() - 60_000L
        context.getSharedPreferences("noti_reports", Context.MODE_PRIVATE).edit().putLong("last_report_at", sentAt).commit()
        context.getSharedPreferences("noti_ideas", Context.MODE_PRIVATE).edit().putLong("last_idea_at", sentAt).commit()

        val report = SupabaseReportsApi.submitReport(context, null, "La app se cierra", null)
        assertFalse(report.success)
        assertTrue(report.message, Regex("Espera [34] min \\d\\d s antes de enviar otro reporte.").matches(report.message))
        val idea = SupabaseIdeasApi.submitIdea(context, null, "Modo oscuro")
        assertFalse(idea.success)
        assertTrue(idea.message, Regex("Espera [34] min \\d\\d s antes de enviar otra idea.").matches(idea.message))

        // The message rules come first, so a rejected message does not report the wait.
        assertEquals("Escribe un reporte antes de enviarlo.", SupabaseReportsApi.submitReport(context, null, "  ", null).message)
        assertEquals("La idea supera el limite de 500 caracteres.", SupabaseIdeasApi.submitIdea(context, null, "x".repeat(501)).message)
    }
}
