/*
 * Downloads an update while reporting progress, then starts the installer when a file was
 * produced. An install error is turned into a Failed state.
 */
package com.solmetro.patient

import androidx.compose.runtime.MutableState
import com.solmetro.patient.data.AppUpdateInfo
import com.solmetro.patient.data.InAppUpdater
import com.solmetro.patient.data.UpdateProgress

internal suspend fun MainActivity.downloadUpdate(
    info: AppUpdateInfo,
    updateProgress: MutableState<UpdateProgress?>,
    busy: MutableState<Boolean>
) {
    val file = InAppUpdater.download(this, info) { updateProgress.value = it }
    // Busy is cleared whether or not a file came back.
    busy.value = false
    // A null file stops here and leaves progress as download last set it.
    file?.let {
        updateProgress.value = UpdateProgress.ReadyToInstall
        try {
            InAppUpdater.launchInstaller(this, it)
        } catch (e: Exception) {
            // Used when the exception carries no message.
            updateProgress.value = UpdateProgress.Failed(e.message ?: "Install failed")
        }
    }
}
