/*
 * Keeps a repeating poll of the signed-in patient's alerts going through an alarm that fires
 * PatientAlertReceiver, which calls pollNow, and each poll schedules the next alarm in its finally
 * block. The uid stored in shared preferences gates the chain: scheduleNext does nothing without
 * it, and stopPolling removes it and cancels the alarm. A comma-joined set of seen alert ids is
 * shared by rememberUid, the poll and clearTrayAndMarkRead, and it decides which unread CHAT or
 * MEETING alerts become notifications and bus events. Network work goes through one single-thread
 * executor, and poll bodies are serialized by a lock.
 */
package com.solmetro.patient.push

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Looper
import java.util.concurrent.Executors

/**
 * Polls patient alerts on an alarm and shows notifications for care alerts not seen before.
 */
object PatientAlertPoll {
    const val ACTION = "com.solmetro.patient.ACTION_SOFT_ALERT_POLL"

    private const val PREFS = "sehat_patient_alerts"
    private const val KEY_UID = "uid"
    private const val KEY_SEEN = "seen_ids"
    /**
     * With the same receiver intent and action, this fixed request code makes pending() yield the
     * same PendingIntent each time, so scheduling replaces the one alarm and cancel removes it.
     */
    private const val REQ = 5300
    private const val INTERVAL_MS = 20_000L

    /**
     * One thread, so seeding, main-thread polls and read-all calls run one at a time in the order
     * they were submitted.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Serializes polls from the receiver's worker thread and the executor, so two polls never read
     * and save the seen set at the same time.
     */
    private val pollLock = Any()

    fun rememberUid(context: Context, uid: String?, seedSeen: Boolean = false) {
        if (uid.isNullOrBlank()) return
        val previous = storedUid(context)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_UID, uid)
            .apply()
        // New account or first sign-in on this device: never notify on historical alerts.
        if (seedSeen || previous != uid) {
            // Marks every id now on the server as seen, read or not, so later polls only notify
            // alerts that arrive after this point.
            io.execute {
                try {
                    val array = PatientAlertHttp.list(uid)
                    val seen = mutableSetOf<String>()
                    for (i in 0 until array.length()) {
                        val row = array.optJSONObject(i) ?: continue
                        val id = row.optString("id").ifBlank { "" }
                        if (id.isNotBlank()) seen += id
                    }
                    saveSeen(context, seen)
                } catch (_: Exception) {
                }
            }
        }
        // The first alarm fires 8 seconds out instead of waiting the 20-second interval.
        scheduleNext(context, System.currentTimeMillis() + 8_000L)
        SoftAlertPollService.start(context)
    }

    fun stopPolling(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_UID)
            .apply()
        SoftAlertPollService.stop(context)
        val alarm = context.getSystemService(AlarmManager::class.java) ?: return
        alarm.cancel(pending(context))
    }

    /**
     * A blank stored value reads as null, just like a missing one.
     */
    fun storedUid(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_UID, null)
            ?.takeIf { it.isNotBlank() }

    fun scheduleNext(context: Context, atMs: Long = System.currentTimeMillis() + INTERVAL_MS) {
        // With no stored uid nothing is set, which ends the alarm chain.
        if (storedUid(context).isNullOrBlank()) return
        SoftAlertPollService.start(context)
        val alarm = context.getSystemService(AlarmManager::class.java) ?: return
        val op = pending(context)
        // setExactAndAllowWhileIdle throws SecurityException when exact alarms are not permitted,
        // so an inexact alarm is set at the same time instead.
        try {
            alarm.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                atMs,
                op,
            )
        } catch (_: SecurityException) {
            alarm.set(AlarmManager.RTC_WAKEUP, atMs, op)
        }
    }

    fun pollNow(context: Context) {
        // The poll blocks on a network call, so on the main thread it is handed to io, while on
        // other threads, such as the receiver's worker, it runs inline.
        val main = Looper.myLooper() == Looper.getMainLooper()
        if (main) {
            io.execute { pollNowInternal(context.applicationContext) }
            return
        }
        pollNowInternal(context.applicationContext)
    }

    private fun pollNowInternal(context: Context) {
        synchronized(pollLock) {
            val uid = storedUid(context) ?: return
            // Rows with a blank id are skipped without being recorded, while read, non-care and
            // empty-body rows are added to seen so they are not looked at again.
            val seen = seenIds(context).toMutableSet()
            try {
                val array = PatientAlertHttp.list(uid)
                for (i in 0 until array.length()) {
                    val row = array.optJSONObject(i) ?: continue
                    val id = row.optString("id")
                    if (id.isBlank()) continue
                    if (id in seen) continue
                    val unread = row.isNull("readAt")
                    if (!unread) {
                        seen += id
                        continue
                    }
                    val kind = row.optString("kind")
                    val isCare = kind == "CHAT" || kind.startsWith("MEETING")
                    if (!isCare) {
                        seen += id
                        continue
                    }
                    val title = row.optString("title").ifBlank { "Sehat" }
                    val body = row.optString("body")
                    if (body.isBlank()) {
                        seen += id
                        continue
                    }
                    // The notification id is 7000 plus the low 10 bits of the id's hash, in the
                    // range 7000 to 8023; a hash of 0x12345 gives 7000 + 837 = 7837.
                    ReminderNotifications.showCareAlert(
                        context = context,
                        title = title,
                        body = body,
                        notificationId = 7000 + (id.hashCode() and 0x3ff),
                        routeHint = if (kind.startsWith("MEETING")) "schedule_chat" else "care_chat",
                    )
                    CareAlertBus.publish(CareAlertUi(title = title, body = body, kind = kind))
                    seen += id
                }
                // Saved once after the whole pass, and any exception skips the save.
                saveSeen(context, seen)
            } catch (_: Exception) {
                // retry on next schedule
            } finally {
                // Runs whether the poll succeeded or failed, keeping the alarm chain alive while a
                // uid is stored.
                scheduleNext(context)
            }
        }
    }

    /** Clears tray items and marks all alerts read on the server. */
    fun clearTrayAndMarkRead(context: Context) {
        // The tray is cleared at once, even when no uid is stored.
        ReminderNotifications.clearCareAlerts(context)
        val uid = storedUid(context) ?: return
        io.execute {
            try {
                PatientAlertHttp.readAll(uid)
                // Cleared only once the server has them read: later polls add ids that come back
                // with readAt set without showing them, and no unread one is shown twice.
                saveSeen(context, emptySet())
            } catch (_: Exception) {
            }
        }
    }

    private fun seenIds(context: Context): Set<String> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_SEEN, "")
            .orEmpty()
        // An empty stored string splits into one blank piece, which is filtered out and gives an
        // empty set.
        return raw.split(',').map { it.trim() }.filter { it.isNotBlank() }.toSet()
    }

    private fun saveSeen(context: Context, ids: Set<String>) {
        // Keeps the last 200 ids in the set's iteration order, which for the linked sets built
        // here is insertion order, so the earliest ids are dropped first.
        val trimmed = ids.toList().takeLast(200).joinToString(",")
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_SEEN, trimmed)
            .apply()
    }

    private fun pending(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            REQ,
            Intent(context, PatientAlertReceiver::class.java).setAction(ACTION),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
}
