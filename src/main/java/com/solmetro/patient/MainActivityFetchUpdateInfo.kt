/*
 * Turns any exception from the update check into a null result.
 */
package com.solmetro.patient

import com.solmetro.patient.data.AppUpdateChecker
import com.solmetro.patient.data.AppUpdateInfo

internal suspend fun fetchUpdateInfo(): AppUpdateInfo? = try {
    AppUpdateChecker.check()
} catch (_: Exception) {
    null
}
