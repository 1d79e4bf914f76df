package com.solmetro.patient

import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.push.MedDoseAlarms
import com.solmetro.patient.push.PendingMedActions

// Restores the locally stored alarms first, then refreshes plans and today's
// events from the server; network failures are swallowed.
suspend fun syncMedAlarms(activity: MainActivity, api: SehatApi) {
        // 1. Restore alarms locally before touching the network.
        MedDoseAlarms.rescheduleAll(activity.applicationContext)

        // 2. Flush pending med actions.
        PendingMedActions.flushAsync(activity.applicationContext)

        // Without a stored uid there is nothing to fetch, and the alarms restored in step 1
        // remain.
        val uid = MedDoseAlarms.storedUid(activity.applicationContext) ?: return

        // 3. Refresh plans and if successful, recompute alarms and cache
        //    events. Each step isolated so one failure doesn't stop the next.
        try {
            val plans = api.medPlans(uid)
            MedDoseAlarms.syncFromPlans(activity.applicationContext, plans, uid)
        } catch (e: Exception) {
            // If plans fail, the event cache and the second flush are both skipped.
            return
        }
        try {
            val events = api.medEvents(uid)
            MedDoseAlarms.rememberTodayEvents(activity.applicationContext, events)
        } catch (e: Exception) {
            // Event cache failure is non-fatal.
        }
        // The pending actions are flushed a second time after the sync, and any failure here is
        // ignored.
        try {
            PendingMedActions.flushAsync(activity.applicationContext)
        } catch (e: Exception) {
            // ignore
        }
    }
