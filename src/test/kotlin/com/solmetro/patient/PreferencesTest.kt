/*
 * Drives the Reminders screen against the in-process Stub server and checks the results in three
 * places: the reminder preferences the server stored, the checkup alarms on the phone, and the
 * timezone settings. Tests change Stub fields and read a patient's stored preferences inside
 * synchronized(Stub), because the server's request threads also read and write that state under
 * the same lock. After each test, resetIpLookup restores the IP zone and look-up URL that
 * Stub.start sets, so changes made by one test don't carry into the next.
 */
package com.solmetro.patient

import com.solmetro.patient.data.TimezoneSettings
import com.solmetro.stub.Patient
import com.solmetro.stub.Stub
import com.solmetro.stub.reminderPrefs
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PreferencesTest : AppTest() {
    private val timeLabel = "Default reminder time — 24h (e.g. 07:30)"
    /** The zone the IP look-up answers, other than the phone's own so only the look-up can give it. */
    private val ipZone = if (ZoneId.systemDefault().id == "Europe/London") "America/Toronto" to "Canada (Toronto)"
        else "Europe/London" to "United Kingdom (London)"

    /**
     * Runs after every test because Stub is started once per JVM and keeps its fields between
     * tests: timezoneModeRules points the look-up at a missing route, and other tests change the
     * IP zone.
     */
    @After
    fun resetIpLookup() {
        synchronized(Stub) { Stub.ipTimezone = "Asia/Karachi" }
        System.setProperty("sehat.tz_lookup_urls", "${Stub.origin}/tz/ip")
    }

    /**
     * Keeps only the lines of the alarm description that name the checkup-reminder action, so
     * other alarms the app sets don't change the counts below.
     */
    private fun checkupAlarms() = phone.describeAlarms().filter { "ACTION_CHECKUP_REMINDER" in it }

    /**
     * Reads what the server stored under key for this patient, holding the Stub lock that request
     * handling also holds.
     */
    private fun serverSaved(p: Patient, key: String) = synchronized(Stub) { p.reminderPrefs().saved.getString(key) }

    @Test
    fun savedTimeAndQuietHoursComeBackAndArmTheDailyCheckupUntilPushIsOff() {
        launchSignedIn()
        phone.tap("Reminders")
        // 24:00 is outside the 24h HH:MM range, so the first save must stop at the format message.
        phone.type(timeLabel, "24:00")
        phone.tap("Save preferences")
        phone.see("Enter default time as HH:MM (24h), e.g. 07:30")
        phone.type(timeLabel, "08:15")
        phone.type("Quiet start (HH:MM)", "23:00")
        phone.type("Quiet end (HH:MM)", "06:30")
        // Turns push reminders on; the final steps show the daily checkup alarm lasts only while
        // push is on.
        phone.tap("Push reminders")
        phone.tap("Save preferences")
        phone.see("Saved.")
        // Exactly one checkup alarm, set for 08:15; the alarm list itself is the failure message.
        assertTrue(checkupAlarms().toString(), checkupAlarms().single().contains(" 08:15:00 "))
        phone.reboot()
        // After the reboot the checkup alarm must still be there once, neither lost nor doubled.
        assertEquals(1, checkupAlarms().size)
        phone.back()
        phone.tap("Reminders")
        phone.see("08:15")
        phone.see("23:00")
        phone.see("06:30")
        // The second tap turns push off, and saving then leaves no checkup alarm.
        phone.tap("Push reminders")
        phone.tap("Save preferences")
        phone.see("Saved.")
        assertEquals(listOf<String>(), checkupAlarms())
    }

    @Test
    fun aManualTimezoneIsSavedUntilAutoDetectTakesTheIpZone() {
        val p = launchSignedIn()
        phone.tap("Reminders")
        phone.tap("Manual")
        phone.tap("Timezone")
        phone.tap("UAE (Dubai)")
        phone.see("Current: UAE (Dubai) (Asia/Dubai)")
        phone.tap("Save preferences")
        // Waits up to five seconds for the save to reach the server's stored preferences.
        compose.waitUntil(5000) { serverSaved(p, "timezone") == "Asia/Dubai" }
        // The look-up now answers ipZone, which differs from the device zone, so the label below
        // can come only from the look-up.
        synchronized(Stub) { Stub.ipTimezone = ipZone.first }
        phone.tap("Auto-detect (recommended)")
        phone.see("Current: ${ipZone.second} (${ipZone.first})")
        phone.tap("Save preferences")
        compose.waitUntil(5000) { serverSaved(p, "timezone") == ipZone.first }
    }

    @Test
    fun timezoneModeRules() {
        val ts = TimezoneSettings(phone.app)
        assertEquals("auto", ts.getMode())
        // setMode with "Manual" leaves the mode at auto.
        ts.setMode("Manual")
        assertEquals("auto", ts.getMode())
        // With every look-up failing, the device zone, not the zone detected before.
        synchronized(Stub) { Stub.ipTimezone = ipZone.first }
        // The first detect succeeds, so a zone is already known from before.
        runBlocking { ts.detect() }
        // No route matches this path, so the look-up gets 404 NOT_FOUND.
        System.setProperty("sehat.tz_lookup_urls", "${Stub.origin}/no-such-lookup")
        runBlocking { ts.detect() }
        assertEquals(ZoneId.systemDefault().id, ts.resolve())
    }

    @Test
    fun pushRegistersThisDeviceAndSendsTests() {
        val p = launchSignedIn()
        phone.tap("Reminders")
        phone.tap("Enable push + send test")
        phone.see("Push registered (local) · test ok=true")
        phone.tap("Send test message")
        phone.see("Test message sent.")
        val prefs = synchronized(Stub) { p.reminderPrefs() }
        // The registered token is android_local_ plus the first 24 characters of the uid; for a
        // uid of email:1, take(24) keeps all of it, giving android_local_email:1.
        assertEquals(listOf("android_local_${p.uid.take(24)}"), prefs.pushTokens)
        // Two pushes: the test sent on enabling, and the explicit test message.
        assertEquals(2, prefs.sent.count { it.startsWith("push: ") })
    }

    @Test
    fun whatsAppVerifiesOnlyTheSentCode() {
        val p = launchSignedIn()
        phone.tap("Reminders")
        phone.type("Phone (E.164)", "+923001234567")
        phone.tap("Send WhatsApp code")
        phone.see("Code sent — enter below to verify")
        // The code the server holds as pending is the second part of the pair.
        val code = synchronized(Stub) { p.reminderPrefs().waPending!!.second }
        // A five-digit value can't equal the sent code, so this verification has to fail.
        phone.type("6-digit code", "12345")
        phone.tap("Verify + send test WhatsApp")
        phone.see("Invalid or expired code. Try again.")
        phone.type("6-digit code", code)
        phone.tap("Verify + send test WhatsApp")
        phone.see("WhatsApp verified · test ok=true")
        // Only the successful verification's WhatsApp test is recorded as sent; the failed attempt
        // sent nothing.
        assertEquals(listOf("whatsapp: +923001234567"), synchronized(Stub) { p.reminderPrefs().sent.toList() })
    }
}
