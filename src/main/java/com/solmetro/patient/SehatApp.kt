/*
 * Prepares the app when its process starts: it sets up the reminder notification channel, re-arms
 * the medication dose alarms and registers a flush of queued dose actions for when the network
 * returns. After that it starts Firebase only when four configuration values are present. The
 * calls run in the order shown, and the optional Firebase step comes last.
 */
package com.solmetro.patient

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.solmetro.patient.push.MedDoseAlarms
import com.solmetro.patient.push.PendingMedActions
import com.solmetro.patient.push.ReminderNotifications

class SehatApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ReminderNotifications.ensureChannel(this)
        MedDoseAlarms.rescheduleAll(this)
        // Queued dose actions are sent when the network comes back.
        PendingMedActions.registerNetworkFlush(this)
        initFirebaseIfConfigured()
    }

    private fun initFirebaseIfConfigured() {
        // An existing app, such as one created by automatic initialization, means setup is done,
        // and calling initializeApp again for the default app would throw.
        if (FirebaseApp.getApps(this).isNotEmpty()) return
        val projectId = "".trim()
        val appId = "".trim()
        val apiKey = "".trim()
        val senderId = "".trim()
        // If any of the four values is blank, Firebase is left uninitialized and startup carries
        // on.
        if (projectId.isEmpty() || appId.isEmpty() || apiKey.isEmpty() || senderId.isEmpty()) return
        try {
            val options = FirebaseOptions.Builder()
                .setProjectId(projectId)
                .setApplicationId(appId)
                .setApiKey(apiKey)
                .setGcmSenderId(senderId)
                .build()
            // This registers the default FirebaseApp that later FirebaseApp.getInstance() calls
            // return.
            FirebaseApp.initializeApp(this, options)
        } catch (_: Exception) {
            // Initialization errors are ignored.
        }
    }

    companion object {
        const val CHANNEL_ID = "sehat_reminders"
    }
}
