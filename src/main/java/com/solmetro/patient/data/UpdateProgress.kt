/*
 * Update states: download percent, ready to install, or failure with a message.
 */
package com.solmetro.patient.data

sealed class UpdateProgress {
    data class Downloading(val percent: Int) : UpdateProgress()
    data object ReadyToInstall : UpdateProgress()
    data class Failed(val message: String) : UpdateProgress()
}
