/*
 * Keeps a small list of upcoming meetings in SharedPreferences and turns it into wake-up alarms
 * that broadcast to ReminderAlarmReceiver 15, 10 and 5 minutes before each start. syncFromMeetings
 * and syncFromUpcoming filter and store the list, then rescheduleAll cancels the whole
 * request-code block and rebuilds every alarm from what is stored. Request codes are handed out in
 * sequence from REQ_BASE, which lets cancelAll find them again without tracking each one.
 */
package com.solmetro.patient.push

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Scheduler native para recordatorio de reunión con intervalos
 * (15/10/5 min). Persistencia local para poder rearmar las alarmas.
 */
object MeetingAlarms {
    private const val PREFS = "sehat_meeting_alarms"
    private const val KEY_MEETINGS = "meetings_json"
    /**
     * Minutes before start; each entry gets its own alarm and request code, so one meeting uses up
     * to three codes.
     */
    private val WINDOWS = intArrayOf(15, 10, 5)
    /**
     * Start of the request-code block; cancelAll clears REQ_BASE through REQ_BASE+89, so every
     * code issued must stay below that.
     */
    private const val REQ_BASE = 4100
    const val ACTION = "com.solmetro.patient.ACTION_MEETING"
    const val EXTRA_MINS = "mins"
    const val EXTRA_MEETING_ID = "meetingId"
    const val EXTRA_SLOT = ""
    const val EXTRA_DAY = "localDate"

    /** Reemplaza la cola de reuniones guardada y reprograma las alarmas. */
    fun syncFromMeetings(context: Context, meetings: JSONArray?) {
        val out = JSONArray()
        if (meetings != null) {
            for (i in 0 until meetings.length()) {
                val m = meetings.optJSONObject(i) ?: continue
                val id = m.optString("")
                val startsAt = m.optString("startsAt")
                // Entries without an id or start time are dropped before saving, so rescheduleAll
                // never sees them.
                if (id.isBlank() || startsAt.isBlank()) continue
                // Only these fields are stored, and localDate keeps just its first 10 characters.
                out.put(
                    JSONObject()
                        .put("", id)
                        .put("startsAt", startsAt)
                        .put("", m.optString(""))
                        .put("localDate", m.optString("localDate").take(10)),
                )
            }
        }
        // apply() writes to disk asynchronously, but the in-memory preferences update at once, so
        // rescheduleAll reads the new list.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MEETINGS, out.toString())
            .apply()
        rescheduleAll(context)
    }

    /**
     * Treats one meeting as the whole queue; null stores an empty list, which cancels every
     * pending reminder.
     */
    fun syncFromUpcoming(context: Context, meeting: JSONObject?) {
        val arr = JSONArray()
        if (meeting != null) arr.put(meeting)
        syncFromMeetings(context, arr)
    }

    fun rescheduleAll(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        // Cancelling first means meetings no longer in the stored list lose their old alarms.
        cancelAll(context, am)
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_MEETINGS, "[]")
            ?: "[]"
        // Unreadable stored JSON counts as an empty list, so only the cancellation takes effect.
        val meetings = try {
            JSONArray(raw)
        } catch (_: Exception) {
            JSONArray()
        }
        var req = REQ_BASE
        val now = System.currentTimeMillis()
        for (i in 0 until meetings.length()) {
            val m = meetings.optJSONObject(i) ?: continue
            val startMs = try {
                // startsAt must parse as an ISO-8601 instant with an offset or Z; otherwise the
                // meeting is skipped.
                Instant.parse(m.optString("startsAt")).toEpochMilli()
            } catch (_: Exception) {
                continue
            }
            for (mins in WINDOWS) {
                val trigger = startMs - mins * 60_000L
                // Skips windows already past or under 2 s away; a meeting 12 minutes out gets only
                // the 10 and 5 minute alarms.
                if (trigger <= now + 2_000L) continue
                scheduleAt(
                    context,
                    am,
                    req++,
                    trigger,
                    meetingId = m.optString(""),
                    mins = mins,
                    slot = m.optString(""),
                    day = m.optString("localDate"),
                )
                // Returns once code REQ_BASE+80 is used, so at most 81 alarms (27 meetings at
                // three each) are set, all inside cancelAll's range.
                if (req > REQ_BASE + 80) return
            }
        }
    }

    private fun cancelAll(context: Context, am: AlarmManager) {
        for (rc in REQ_BASE until (REQ_BASE + 90)) {
            // Matches scheduleAt's component and action; extras are ignored when matching, so
            // cancel finds the PendingIntent by request code.
            val intent = Intent(context, ReminderAlarmReceiver::class.java).setAction(ACTION)
            am.cancel(pending(context, rc, intent))
        }
    }

    private fun scheduleAt(
        context: Context,
        am: AlarmManager,
        requestCode: Int,
        triggerAtMs: Long,
        meetingId: String,
        mins: Int,
        slot: String,
        day: String,
    ) {
        val intent = Intent(context, ReminderAlarmReceiver::class.java)
            .setAction(ACTION)
            .putExtra(EXTRA_MEETING_ID, meetingId)
            .putExtra(EXTRA_MINS, mins)
            .putExtra(EXTRA_SLOT, slot)
            .putExtra(EXTRA_DAY, day)
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code.
        val pi = pending(context, requestCode, intent)
        // Falls back from exact to inexact and then to a plain alarm when the platform refuses
        // with a SecurityException.
        try {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pi)
        } catch (_: SecurityException) {
            try {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pi)
            } catch (_: SecurityException) {
                am.set(AlarmManager.RTC_WAKEUP, triggerAtMs, pi)
            }
        }
    }

    private fun pending(context: Context, requestCode: Int, intent: Intent): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
}
