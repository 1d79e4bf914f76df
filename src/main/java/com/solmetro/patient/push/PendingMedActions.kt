/*
 * Keeps a persistent queue of medication actions and sends them to the backend in a later flush.
 * Callers enqueue an action, which is stored as JSON in private shared preferences and, for
 * "take", also records a local TAKEN status. A flush runs on a background thread, sends each entry
 * through SehatApi and writes back only the entries that failed or could not be resolved. A
 * registered network callback starts a flush whenever connectivity returns, and one flush starts
 * right after registration.
 */
package com.solmetro.patient.push

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.solmetro.patient.R
import com.solmetro.patient.data.SehatApi
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * Offline queue for medication actions. Actions are stored in shared preferences and sent
 * to the backend when the device is online; on failure the action stays queued until we can retry.
 */
object PendingMedActions {
    /**
     * Preference file shared by the queue and the per-event "local_<eventId>" status keys.
     */
    private const val PREFS = "sehat_pending_med_actions"
    private const val KEY_QUEUE = "queue_json"
    /**
     * Guards flushBlocking so that at most one flush runs at a time; a second caller gets 0 at
     * once.
     */
    private val flushing = AtomicBoolean(false)
    /**
     * Non-null once a callback has been registered, so registerNetworkFlush only registers one.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /** Local status for an event, kept until the server confirms the action. Cleared after a successful flush. */
    fun localStatus(context: Context, eventId: String): String? {
        // Blank ids are ignored here and in the two methods below, so a "local_" key with no id is
        // never read or written.
        if (eventId.isBlank()) return null
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("local_$eventId", null)
    }

    fun markLocalStatus(context: Context, eventId: String, status: String) {
        if (eventId.isBlank()) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("local_$eventId", status).apply()
    }

    fun clearLocalStatus(context: Context, eventId: String) {
        if (eventId.isBlank()) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("local_$eventId").apply()
    }

    // Synchronized with the end of a flush, so an action queued while one runs is kept.
    @Synchronized
    fun enqueue(context: Context, action: String, eventId: String?, planId: String?, slotHhmm: String?) {
        // Rebuilds the queue rather than editing it in place, skipping unreadable entries.
        val q = load(context)
        // Drop duplicate ACTION for same eventId if re-tapped
        val filtered = JSONArray()
        for (i in 0 until q.length()) {
            val o = q.optJSONObject(i) ?: continue
            // Entries with a blank or null eventId are never treated as duplicates, so repeated
            // plan-only taps all stay queued.
            val dupe = eventId != null && eventId.isNotBlank() && o.optString("eventId") == eventId && o.optString("action") == action
            if (!dupe) filtered.put(o)
        }
        filtered.put(
            JSONObject()
                .put("action", action)
                .put("eventId", eventId ?: "")
                .put("planId", planId ?: "")
                .put("slotHhmm", slotHhmm ?: "")
                .put("queuedAt", System.currentTimeMillis())
        )
        save(context, filtered)
        if (eventId != null && eventId.isNotBlank()) {
            // Only "take" sets a local status; flushBlocking clears it once the server accepts the
            // action.
            if (action == "take") markLocalStatus(context, eventId, "TAKEN")
        }
    }

    /**
     * Reads the stored queue on each call, so the result reflects the latest enqueue or flush.
     */
    fun hasPending(context: Context): Boolean = load(context).length() > 0

    fun isOnline(context: Context): Boolean {
        // Requires both INTERNET and VALIDATED, so a network that is connected but not yet
        // validated counts as offline.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    fun flushAsync(context: Context, showToast: Boolean = false) {
        // The application context is used so the background thread does not keep a shorter-lived
        // context alive.
        val app = context.applicationContext
        Thread {
            val n = flushBlocking(app)
            if (showToast && n > 0) {
                // Toast must be shown from the main looper, so it is posted there, and only when
                // at least one entry was sent.
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(app, app.getString(R.string.med_pending_synced, n), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    fun flushBlocking(context: Context): Int {
        // Always returns 0 on offline, missing uid or empty queue; the finally block resets the
        // flag on every path.
        if (!flushing.compareAndSet(false, true)) return 0
        try {
            if (!isOnline(context)) return 0
            val uid = MedDoseAlarms.storedUid(context) ?: return 0
            val q = load(context)
            if (q.length() == 0) return 0
            val remaining = JSONArray()
            var sent = 0
            val api = SehatApi()
            // Network calls are suspend functions, so the loop runs them one by one on this
            // already-background thread.
            runBlocking {
                for (i in 0 until q.length()) {
                    val o = q.optJSONObject(i) ?: continue
                    val action = o.optString("action")
                    var eventId = o.optString("eventId")
                    val planId = o.optString("planId")
                    val slotHhmm = o.optString("slotHhmm")
                    try {
                        // An entry with only planId and slotHhmm is resolved in three steps:
                        // cached lookup, refresh today's events and look up again, then ask the
                        // server for an open event.
                        if (eventId.isBlank() && planId.isNotBlank()) {
                            eventId = MedDoseAlarms.lookupEventId(context, planId, slotHhmm) ?: ""
                            if (eventId.isBlank()) {
                                try {
                                    // A failed refresh is ignored so the later lookups can still
                                    // run.
                                    MedDoseAlarms.rememberTodayEvents(context, api.medEvents(uid))
                                } catch (_: Exception) {}
                                eventId = MedDoseAlarms.lookupEventId(context, planId, slotHhmm) ?: ""
                                if (eventId.isBlank()) eventId = resolveOpenEvent(api, uid, planId) ?: ""
                            }
                        }
                        // Entries that still have no eventId, or have no action, are kept for a
                        // later flush instead of being dropped.
                        if (eventId.isBlank() || action.isBlank()) {
                            remaining.put(o)
                            continue
                        }
                        api.medAction(uid, eventId, action)
                        // Runs only after medAction returns without throwing, so a failed send
                        // keeps its local status.
                        clearLocalStatus(context, eventId)
                        sent++
                    } catch (_: Exception) {
                        // Any exception keeps the entry, so one failure does not stop later
                        // entries from being tried.
                        remaining.put(o)
                    }
                }
            }
            // This replaces the stored queue with the entries that were not sent, in their
            // original order, followed by those queued while this flush ran.
            synchronized(this) {
                // Entries are compared by their JSON text; anything stored now that was not in the
                // flushed copy was queued during this flush.
                val snapshot = (0 until q.length()).map { q.opt(it).toString() }.toSet()
                val now = load(context)
                for (i in 0 until now.length()) if (now.opt(i).toString() !in snapshot) remaining.put(now.opt(i))
                save(context, remaining)
            }
            // Counts only entries the server accepted; flushAsync uses it for the toast.
            return sent
        } finally {
            flushing.set(false)
        }
    }

    /** Registers once a network callback that flushes the queue whenever validated internet returns. */
    fun registerNetworkFlush(context: Context) {
        if (networkCallback != null) return
        val app = context.applicationContext
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                flushAsync(app, showToast = true)
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                // Only a validated network triggers a flush here; the toast shows only if entries
                // are queued at that moment.
                if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    flushAsync(app, showToast = hasPending(app))
                }
            }
        }
        networkCallback = cb
        try {
            cm.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                cb
            )
        } catch (_: Exception) {
            // Resetting the field lets a later call try to register again.
            networkCallback = null
        }
        // Flushes once at registration so items queued while offline are sent without waiting for
        // a network change.
        flushAsync(app)
    }

    /**
     * Returns the id of the first SCHEDULED or SNOOZED event whose plan id matches; e.g. for plan
     * "p1", a TAKEN event for p1 is skipped and the next SNOOZED p1 event's id is returned.
     */
    private suspend fun resolveOpenEvent(api: SehatApi, uid: String, planId: String): String? {
        return try {
            val events = api.medEvents(uid)
            for (i in 0 until events.length()) {
                val e = events.getJSONObject(i)
                val status = e.optString("status")
                if (status != "SCHEDULED" && status != "SNOOZED") continue
                // The plan id is read from "planId", or from the nested "plan" object's "id" when
                // that field is blank.
                val pid = e.optString("planId").ifBlank { e.optJSONObject("plan")?.optString("id") ?: "" }
                if (pid == planId) return e.optString("id").ifBlank { null }
            }
            null
        } catch (_: Exception) { null }
    }

    private fun load(context: Context): JSONArray {
        // A missing key or unparsable JSON yields an empty queue instead of an error.
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_QUEUE, "[]") ?: "[]"
        return try { JSONArray(raw) } catch (_: Exception) { JSONArray() }
    }

    private fun save(context: Context, q: JSONArray) {
        // apply() writes asynchronously; the in-memory preferences are updated at once, so a
        // following load sees the new queue.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_QUEUE, q.toString()).apply()
    }
}
