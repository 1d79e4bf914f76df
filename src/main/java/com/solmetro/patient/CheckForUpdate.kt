package com.solmetro.patient

import com.solmetro.patient.data.AppUpdateInfo

/** Runs the manual update check and hands its result on. */
suspend fun checkForUpdate(
    onManualUpdateCheck: suspend () -> AppUpdateInfo?,
    onUpdateFound: (AppUpdateInfo?) -> Unit,
) {
    // A null result is still handed on, not skipped.
    val info = onManualUpdateCheck()
    onUpdateFound(info)
}
