/*
 * Rebuilds dose alarms from the stored user's server plans, falling back to the locally stored
 * schedule on failure, then records today's events.
 */
package com.solmetro.patient

import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.push.MedDoseAlarms

suspend fun observerSync(activity: MainActivity, api: SehatApi) {
    // Without a stored uid the function returns without scheduling or fetching anything.
    val uid = MedDoseAlarms.storedUid(activity.applicationContext) ?: return
    try {
        val plans = api.medPlans(uid)
        MedDoseAlarms.syncFromPlans(activity.applicationContext, plans, uid)
    } catch (_: Exception) {
        // Sync failed: keep the locally stored schedule armed instead
        MedDoseAlarms.rescheduleAll(activity.applicationContext)
        return
    }
    // Events are fetched only after a successful plan sync, and a failure here is ignored.
    try {
        MedDoseAlarms.rememberTodayEvents(
            activity.applicationContext,
            api.medEvents(uid)
        )
    } catch (_: Exception) {
    }
}
