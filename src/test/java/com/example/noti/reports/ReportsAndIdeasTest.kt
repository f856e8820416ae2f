/*
 * Tests report and idea submission. A report with an attached PNG and an idea are sent for a
 * freshly signed-up user and read back from the backend stub. A second submission within five
 * minutes is refused locally with a countdown message. The wait is measured from timestamps in the
 * noti_reports and noti_ideas preferences, and the message rules are checked before the wait.
 */
package com.example.noti.reports

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.example.noti.Stubs
import com.example.noti.auth.SupabaseAuthApi
import java.io.File
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportsAndIdeasTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun aReportWithItsImageAndAnIdeaReachTheBackend() = runBlocking {
        // A random address gives a new user per run, so the lookups by origin_user_id find only
        // this test's rows.
        val session = SupabaseAuthApi.signUpWithPassword("r${UUID.randomUUID()}@mail.test", "abc123!", "Ana")!!
        val shot = File(context.cacheDir, "shot.png")
        // Writes a 2000×1000 solid red PNG into the cache, which prepareImage then reads through a
        // file Uri.
        shot.outputStream().use { Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val image = SupabaseReportsApi.prepareImage(context, Uri.fromFile(shot))

        val report = SupabaseReportsApi.submitReport(context, session, "La app se cierra", image)
        assertTrue(report.message, report.success)
        val row = Stubs.rows("reports", "origin_user_id=eq.${session.userId}").getJSONObject(0)
        assertEquals("La app se cierra", row.getString("message"))
        // The public URL must serve exactly the bytes that prepareImage produced.
        assertTrue(URL(row.getString("image_public_url")).readBytes().contentEquals(image.bytes))

        assertTrue(SupabaseIdeasApi.submitIdea(context, session, "Modo oscuro").success)
        assertEquals("Modo oscuro", Stubs.rows("ideas", "origin_user_id=eq.${session.userId}").getJSONObject(0).getString("message"))
    }

    // A report and an idea sent a minute ago: the next one waits out the 5 minutes, and no request
    // is made for it.
    @Test fun reportsAndIdeasWaitFiveMinutesAndAreCheckedBeforeSending() = runBlocking {
        // One minute ago leaves about 4 minutes of the window. The countdown reads 4 min 00 s, or
        // 3 min 59 s once a second passes, which is why the regex accepts 3 or 4.
        val sentAt = System.currentTimeMillis() - 60_000L
        context.getSharedPreferences("noti_reports", Context.MODE_PRIVATE).edit().putLong("last_report_at", sentAt).commit()
        context.getSharedPreferences("noti_ideas", Context.MODE_PRIVATE).edit().putLong("last_idea_at", sentAt).commit()

        // A null session and image are enough here, because the refusal comes before any request.
        val report = SupabaseReportsApi.submitReport(context, null, "La app se cierra", null)
        assertFalse(report.success)
        assertTrue(report.message, Regex("Espera [34] min \\d\\d s antes de enviar otro reporte.").matches(report.message))
        val idea = SupabaseIdeasApi.submitIdea(context, null, "Modo oscuro")
        assertFalse(idea.success)
        assertTrue(idea.message, Regex("Espera [34] min \\d\\d s antes de enviar otra idea.").matches(idea.message))

        // The message rules come first, so a rejected message does not report the wait.
        assertEquals("Escribe un reporte antes de enviarlo.", SupabaseReportsApi.submitReport(context, null, "  ", null).message)
        // 501 characters is one over the 500-character idea limit.
        assertEquals("La idea supera el limite de 500 caracteres.", SupabaseIdeasApi.submitIdea(context, null, "x".repeat(501)).message)
    }
}
