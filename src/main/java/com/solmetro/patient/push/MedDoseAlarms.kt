package com.solmetro.patient.push

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Dose alarms: one exact alarm per active plan time, armed at its next occurrence. The plans and
 * the uid are kept locally so the alarms can be re-armed without network (boot, app start).
 */
object MedDoseAlarms {
    private const val PREFS = "sehat_med_alarms"
    private const val KEY_PLANS = "plans_json"
    private const val KEY_UID = "uid"
    private const val KEY_EVENTS = "events_json"
    private const val KEY_EVENTS_DAY = "events_day"
    private const val REQ_BASE = 6000
    private const val REQ_MAX = 200
    private const val REQ_SNOOZE = 6300
    const val ACTION = "com.solmetro.patient.ACTION_MED_DOSE"

    /** Keeps the active plans and the uid, then re-arms every dose alarm. */
    fun syncFromPlans(context: Context, plans: JSONArray, uid: String) {
        val out = JSONArray()
        for (i in 0 until plans.length()) {
            val p = plans.optJSONObject(i) ?: continue
            if (!p.optBoolean("active", true)) continue
            out.put(
                JSONObject()
                    .put("id", p.optString("id"))
                    .put("medicineName", p.optString("medicineName"))
                    .put("doseText", p.optString("doseText"))
                    .put("scheduleTimes", p.optJSONArray("scheduleTimes") ?: JSONArray()),
            )
        }
        prefs(context).edit().putString(KEY_PLANS, out.toString()).putString(KEY_UID, uid).apply()
        rescheduleAll(context)
    }

    /** Cancels and re-arms from what is stored; arms nothing when no uid is stored (signed out). */
    fun rescheduleAll(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        // Only the alarms armed earlier are looked up and cancelled; when signed out (see
        // clearUid) pending snoozes go too, and nothing is armed.
        val signedOut = storedUid(context) == null
        for (rc in (REQ_BASE until REQ_BASE + REQ_MAX) + if (signedOut) (REQ_SNOOZE..REQ_SNOOZE + 0xff) else IntRange.EMPTY) {
            PendingIntent.getBroadcast(
                context, rc, Intent(context, ReminderAlarmReceiver::class.java).setAction(ACTION),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
            )?.let { am.cancel(it) }
        }
        if (signedOut) return
        val plans = try {
            JSONArray(prefs(context).getString(KEY_PLANS, "[]") ?: "[]")
        } catch (_: Exception) {
            JSONArray()
        }
        var req = REQ_BASE
        for (i in 0 until plans.length()) {
            val p = plans.optJSONObject(i) ?: continue
            val times = p.optJSONArray("scheduleTimes") ?: continue
            for (k in 0 until times.length()) {
                val hhmm = times.optString(k)
                val at = nextOccurrence(hhmm) ?: continue
                val intent = Intent(context, ReminderAlarmReceiver::class.java)
                    .setAction(ACTION)
                    .putExtra("planId", p.optString("id"))
                    .putExtra("name", p.optString("medicineName"))
                    .putExtra("dose", p.optString("doseText"))
                    .putExtra("hhmm", hhmm)
                setAlarm(am, at, pending(context, req++, intent))
                if (req >= REQ_BASE + REQ_MAX) return
            }
        }
    }

    /** Remembers today's event id for each plan and slot, for the notification actions. */
    fun rememberTodayEvents(context: Context, events: JSONArray) {
        val map = JSONObject()
        for (i in 0 until events.length()) {
            val e = events.optJSONObject(i) ?: continue
            val planId = e.optString("planId").ifBlank { e.optJSONObject("plan")?.optString("id") ?: "" }
            val id = e.optString("id")
            if (planId.isBlank() || id.isBlank()) continue
            map.put("$planId|${e.optString("slotHhmm")}", id)
        }
        prefs(context).edit()
            .putString(KEY_EVENTS, map.toString())
            .putString(KEY_EVENTS_DAY, LocalDate.now().toString())
            .apply()
    }

    fun lookupEventId(context: Context, planId: String, hhmm: String): String? {
        val p = prefs(context)
        if (p.getString(KEY_EVENTS_DAY, null) != LocalDate.now().toString()) return null
        val map = try {
            JSONObject(p.getString(KEY_EVENTS, "{}") ?: "{}")
        } catch (_: Exception) {
            return null
        }
        return map.optString("$planId|$hhmm").ifBlank { null }
    }

    /** One-off alarm for the same dose 30 minutes from now. */
    fun scheduleSnooze(context: Context, planId: String, name: String, dose: String) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        val intent = Intent(context, ReminderAlarmReceiver::class.java)
            .setAction(ACTION)
            .putExtra("planId", planId)
            .putExtra("name", name)
            .putExtra("dose", dose)
            .putExtra("hhmm", "snooze")
        val rc = REQ_SNOOZE + (planId.hashCode() and 0xff)
        setAlarm(am, System.currentTimeMillis() + 30 * 60_000L, pending(context, rc, intent))
    }

    /** Sign-out: forgets the uid and the plans, so the next rescheduleAll arms nothing. */
    fun clearUid(context: Context) {
        prefs(context).edit().remove(KEY_UID).remove(KEY_PLANS).remove(KEY_EVENTS).apply()
    }

    fun storedUid(context: Context): String? =
        prefs(context).getString(KEY_UID, null)?.takeIf { it.isNotBlank() }

    /** The next time the clock shows [hhmm] ("07:30" or "7:30"), today or tomorrow. */
    internal fun nextOccurrence(hhmm: String): Long? {
        val t = try {
            hhmm.split(":").let { LocalTime.of(it[0].trim().toInt(), it[1].trim().toInt()) }
        } catch (_: Exception) {
            return null
        }
        val zone = ZoneId.systemDefault()
        var at = LocalDate.now(zone).atTime(t).atZone(zone)
        if (at.toInstant().toEpochMilli() <= System.currentTimeMillis()) at = at.plusDays(1)
        return at.toInstant().toEpochMilli()
    }

    /** An exact alarm, or an inexact one where exact alarms are refused. */
    internal fun setAlarm(am: AlarmManager, triggerAtMs: Long, pi: PendingIntent) {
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

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun pending(context: Context, requestCode: Int, intent: Intent): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
}
