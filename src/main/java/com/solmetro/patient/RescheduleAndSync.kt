/*
 * Re-arms the locally stored dose alarms first, then, if a uid is stored, resyncs them from server
 * plans and records today's events.
 */
package com.solmetro.patient

import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.push.MedDoseAlarms

suspend fun rescheduleAndSync(activity: MainActivity, api: SehatApi) {
    MedDoseAlarms.rescheduleAll(activity.applicationContext)
    val uid = MedDoseAlarms.storedUid(activity.applicationContext) ?: return
    try {
        val plans = api.medPlans(uid)
        MedDoseAlarms.syncFromPlans(activity.applicationContext, plans, uid)
    } catch (_: Exception) {
        // If the plan fetch or sync fails, the alarms from the local reschedule stay in place and
        // events are not fetched.
        return
    }
    try {
        MedDoseAlarms.rememberTodayEvents(
            activity.applicationContext,
            api.medEvents(uid)
        )
    } catch (_: Exception) {
    }
}
