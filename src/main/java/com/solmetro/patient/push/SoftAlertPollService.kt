package com.solmetro.patient.push

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** Keeps polling care alerts while the app is away, for as long as a uid is stored. */
class SoftAlertPollService : Service() {
    private var worker: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (worker?.isAlive != true) {
            worker = Thread({
                try {
                    while (PatientAlertPoll.storedUid(this) != null) {
                        PatientAlertPoll.pollNow(this)
                        Thread.sleep(INTERVAL_MS)
                    }
                } catch (_: InterruptedException) {
                }
                stopSelf()
            }, "soft-alert-service").apply { start() }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        worker?.interrupt()
        worker = null
        super.onDestroy()
    }

    companion object {
        private const val INTERVAL_MS = 20_000L

        fun start(context: Context) {
            try {
                context.startService(Intent(context, SoftAlertPollService::class.java))
            } catch (_: IllegalStateException) {
                // Android 8+ refuses starts from the background; the alarm chain keeps polling then.
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, SoftAlertPollService::class.java))
        }
    }
}
