/*
 * Exercises chat and scheduling together with two features driven by alarms. The care-alert poll
 * raises notifications for new staff activity, and meeting reminders are armed for accepted
 * meetings. Tests open a screen directly through the sehat_open_route intent extra and let staff
 * act through Stub.steps. They then inspect the alarms recorded by Robolectric's AlarmManager
 * shadow, telling them apart by the action of the intent each PendingIntent wraps. An alarm is
 * fired by its 1-based position in phone.alarms().
 */
package com.solmetro.patient

import android.content.Intent
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.push.MeetingAlarms
import com.solmetro.patient.push.PatientAlertPoll
import com.solmetro.stub.Patient
import com.solmetro.stub.Stub
import com.solmetro.stub.reports
import com.solmetro.stub.staffThread
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ChatTest : AppTest() {
    /**
     * Proposals and accepted meetings in these tests fall on this day, which the screens print in
     * ISO form.
     */
    private val tomorrow = LocalDate.now().plusDays(1)

    /**
     * Runs a staff step under the Stub lock, then settles the UI so it catches up with whatever
     * the step changed.
     */
    private fun staff(step: String, arg: String = "") {
        synchronized(Stub) { Stub.steps.getValue(step)(arg) }
        phone.settle()
    }

    /**
     * Launches straight into the given route, grants the microphone permission if asked, and opens
     * the thread with the seeded carer.
     */
    private fun open(route: String, micGranted: Boolean = false): Patient {
        val p = launchSignedIn(intent = Intent().putExtra("sehat_open_route", route))
        if (micGranted) phone.grant("RECORD_AUDIO")
        phone.tap("Dr. Sana Malik")
        return p
    }

    /**
     * Keeps only the recorded alarms whose wrapped intent carries this action.
     */
    private fun alarms(action: String) = phone.alarms().filter { shadowOf(it.operation).savedIntent.action == action }

    /** The care-alert poll alarm goes off as the OS would fire it. */
    private fun pollAlarm() = phone.fireAlarm(phone.alarms().indexOf(alarms(PatientAlertPoll.ACTION).single()) + 1)

    /** Sign-in starts the poll and marks the alerts already there as seen, in the background. */
    private fun startPolling(p: Patient) {
        // Storing the uid starts the poll. The wait for seen_ids shows its first pass is done:
        // that pass records the existing alerts as seen, so only later alerts count as new.
        PatientAlertPoll.rememberUid(phone.app, p.uid)
        compose.waitUntil(5_000) { phone.app.getSharedPreferences("sehat_patient_alerts", 0).contains("seen_ids") }
    }

    @Test
    fun staffMessageRaisesACareAlertThatOpensTheChat() {
        startPolling(launchSignedIn())
        staff("staff-say", "How is your sugar today?")
        // Fires the poll alarm directly instead of waiting for its interval.
        pollAlarm()
        phone.see("How is your sugar today?")
        // Each entry reads as "position. title: text"; for a chat alert the title is the sender
        // and the text is the message.
        assertEquals(listOf("1. Dr. Sana Malik: How is your sugar today?"), phone.describeNotifications())
        phone.tapNotification(1)
        phone.see("Verified · tap to open chat")
        // The in-app popup's button leads to the same chat list.
        phone.tap("Open chat")
        phone.tap("Dr. Sana Malik")
        phone.see("How is your sugar today?")
    }

    @Test
    fun oldAndReadAlertsAreNotNotified() {
        val p = launchSignedIn()
        // This message is sent before polling starts, so the first pass marks it seen and it must
        // not be notified.
        staff("staff-say", "Sent before this phone signed in")
        startPolling(p)
        // This proposal arrives after polling starts, but readAll then marks every alert for this
        // uid as read on the server, so it is not notified either.
        staff("staff-propose", "tomorrow 09:00,09:30,10:00")
        com.solmetro.patient.push.PatientAlertHttp.readAll(p.uid)
        staff("staff-say", "A new message")
        // pollNow runs one pass directly; only the message sent after readAll is notified.
        PatientAlertPoll.pollNow(phone.app)
        phone.see("A new message")
        assertEquals(listOf("1. Dr. Sana Malik: A new message"), phone.describeNotifications())
    }

    @Test
    fun textAndVoiceMessagesAreSentAndTheVoiceOnePlays() {
        val p = open("care_chat", micGranted = true)
        // The spaces around the text are trimmed before sending, as the stored body below shows.
        phone.type("Message", "  Feeling better today ")
        phone.tap("Send")
        phone.see("Feeling better today")
        // A press shorter than 600 ms sends nothing.
        phone.hold("Hold to record", 0.3)
        // A three-second hold records and sends one audio message, stored with a fixed body rather
        // than the recording.
        phone.hold("Hold to record", 3.0)
        phone.see("Voice")
        // Pairs each stored message's kind with its body, in the order the server stored them.
        val sent = synchronized(Stub) { p.staffThread().messages.map { it.getString("kind") + ":" + it.getString("body") } }
        assertEquals(listOf("TEXT:Feeling better today", "AUDIO:Voice message"), sent)
        // Paused while it is still being prepared, the clip doesn't start: played, it runs whole.
        phone.tap("Play")
        phone.tap("Pause")
        phone.wait(1.5)
        phone.tap("Play")
        // Two seconds in, the clip is still playing; two seconds later it has ended and the Pause
        // button is gone.
        phone.wait(2.0)
        phone.see("Pause")
        phone.wait(2.0)
        phone.dontSee("Pause")
        phone.dontSee("Could not play audio")
    }

    @Test
    fun aReportIsSentIntoTheChat() {
        val p = launchSignedIn(intent = Intent().putExtra("sehat_open_route", "care_chat"))
        // The report is put straight into the stub as READY, before the thread is opened.
        synchronized(Stub) { p.reports() += JSONObject().put("id", "r-may").put("title", "Monthly health report").put("status", "READY") }
        phone.tap("Dr. Sana Malik")
        phone.tap("Monthly health report")
        phone.see("📄 Monthly health report")
        // Sending the report leaves exactly one message in the thread, of kind REPORT.
        assertEquals("REPORT", synchronized(Stub) { p.staffThread().messages.single().getString("kind") })
    }

    @Test
    fun proposedTimesAreCounteredAndTheAcceptedMeetingGetsReminders() {
        val p = open("schedule_chat")
        phone.tap("Propose times")
        listOf("10:15 AM", "10:30 AM", "10:45 AM").forEach { phone.tap(it) }
        phone.tap("Send proposal")
        phone.see("You proposed $tomorrow")
        val mine = synchronized(Stub) { p.staffThread().proposals.single().getJSONArray("slots").toString() }
        // Slots reach the server as 24-hour HH:mm strings, though the picker labels them in
        // 12-hour time.
        assertEquals("[\"10:15\",\"10:30\",\"10:45\"]", mine)
        // Staff answer with three times of their own for the same day; after Refresh the patient
        // accepts one of them.
        staff("staff-propose", "tomorrow 15:00,15:30,16:00")
        phone.tap("Refresh")
        phone.tap("3:30 PM")
        phone.see("Scheduled $tomorrow · 15:30")
        phone.back()
        phone.see("Approved — tap to join meeting")
        // Reminder times are counted back from the start in the phone's zone. For a 15:30 start
        // they are 15:15, 15:20 and 15:25, in that order.
        val start = tomorrow.atTime(15, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val reminders = listOf(15, 10, 5).map { start - it * 60_000L }
        assertEquals(reminders, alarms(MeetingAlarms.ACTION).map { it.triggerAtTime })
        // The reminders come back after a reboot.
        phone.reboot()
        assertEquals(reminders, alarms(MeetingAlarms.ACTION).map { it.triggerAtTime })
    }

    @Test
    fun aRefusedProposalShowsTheServerMessageAndKeepsThePickedTimes() {
        open("schedule_chat")
        phone.tap("Propose times")
        // A day in the past: the server refuses the proposal and the screen shows the server's
        // message.
        phone.type("Day (YYYY-MM-DD)", "2020-01-01")
        listOf("10:15 AM", "10:30 AM", "10:45 AM").forEach { phone.tap(it) }
        phone.tap("Send proposal")
        phone.see("Pick today or a later day.")
        // The three picked times survive the refusal, so only the day needs changing.
        phone.see("Selected 3/3")
    }

    @Test
    fun meetingWindowsAre15And10And5MinutesBeforeAndNeverInThePast() {
        launchSignedIn()
        val now = System.currentTimeMillis()
        fun meeting(id: String?, inMin: Long) = JSONObject().put("startsAt", Instant.ofEpochMilli(now + inMin * 60_000L).toString())
            .put("localDate", LocalDate.now().toString()).also { if (id != null) it.put("", id) }
        // At 12 minutes ahead, soon's 15-minute reminder would be in the past and is left out.
        // later, at 60 minutes, gets all three reminders. The meeting without an id gets none, as
        // the expected list shows.
        MeetingAlarms.syncFromMeetings(phone.app, JSONArray(listOf(meeting("soon", 12), meeting("later", 60), meeting(null, 90))))
        val due = alarms(MeetingAlarms.ACTION).map { shadowOf(it.operation).savedIntent }
            .map { it.getStringExtra(MeetingAlarms.EXTRA_MEETING_ID) + "-" + it.getIntExtra(MeetingAlarms.EXTRA_MINS, 0) }
        assertEquals(listOf("soon-10", "soon-5", "later-15", "later-10", "later-5"), due)
        // The first meeting alarm is soon's 10-minute reminder, and the notification text repeats
        // that figure.
        phone.fireAlarm(phone.alarms().indexOf(alarms(MeetingAlarms.ACTION).first()) + 1)
        assertEquals(listOf("1. Meeting reminder: Your meeting with your carer starts in 10 minutes."), phone.describeNotifications())
        // Syncing replaces every stored meeting.
        MeetingAlarms.syncFromMeetings(phone.app, JSONArray())
        assertEquals(0, alarms(MeetingAlarms.ACTION).size)
    }

    @Test
    fun aCancelledMeetingIsListedUntilItsNoticeIsDismissed() {
        val p = open("schedule_chat")
        val tid = synchronized(Stub) { p.staffThread().id }
        // The proposal is posted through the API instead of the picker, and staff then approve the
        // middle slot.
        runBlocking { SehatApi().proposeSlots(p.uid, tid, tomorrow.toString(), listOf("11:00", "11:15", "11:30"), null) }
        staff("staff-approve", "11:15")
        phone.back()
        phone.tap("Approved — tap to join meeting")
        phone.see("Scheduled $tomorrow · 11:15")
        // An approved meeting arms three reminders, and cancelling it removes all of them.
        assertEquals(3, alarms(MeetingAlarms.ACTION).size)
        phone.tap("Cancel meeting")
        phone.see("Cancelled")
        // The cancelled meeting stays listed with its day and time until its notice is dismissed.
        phone.see("$tomorrow · 11:15")
        assertEquals(0, alarms(MeetingAlarms.ACTION).size)
        phone.tap("Dismiss")
        phone.gone("Cancelled")
    }

    @Test
    fun aPendingRequestIsCancelledFromTheList() {
        launchSignedIn(intent = Intent().putExtra("sehat_open_route", "schedule_chat"))
        phone.see("No meeting scheduled")
        // With no meeting set, cancelling the pending request leaves the no-carer text and
        // confirms with a toast.
        phone.tap("Cancel")
        phone.see("No assigned carer yet.")
        assertEquals("Schedule request cancelled.", ShadowToast.getTextOfLatestToast())
    }
}
