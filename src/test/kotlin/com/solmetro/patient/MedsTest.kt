/*
 * Covers medicine plans and doses. This takes in the med log screen, the per-dose alarms
 * MedDoseAlarms arms from plans, and the actions on a dose notification. It also covers the
 * PendingMedActions queue, which keeps dose actions made offline until a flush sends them. Plans
 * and dose events are created straight in the stub and read back under its lock. Alarms come from
 * Robolectric's AlarmManager shadow, described as "name hhmm" from their intent extras. Several
 * checks poll with waitFor because notification actions and flushes finish in the background.
 */
package com.solmetro.patient

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.solmetro.patient.push.MedDoseAlarms
import com.solmetro.patient.push.PendingMedActions
import com.solmetro.stub.MedEvent
import com.solmetro.stub.MedPlan
import com.solmetro.stub.Patient
import com.solmetro.stub.Stub
import com.solmetro.stub.meds
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

class MedsTest : AppTest() {
    /**
     * Adds an active plan starting today with a fixed dose of 1 tab at the given times.
     */
    private fun plan(p: Patient, name: String, vararg times: String): MedPlan = synchronized(Stub) {
        MedPlan(Stub.nextId("p"), name, "1 tab", times.toList(), LocalDate.now()).also { p.meds().plans += it }
    }

    /**
     * Today's dose events from the stub, in the order eventsOn returns them.
     */
    private fun events(p: Patient): List<MedEvent> = synchronized(Stub) { p.meds().eventsOn(LocalDate.now()) }

    /**
     * Describes each dose alarm by the name and hhmm extras of its wrapped intent; alarms with
     * other actions are skipped.
     */
    private fun doseAlarms() = phone.alarms().map { shadowOf(it.operation).savedIntent }
        .filter { it.action == MedDoseAlarms.ACTION }.map { "${it.getStringExtra("name")} ${it.getStringExtra("hhmm")}" }

    /**
     * Checks up to 50 times, 0.2 s apart, about ten seconds in all, then fails with the given
     * description.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        repeat(50) { if (check()) return; phone.wait(0.2) }
        throw AssertionError(what)
    }

    /** A signed-in patient with [times] of one plan, on the med log (which stores the uid for the alarms). */
    private fun onMedLog(vararg times: String): Patient {
        val p = launchSignedIn()
        plan(p, "Metformin", *times)
        phone.tap("Medicines")
        phone.see("Prescribed")
        return p
    }

    @Test
    fun planCreatedEditedAndRemovedWithItsAlarms() {
        val p = launchSignedIn()
        phone.tap("Medicines")
        phone.tap("Add medicine")
        phone.type("Medicine name", "Metformin")
        phone.type("Dose", "500 mg")
        phone.type("Change time", "08:00")
        // Add time adds a second time to the plan, shown below as 9:00 AM.
        phone.tap("Add time")
        phone.tap("Save plan")
        phone.see("8:00 AM, 9:00 AM")
        // Each plan time gets its own alarm. The list is sorted so that only the set of alarms is
        // compared, not their order.
        assertEquals(listOf("Metformin 08:00", "Metformin 09:00"), doseAlarms().sorted())
        phone.tap("Edit")
        phone.type("Medicine name", "Metformin XR")
        phone.type("Change time", "07:30")
        // Updating re-arms the alarms: they carry the new name and time, and none of the old ones
        // remain.
        phone.tap("Update plan")
        phone.see("7:30 AM, 9:00 AM")
        assertEquals(listOf("Metformin XR 07:30", "Metformin XR 09:00"), doseAlarms().sorted())
        phone.tap("Remove")
        phone.see("No doses today.")
        phone.gone("Metformin")
        assertEquals(emptyList<String>(), doseAlarms())
        // Remove makes the plan inactive on the server rather than deleting it.
        assertEquals(listOf(false), synchronized(Stub) { p.meds().plans.map { it.active } })
    }

    @Test
    fun dosesTakenSkippedAndSnoozedWithAdherence() {
        val p = onMedLog("08:00", "13:00", "20:00")
        phone.tap("Done")
        phone.see("Taken")
        phone.tap("Skip")
        phone.see("Skipped")
        phone.tap("Snooze 30 min")
        // A snooze moves the dose 30 minutes later: the 20:00 dose now shows 8:30 PM, with one of
        // three snoozes used.
        phone.see("Snoozed 1 of 3")
        phone.see("Snoozed until 8:30 PM")
        phone.see("1 / 3 doses taken")
        // The stub's event statuses follow the three actions, in order.
        assertEquals(listOf("TAKEN", "SKIPPED", "SNOOZED"), events(p).map { it.status })
    }

    @Test
    fun snoozeStopsAtThree() {
        val p = launchSignedIn()
        plan(p, "Losartan", "20:00")
        val e = events(p).single()
        // The dose starts out as if it had been snoozed twice already.
        synchronized(Stub) { e.snoozes = 2; e.status = "SNOOZED" }
        phone.tap("Medicines")
        phone.see("Snoozed 2 of 3")
        // Snoozed a third time elsewhere (the notification): this screen's fourth is refused.
        synchronized(Stub) { e.snoozes = 3 }
        phone.tap("Snooze 30 min")
        phone.see("A dose can be snoozed at most 3 times.")
        phone.back()
        phone.tap("Medicines")
        phone.see("Snoozed 3 of 3")
        // At three the chip sends nothing (a request would be refused and shown).
        phone.tap("Snooze 30 min")
        phone.dontSee("A dose can be snoozed at most 3 times.")
        // The count stayed at three, so no snooze request reached the server.
        assertEquals(3, synchronized(Stub) { e.snoozes })
    }

    @Test
    fun doseNotificationTakenMarksTheDoseTaken() {
        val p = onMedLog("20:00")
        // The only alarm armed is the 20:00 dose.
        phone.fireAlarm(1)
        // Each entry reads as "position. title: text [actions]".
        assertEquals("1. Time for Metformin: Take 1 tab at 8:00 PM [Taken, Snooze, Open]", phone.describeNotifications().single())
        // The dose alarm re-arms for its next occurrence.
        assertEquals(listOf("Metformin 20:00"), doseAlarms())
        phone.notificationAction(1, "Taken")
        // The action runs in the background, so the test waits for the stub to record it; the
        // notification is then gone.
        waitFor("dose taken") { events(p).single().status == "TAKEN" }
        assertTrue(phone.notifications().isEmpty())
        phone.back()
        phone.tap("Medicines")
        phone.see("Taken")
        // With its only dose taken, the log has no dose left due.
        phone.see("No doses due")
    }

    @Test
    fun doseNotificationTakenOfflineIsSentWhenOnline() {
        val p = onMedLog("20:00")
        phone.fireAlarm(1)
        // Taken is tapped while the network is off, so the action goes into the pending queue
        // instead of reaching the server.
        phone.network(false)
        phone.notificationAction(1, "Taken")
        waitFor("take queued") { PendingMedActions.hasPending(phone.app) }
        phone.network(true)
        // Each try flushes the queue again, so the check doesn't depend on when the app notices
        // the network is back.
        waitFor("dose taken") { PendingMedActions.flushBlocking(phone.app); events(p).single().status == "TAKEN" }
    }

    @Test
    fun doseNotificationSnoozeArmsOneOffAlarm() {
        val p = onMedLog("20:00")
        phone.fireAlarm(1)
        phone.notificationAction(1, "Snooze")
        waitFor("dose snoozed") { events(p).single().snoozes == 1 }
        // The snooze replaces the dose notification with a short notice.
        waitFor("snooze notice") { phone.describeNotifications() == listOf("1. Sehat: Snoozed for 30 minutes") }
        // The snooze alarm is found by its hhmm extra and must be set within a minute of 30
        // minutes from now.
        val n = phone.alarms().indexOfFirst { shadowOf(it.operation).savedIntent.getStringExtra("hhmm") == "snooze" }
        assertTrue(Math.abs(phone.alarms()[n].triggerAtTime - System.currentTimeMillis() - 30 * 60_000L) < 60_000L)
        // Fired, it rings once and re-arms nothing.
        phone.fireAlarm(n + 1)
        // The snoozed reminder's text has no clock time, unlike the scheduled one.
        assertTrue(phone.describeNotifications().any { it.contains("Time for Metformin: Take 1 tab [") })
        // Only the daily 20:00 alarm remains, so the one-off snooze alarm did not re-arm itself.
        assertEquals(listOf("Metformin 20:00"), doseAlarms())
    }

    @Test
    fun doseNotificationOpensTheMedLog() {
        onMedLog("20:00")
        // Going back to the dashboard first means the tap below shows that the notification itself
        // opens the med log.
        phone.back()
        phone.see("Hello, Test Patient")
        phone.fireAlarm(1)
        phone.tapNotification(1)
        phone.see("Prescribed 8:00 PM")
        // Opening the med log from the notification clears that notification.
        assertTrue(phone.notifications().isEmpty())
    }

    @Test
    fun rebootReArmsAndSignOutDisarms() {
        onMedLog("08:00", "20:00")
        // After a reboot, both daily alarms are armed again from the stored plans.
        phone.reboot()
        assertEquals(listOf("Metformin 08:00", "Metformin 20:00"), doseAlarms().sorted())
        phone.back()
        // Sign-out disarms every dose alarm, and a later reboot arms none, so no plans are kept
        // for a signed-out user.
        phone.tap("Sign out")
        phone.see("Welcome to Sehat")
        assertEquals(emptyList<String>(), doseAlarms())
        phone.reboot()
        assertEquals(emptyList<String>(), doseAlarms())
    }

    @Test
    fun restartSyncsPlansAndReportsTimezone() {
        val p = onMedLog("08:00")
        phone.back()
        // Meanwhile the care team changed the plans.
        synchronized(Stub) { p.meds().plans.single().active = false }
        plan(p, "Amlodipine", "21:00")
        // A zone other than the phone's own, so only the IP look-up can give it.
        val zone = if (ZoneId.systemDefault().id == "Europe/London") "America/Toronto" else "Europe/London"
        // The stub's IP look-up answers with the chosen zone, and the finally block sets it back
        // to its default.
        synchronized(Stub) { Stub.ipTimezone = zone }
        try {
            phone.restart()
            // After the restart, only the new plan has an alarm: the alarm of the now inactive
            // plan was dropped.
            waitFor("plans synced") { doseAlarms() == listOf("Amlodipine 21:00") }
            waitFor("timezone reported") { synchronized(Stub) { p.meds().timezone } == zone }
        } finally {
            synchronized(Stub) { Stub.ipTimezone = "Asia/Karachi" }
        }
    }

    @Test
    fun pendingActionsDedupShowLocallyAndFlushWhenOnline() {
        val p = onMedLog("08:00", "20:00")
        val (a, b) = events(p).map { it.id }
        // Two identical takes for event a count once, so the queue holds three actions: take a,
        // skip b, and a take for an unknown event.
        PendingMedActions.enqueue(phone.app, "take", a, null, null)
        PendingMedActions.enqueue(phone.app, "take", a, null, null)
        PendingMedActions.enqueue(phone.app, "skip", b, null, null)
        PendingMedActions.enqueue(phone.app, "take", "unknown", null, null)
        val queue = { JSONArray(phone.app.getSharedPreferences("sehat_pending_med_actions", 0).getString("queue_json", "[]")) }
        assertEquals(3, queue().length())
        // Only a queued take shows at once, before the server knows.
        phone.back()
        phone.tap("Medicines")
        // The queued take already shows as Taken on screen, while the server still has both doses
        // as scheduled.
        phone.see("Taken")
        phone.see("Prescribed 8:00 PM")
        assertEquals(listOf("SCHEDULED", "SCHEDULED"), events(p).map { it.status })
        // The flush sends nothing yet, because Robolectric's network has no validated internet
        // capability.
        assertEquals(0, PendingMedActions.flushBlocking(phone.app))
        val cm = phone.app.getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network internet and validated capabilities, so the flush may send.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // The flush returns how many actions the server accepted, here the take and the skip.
        assertEquals(2, PendingMedActions.flushBlocking(phone.app))
        assertEquals(listOf("TAKEN", "SKIPPED"), events(p).map { it.status })
        // Once the take is sent, its local status is cleared and the server's status is shown
        // instead.
        assertEquals(null, PendingMedActions.localStatus(phone.app, a))
        // A refused action stays queued.
        assertEquals("unknown", queue().getJSONObject(0).getString("eventId"))
        assertEquals(1, queue().length())
    }

    @Test
    fun anActionQueuedWhileAFlushRunsIsKept() {
        val p = onMedLog("08:00", "20:00")
        val (a, b) = events(p).map { it.id }
        phone.network(true)
        PendingMedActions.enqueue(phone.app, "take", a, null, null)
        // The flush runs on its own thread while this thread holds the Stub lock, so its request
        // waits at the server.
        val flush = Thread { PendingMedActions.flushBlocking(phone.app) }
        // The server's lock holds the flush's request back while a second action is queued.
        synchronized(Stub) {
            flush.start()
            Thread.sleep(1000)
            // An action queued while the flush is in progress must survive when the flush writes
            // the queue back.
            PendingMedActions.enqueue(phone.app, "skip", b, null, null)
        }
        flush.join()
        // The later flush sends only the action queued in the meantime.
        assertEquals(1, PendingMedActions.flushBlocking(phone.app))
        assertEquals(listOf("TAKEN", "SKIPPED"), events(p).map { it.status })
    }

    @Test
    fun aDoseTimeEarlierTodayRingsTomorrow() {
        // A local time one hour ago, cut to the minute like the HH:mm schedule.
        val earlier = ZonedDateTime.now().truncatedTo(ChronoUnit.MINUTES).minusHours(1)
        val plans = JSONArray().put(JSONObject().put("id", "a").put("medicineName", "A")
            .put("scheduleTimes", JSONArray().put(earlier.format(DateTimeFormatter.ofPattern("HH:mm")))))
        MedDoseAlarms.syncFromPlans(phone.app, plans, "uid-1")
        // That time has already passed today, so the single alarm is set for the same time
        // tomorrow.
        assertEquals(listOf(earlier.plusDays(1).toInstant().toEpochMilli()), phone.alarms().map { it.triggerAtTime })
    }
}
