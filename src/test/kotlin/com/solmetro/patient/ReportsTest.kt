package com.solmetro.patient

import android.app.Application
import android.content.Intent
import com.solmetro.stub.Stub
import com.solmetro.stub.readings
import com.solmetro.stub.reports
import java.time.Instant
import java.time.LocalDate
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ReportsTest : AppTest() {
    private val today = LocalDate.now()

    /** The server's report worker has built every report (real time passes meanwhile). */
    private fun reportsBuilt() = compose.waitUntil(10_000) {
        synchronized(Stub) { Stub.patient().reports().none { it.getString("status") == "PENDING" } }
    }

    private fun reopenReports() {
        phone.back()
        phone.tap("Reports")
    }

    @Test
    fun generatedReportsCoverMonthOrYearToDateAndTurnReadyInTheHistory() {
        launchSignedIn()
        phone.tap("Reports")
        phone.see("No reports yet.")
        phone.tap("Generate report")
        phone.see("BOTH · monthly")
        phone.see("${today.withDayOfMonth(1)} – $today")
        phone.see("PENDING")
        phone.dontSee("Download")
        phone.tap("Annual")
        phone.tap("Generate report")
        phone.see("BOTH · annual")
        phone.see("${today.withDayOfYear(1)} – $today")
        reportsBuilt()
        reopenReports()
        phone.see("Download")
        phone.dontSee("PENDING")
    }

    @Test
    fun downloadOpensThePdfListingTheReadingsInAViewer() {
        val p = launchSignedIn()
        val readings = p.readings().readings
        readings += JSONObject().put("type", "").put("systolic", 128).put("diastolic", 84).put("pulse", 72)
            .put("measuredAt", Instant.now().toString()).put("localDate", today.toString())
        readings += JSONObject().put("type", "WEIGHT").put("valueNumeric", 71.5).put("unit", "")
            .put("measuredAt", Instant.now().toString()).put("localDate", today.toString())
        phone.tap("Reports")
        phone.tap("PDF")
        phone.tap("Generate report")
        phone.see("PDF · monthly")
        reportsBuilt()
        reopenReports()
        phone.tap("Download")
        val view = phone.started.single { it.action == Intent.ACTION_VIEW }
        assertEquals("content", view.data!!.scheme)
        assertEquals("com.solmetro.patient.fileprovider", view.data!!.authority)
        assertEquals("application/pdf", view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val bytes = phone.app.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() }
        val text = Loader.loadPDF(bytes).use { PDFTextStripper().getText(it) }
        assertTrue(text, "128/84 mmHg" in text && "Weight" in text && "71.5" in text)
    }

    @Test
    fun downloadSaysWhenNoAppOpensTheFileAndRefusesANameOutsideTheReportsFolder() {
        val p = launchSignedIn()
        phone.tap("Reports")
        phone.tap("Generate report")
        reportsBuilt()
        reopenReports()
        val shadow = shadowOf(phone.app as Application)
        shadow.checkActivities(true)
        try {
            phone.tap("Download")
            phone.see("No app can open this file.")
        } finally {
            shadow.checkActivities(false)
        }
        // A ready report whose server-made file name climbs out of cacheDir/reports/.
        synchronized(Stub) {
            p.reports() += Stub.json("id" to "bad1", "status" to "READY", "reportType" to "/../../evil", "format" to "pdf",
                "periodStart" to "$today")
        }
        reopenReports()
        phone.tap("Download")
        phone.see("Invalid report file name")
    }
}
