/*
 * Dispatches on the action of each incoming broadcast: alarms, notification buttons and the boot
 * broadcast. Checkup and medication alarms post a notification and then re-arm their schedules.
 * Meeting alarms post a reminder, and boot registers all three schedules again. The taken and
 * snooze buttons work on a background thread under goAsync: they cancel the tapped notification
 * and report the action to the server, finding a pending event id first when the intent carries
 * none. formatHhmm12 turns a 24-hour slot into the 12-hour label used in medication notifications.
 */
package com.solmetro.patient.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.solmetro.patient.MainActivity
import com.solmetro.patient.R
import com.solmetro.patient.data.SehatApi
import java.io.IOException
import kotlinx.coroutines.runBlocking

/**
 * Handles daily checkup alarm, recurring medication alarms, and notification actions.
 */
class ReminderAlarmReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_CHECKUP = "com.solmetro.patient.ACTION_CHECKUP_REMINDER"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action
        val prefs = context.getSharedPreferences("sehat_push", Context.MODE_PRIVATE)
        // getString is typed nullable, so the elvis fallback keeps hhmm non-null. The checkup and
        // boot branches both re-arm with these two values.
        val hhmm = prefs.getString("checkup_hhmm", "09:00")
            ?: "09:00"
        val on = prefs.getBoolean("push_enabled", false)
        // Returning here lets intent smart-cast to non-null in every branch below. With a null
        // intent the action is null too and would match no branch.
        if (intent == null) return

        when (action) {
            ACTION_CHECKUP -> {
                ReminderNotifications.show(
                    context,
                    context.getString(R.string.app_name),
                    context.getString(R.string.push_checkup_body),
                    1002,
                )
                // Re-arm tomorrow
                ReminderNotifications.scheduleDailyCheckup(context, hhmm, on)
            }
            MedDoseAlarms.ACTION -> {
                val planId = intent.getStringExtra("planId").orEmpty()
                val name = intent.getStringExtra("name").orEmpty()
                val dose = intent.getStringExtra("dose").orEmpty()
                val slot = intent.getStringExtra("hhmm").orEmpty()
                val title = if (name.isNotBlank()) {
                    context.getString(R.string.meds_alarm_title, name)
                } else {
                    context.getString(R.string.meds_alarm_title_generic)
                }
                // A "snooze" slot marks a snoozed alarm, which has no time of its own, so it gets
                // no time label; "14:30" becomes "2:30 PM".
                val slotLbl = if (slot.isNotBlank() && slot != "snooze") formatHhmm12(slot) else ""
                // The full body needs both dose and time label. A dose alone uses the dose-only
                // text, and anything else falls to the generic text, even when a time label
                // exists.
                val body = when {
                    dose.isNotBlank() && slotLbl.isNotBlank() ->
                        context.getString(R.string.meds_alarm_body, dose, slotLbl)
                    dose.isNotBlank() -> context.getString(R.string.meds_alarm_body_dose, dose)
                    else -> context.getString(R.string.meds_alarm_body_generic)
                }
                // Masking keeps the lower 10 bits of the name hash, so ids run from 3000 to 4023.
                // A later alarm for the same medicine name replaces the earlier notification, and
                // two different names can land on the same id.
                val notifId = 3000 + (name.hashCode() and 0x3ff)
                val eventId = MedDoseAlarms.lookupEventId(context, planId, slot)
                ReminderNotifications.showMedAlarm(
                    context, title, body, notifId, planId, name, dose, slot, eventId,
                )
                // Only regular dose alarms trigger rescheduleAll; a snooze alarm is one-off and
                // leaves the schedule as it is.
                if (slot != "snooze") {
                    MedDoseAlarms.rescheduleAll(context)
                }
            }
            "com.solmetro.patient.ACTION_NOTIF_TAKEN" -> handleNotifTaken(context, intent)
            "com.solmetro.patient.ACTION_NOTIF_SNOOZE" -> handleNotifSnooze(context, intent)
            "com.solmetro.patient.ACTION_NOTIF_OPEN" -> {
                // -1 stands for a missing id, so the cancel is skipped unless a real id came with
                // the intent.
                val openNotifId = intent.getIntExtra("sehat_notification_id", -1)
                if (openNotifId >= 0) ReminderNotifications.cancel(context, openNotifId)
                val open = Intent(context, MainActivity::class.java).apply {
                    // NEW_TASK is required to start an activity from a receiver's context;
                    // CLEAR_TOP reuses a MainActivity already in the task instead of stacking a
                    // new one.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra("sehat_open_route", "meds")
                }
                context.startActivity(open)
            }
            MeetingAlarms.ACTION -> {
                // 15/10/5-minute reminders of one meeting share a notification id, so each replaces the last.
                val mins = intent.getIntExtra(MeetingAlarms.EXTRA_MINS, 0)
                val meetingId = intent.getStringExtra(MeetingAlarms.EXTRA_MEETING_ID).orEmpty()
                ReminderNotifications.show(
                    context,
                    context.getString(R.string.meeting_reminder_title),
                    context.getString(R.string.meeting_reminder_body, mins),
                    5000 + (meetingId.hashCode() and 0x3ff),
                    "schedule_chat",
                )
            }
            Intent.ACTION_BOOT_COMPLETED -> {
                // Alarms do not survive a reboot, so the schedules are registered again here,
                // meeting reminders from the meetings MeetingAlarms keeps for that purpose.
                ReminderNotifications.scheduleDailyCheckup(context, hhmm, on)
                MedDoseAlarms.rescheduleAll(context)
                MeetingAlarms.rescheduleAll(context)
            }
        }
    }

    private fun handleNotifTaken(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive after onReceive returns. The finally block calls
        // finish on every path, including thrown exceptions.
        val pending = goAsync()
        val planId = intent.getStringExtra("planId").orEmpty()
        val notifId = intent.getIntExtra("sehat_notification_id", -1)
        // var, because the id may be filled in from the server's pending events below.
        var eventId = intent.getStringExtra("sehat_event_id").orEmpty()
        Thread {
            try {
                ReminderNotifications.cancel(context, notifId)
                // With no stored uid, the notification is only cancelled and nothing is sent.
                val uid = MedDoseAlarms.storedUid(context)
                if (!uid.isNullOrBlank()) {
                    // runBlocking is used on this worker thread, never the main thread, to call
                    // the suspend API functions.
                    runBlocking {
                        val api = SehatApi()
                        if (eventId.isBlank()) {
                            // A failed lookup leaves "", which skips the server call entirely.
                            eventId = resolveEventId(api, uid, planId) ?: ""
                        }
                        if (eventId.isNotBlank()) {
                            // The IOException catch must stay before the general one, or offline
                            // taps would be dropped instead of queued. Other failures are not
                            // queued.
                            try {
                                api.medAction(uid, eventId, "take")
                            } catch (_: IOException) {
                                // No connection: queued and sent when the network returns, as a tap
                                // in the app is.
                                PendingMedActions.enqueue(context, "take", eventId, planId, null)
                            } catch (_: Exception) {
                                // Server update is best effort
                            }
                        }
                    }
                }
            } finally {
                pending.finish()
            }
        }.start()
    }

    private fun handleNotifSnooze(context: Context, intent: Intent) {
        val pending = goAsync()
        val planId = intent.getStringExtra("planId").orEmpty()
        val name = intent.getStringExtra("name").orEmpty()
        val dose = intent.getStringExtra("dose").orEmpty()
        val notifId = intent.getIntExtra("sehat_notification_id", -1)
        var eventId = intent.getStringExtra("sehat_event_id").orEmpty()
        Thread {
            try {
                ReminderNotifications.cancel(context, notifId)
                // The local snooze alarm is set before any network work, so snoozing still works
                // with no uid or no connection.
                MedDoseAlarms.scheduleSnooze(context, planId, name, dose)
                val uid = MedDoseAlarms.storedUid(context)
                if (!uid.isNullOrBlank()) {
                    runBlocking {
                        val api = SehatApi()
                        if (eventId.isBlank()) {
                            eventId = resolveEventId(api, uid, planId) ?: ""
                        }
                        if (eventId.isNotBlank()) {
                            try {
                                // Unlike "take", a failed snooze report is never queued.
                                api.medAction(uid, eventId, "snooze")
                            } catch (_: Exception) {
                                // Server update is best effort
                            }
                        }
                    }
                }
                // The confirmation always uses id 1003, so repeated snoozes replace one another
                // rather than piling up.
                Handler(Looper.getMainLooper()).post {
                    ReminderNotifications.show(
                        context,
                        context.getString(R.string.app_name),
                        context.getString(R.string.med_alarm_snoozed_toast),
                        1003,
                        "meds",
                    )
                }
            } finally {
                pending.finish()
            }
        }.start()
    }

    /**
     * Returns the id of the first event, in server order, whose status is SCHEDULED or SNOOZED and
     * whose plan matches planId. A failed fetch, a malformed entry, no match or a blank id all
     * give null.
     */
    private suspend fun resolveEventId(api: SehatApi, uid: String, planId: String): String? {
        val arr = try {
            api.medEvents(uid)
        } catch (_: Exception) {
            return null
        }
        try {
            for (i in 0 until arr.length()) {
                val ev = arr.getJSONObject(i)
                val st = ev.optString("status")
                if (st != "SCHEDULED" && st != "SNOOZED") continue
                // A blank or absent "planId" falls back to the nested plan object, so
                // {"plan":{"id":"p1"}} yields "p1".
                val plan = ev.optString("planId").ifBlank { ev.optJSONObject("plan")?.optString("id") ?: "" }
                if (plan == planId) {
                    return ev.optString("id").takeIf { it.isNotBlank() }
                }
            }
        } catch (_: Exception) {
            // Malformed response: no event id
        }
        return null
    }
}

/**
 * "00:05" gives "12:05 AM", "12:00" gives "12:00 PM" and "13:7" gives "1:07 PM". A non-numeric
 * hour returns the input unchanged, and missing minutes count as 0, so "9" gives "9:00 AM".
 */
internal fun formatHhmm12(hhmm: String): String {
        val parts = hhmm.split(":")
        val h = parts.getOrNull(0)?.toIntOrNull() ?: return hhmm
        val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
        val h12 = when {
            h == 0 -> 12
            h > 12 -> h - 12
            else -> h
        }
        val ap = if (h < 12) "AM" else "PM"
        return "$h12:${"%02d".format(m)} $ap"
    }
