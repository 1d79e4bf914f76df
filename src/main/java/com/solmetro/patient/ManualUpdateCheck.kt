/*
 * Awaits onManualUpdateCheck, then passes its result to onUpdateFound, even when null.
 */
package com.solmetro.patient

import com.solmetro.patient.data.AppUpdateInfo

suspend fun manualUpdateCheck(
    onManualUpdateCheck: suspend () -> AppUpdateInfo?,
    onUpdateFound: (AppUpdateInfo?) -> Unit,
    ) {
    val info = onManualUpdateCheck()
        onUpdateFound(info)
}
