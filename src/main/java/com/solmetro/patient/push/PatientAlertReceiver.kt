/*
 * Handles the poll alarm, which runs PatientAlertPoll, and boot or package-replaced broadcasts,
 * which restart the alarm chain and the poll service.
 */
package com.solmetro.patient.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PatientAlertReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            PatientAlertPoll.ACTION -> {
                // goAsync keeps the broadcast alive while the poll runs on its own thread, and
                // finish sits in finally so it is released even if the poll throws.
                val pending = goAsync()
                Thread({
                    try {
                        PatientAlertPoll.pollNow(context)
                        SoftAlertPollService.start(context)
                    } finally {
                        pending.finish()
                    }
                }, "patient-soft-alert").start()
            }
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // Restarts the chain 8 seconds out after a reboot or an app update, and
                // scheduleNext does nothing if no uid is stored.
                PatientAlertPoll.scheduleNext(context, atMs = System.currentTimeMillis() + 8_000L)
                SoftAlertPollService.start(context)
            }
        }
    }
}
