/*
 * Tests the dashboard summary and navigation, the profile screen, doctor codes, app updates and
 * the one-time permission prompts at start. Some tests change settings that belong to the whole
 * stub, dashboardParts and publishedVersion. They restore them in a finally block so later tests
 * see the usual values.
 */
package com.solmetro.patient

import android.content.Intent
import android.provider.Settings
import com.solmetro.patient.data.AppUpdateChecker
import com.solmetro.stub.Patient
import com.solmetro.stub.Stub
import com.solmetro.stub.carers
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class DashboardTest : AppTest() {
    @Test
    fun dashboardShowsTodayFromItsPartsAndOpensFeatures() {
        // A dashboard part adds today's figures to the summary JSON, but only for this test's
        // patient name, so other patients' dashboards are left alone.
        val part = { p: Patient, o: JSONObject ->
            if (p.name == "Dana Dash") o.put("todayReadings", 2).put("dosesDue", 1).put("lowStock", 1).put("cartCount", 3)
            Unit
        }
        synchronized(Stub.start()) { Stub.dashboardParts += part }
        try {
            launchSignedIn("Dana Dash")
            // Two readings today count as a done check-up, which is why the dashboard offers
            // Record again.
            listOf("Check-up done", "Today: 2 entries", "Due today: 1", "Stock running low", "Cart (3)").forEach { phone.see(it) }
            phone.tap("Record again")
            phone.see("Save blood pressure")
            phone.back()
            phone.tap("Assigned carers")
            phone.see("Dr. Sana Malik")
            phone.back()
            phone.tap("Profile")
            phone.see("Build 0.5.70-phase5")
            phone.back()
            phone.see("Hello, Dana Dash")
        } finally {
            synchronized(Stub) { Stub.dashboardParts -= part }
        }
    }

    @Test
    fun aFailedDashboardLoadShowsTheOfflineText() {
        val p = launchSignedIn("Olga Offline")
        // Removing the patient from the stub makes the next dashboard load fail; coming back from
        // Profile triggers that load. The dashboard then shows the offline text and still lists
        // its features.
        synchronized(Stub) { Stub.patients.remove(p.uid) }
        phone.tap("Profile")
        phone.back()
        phone.see("You are offline. Showing what we have.")
        phone.see("Medicines")
    }

    @Test
    fun profileRenameIsKeptAfterARestart() {
        val p = launchSignedIn("Pervez Old")
        phone.tap("Profile")
        // The e-mail shown on the profile must match the stub's record for the account.
        phone.see(synchronized(Stub) { p.email })
        phone.type("Name", "Pervez New")
        phone.tap("Save")
        phone.see("Saved")
        // The new name is shown after a restart and is also on the server, as the stub's record
        // confirms.
        phone.restart()
        phone.see("Hello, Pervez New")
        assertEquals("Pervez New", synchronized(Stub) { p.name })
    }

    @Test
    fun aDoctorCodeLinksThatCarerAndAWrongCodeIsRefused() {
        val p = launchSignedIn("Dilawar Code")
        phone.tap("Profile")
        phone.type("Code", "ABC-1234")
        phone.tap("Continue")
        phone.see("Unknown doctor code.")
        // The unknown code leaves the single seeded carer assignment as it was.
        assertEquals(1, synchronized(Stub) { p.carers().size })
        phone.type("Code", "NRS-7730")
        phone.tap("Continue")
        phone.see("Saved")
        phone.back()
        phone.tap("Assigned carers")
        phone.see("Nurse Bilal Ahmed")
    }

    @Test
    fun anUpdateFoundAtStartIsDownloadedAndHandedToTheInstaller() {
        // Publishing a higher version than the app's makes the check at start offer an update.
        synchronized(Stub.start()) { Stub.publishedVersion = 76 }
        try {
            launchSignedIn("Uzma Update")
            phone.see("A new version is available (v76)")
            phone.tap("Update now")
            phone.see("Allow installs from this app")
            // Without install permission, the first tap opens the unknown-sources settings; after
            // allowInstalls, the second tap downloads the file.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, phone.started.last().action)
            phone.allowInstalls()
            phone.tap("Update now")
            phone.see("Download complete")
            val install = phone.started.last()
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            // The file in the cache's updates folder must have the same length as the stub's APK,
            // which shows the whole file arrived.
            assertEquals(File(Stub.dir, "Sehat-stub.apk").length(), File(phone.app.cacheDir, "updates/sehat-76.apk").length())
        } finally {
            synchronized(Stub) { Stub.publishedVersion = 75 }
        }
    }

    @Test
    fun aManualCheckSaysUpToDateOnlyWhenTheCheckWorked() {
        launchSignedIn("Mina Manual")
        phone.tap("Profile")
        phone.tap("Check for updates")
        phone.see("Up to date")
        phone.tap("OK")
        // A manifest without a usable versionCode: the check fails and stays silent.
        synchronized(Stub) { Stub.publishedVersion = 0 }
        try {
            phone.tap("Check for updates")
            // The check has given up (its retries over, no usable manifest): only then may a dialog follow.
            compose.waitUntil(15_000) { AppUpdateChecker.lastError == "update_check_failed" }
            phone.dontSee("Up to date")
        } finally {
            synchronized(Stub) { Stub.publishedVersion = 75 }
        }
    }

    @Test
    fun allowOnThePromptsAsksOnceAndOpensTheExactAlarmSettings() {
        phone.launch()
        phone.see("Allow reminders")
        phone.tap("Allow")
        // Allow starts the system permission request, and granting notifications then brings the
        // exact-alarm prompt.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", phone.started.last().action)
        phone.grant("POST_NOTIFICATIONS")
        phone.see("Allow exact alarms")
        phone.tap("Open settings")
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, phone.started.last().action)
        phone.restart()
        // The test waits a while after the restart, so a prompt that shows up late would have
        // appeared by now.
        phone.wait(18.0)
        phone.dontSee("Allow reminders")
        phone.dontSee("Allow exact alarms")
    }

    @Test
    fun notNowOnTheRuntimePromptLeavesTheExactAlarmPromptForTheNextStart() {
        phone.launch()
        phone.see("Allow reminders")
        // Not now on the first prompt puts the exact-alarm prompt off until the next start instead
        // of showing it at once.
        phone.tap("Not now")
        phone.dontSee("Allow exact alarms")
        phone.restart()
        phone.see("Allow exact alarms")
        phone.dontSee("Allow reminders")
        // Once declined as well, the exact-alarm prompt does not come back on the following start.
        phone.tap("Not now")
        phone.restart()
        phone.wait(18.0)
        phone.dontSee("Allow exact alarms")
    }
}
