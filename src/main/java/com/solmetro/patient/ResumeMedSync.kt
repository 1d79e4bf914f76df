/*
 * Runs on resume: reports a changed automatic timezone, then rebuilds dose alarms from fresh
 * plans, caches today's events and flushes queued actions. Timezone errors are ignored, a plan
 * failure falls back to stored alarms and stops, and later failures leave earlier results in
 * place.
 */
package com.solmetro.patient

import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.TimezoneSettings
import com.solmetro.patient.push.MedDoseAlarms
import com.solmetro.patient.push.PendingMedActions

suspend fun resumeMedSync(activity: MainActivity, api: SehatApi) {
        try {
            val ts = TimezoneSettings(activity.applicationContext)
            if (!ts.isManual) {
                // The old value is read before resolving so a change can be detected. A manual
                // timezone is never re-resolved.
                val prev = ts.timezone
                val tz = ts.resolveAuto(true)
                val uid = MedDoseAlarms.storedUid(activity.applicationContext)
                // The server is updated only when both values are non-blank and the resolved zone
                // differs from the stored one.
                if (uid != null && uid.isNotBlank() && tz.isNotBlank() && tz != prev) {
                    api.updateTimezone(uid, tz, "auto")
                }
            }
        } catch (e: Exception) {
            // Silent
        }

        val uid = MedDoseAlarms.storedUid(activity.applicationContext) ?: return
        try {
            val plans = api.medPlans(uid)
            MedDoseAlarms.syncFromPlans(activity.applicationContext, plans, uid)
        } catch (e: Exception) {
            // Keep existing alarms.
            MedDoseAlarms.rescheduleAll(activity.applicationContext)
            return
        }
        try {
            val events = api.medEvents(uid)
            MedDoseAlarms.rememberTodayEvents(activity.applicationContext, events)
        } catch (e: Exception) {
            // Non-fatal.
        }
        try {
            PendingMedActions.flushAsync(activity.applicationContext)
        } catch (e: Exception) {
            // If flushing throws, alarms are restored from local storage.
            MedDoseAlarms.rescheduleAll(activity.applicationContext)
        }
    }
