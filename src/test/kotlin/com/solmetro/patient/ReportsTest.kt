/*
 * Exercises the Reports screen: it generates monthly and annual reports, checks the period each
 * covers, and checks that pending reports show as ready once the screen is reopened. It then tests
 * downloading a ready report. Downloads are checked through the intents the phone started and
 * through Robolectric's activity check, which makes starting an intent that no activity handles
 * fail. The last test adds a report straight into the server's state under the Stub lock, so that
 * the app receives a file name pointing outside the reports folder.
 */
package com.solmetro.patient

import android.app.Application
import android.content.Intent
import com.solmetro.stub.Stub
import com.solmetro.stub.reports
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ReportsTest : AppTest() {
    private val today = LocalDate.now()

    /**
     * Leaving and re-entering the screen makes it fetch the list again; that is when these tests
     * expect pending reports to show as ready.
     */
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
        // Month to date: from the first of this month through today.
        phone.see("${today.withDayOfMonth(1)} – $today")
        phone.see("PENDING")
        phone.dontSee("Download")
        phone.tap("Annual")
        phone.tap("Generate report")
        phone.see("BOTH · annual")
        // Year to date: from the first day of this year through today.
        phone.see("${today.withDayOfYear(1)} – $today")
        reopenReports()
        phone.see("Download")
        phone.dontSee("PENDING")
    }

    @Test
    fun downloadOpensThePdfInAViewer() {
        launchSignedIn()
        phone.tap("Reports")
        phone.tap("PDF")
        phone.tap("Generate report")
        phone.see("PDF · monthly")
        reopenReports()
        phone.tap("Download")
        val view = phone.started.single { it.action == Intent.ACTION_VIEW }
        assertEquals("content", view.data!!.scheme)
        assertEquals("com.solmetro.patient.fileprovider", view.data!!.authority)
        assertEquals("application/pdf", view.type)
        // The viewer gets read permission for the content URI, since the file is served by the
        // app's file provider.
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun downloadSaysWhenNoAppOpensTheFileAndRefusesANameOutsideTheReportsFolder() {
        val p = launchSignedIn()
        phone.tap("Reports")
        phone.tap("Generate report")
        phone.see("BOTH · monthly")
        reopenReports()
        val shadow = shadowOf(phone.app as Application)
        // With the check on, starting an intent no activity resolves fails, which the app must
        // report; finally turns it off again for the steps below.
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
        // The download is refused by name rather than by opening any file.
        phone.see("Invalid report file name")
    }
}
