/*
 * Fetches a Firebase messaging token when a Firebase app exists and registers it, or a uid-derived
 * fallback, with the API, reporting which kind was sent.
 */
package com.solmetro.patient.push

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.solmetro.patient.data.SehatApi
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Registers the FCM token when one is available; otherwise registers a stable local token for the API. */
object PushRegistrar {
    fun firebaseReady(context: Context): Boolean =
        FirebaseApp.getApps(context).isNotEmpty()

    suspend fun fetchToken(context: Context): String? {
        // Returns null before FirebaseMessaging is touched when no Firebase app has been
        // initialized.
        if (!firebaseReady(context)) return null
        return suspendCancellableCoroutine { cont ->
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    context.getSharedPreferences("sehat_push", Context.MODE_PRIVATE).edit().putString("fcm_token", token).apply()
                    cont.resume(token)
                }
                .addOnFailureListener { cont.resume(null) }
        }
    }

    suspend fun registerWithApi(api: SehatApi, uid: String, context: Context): String {
        val token = fetchToken(context)
        // Null or blank tokens use the uid's first 24 characters, so uid "abc" sends
        // "android_local_abc".
        val payload = if (token.isNullOrBlank()) "android_local_${uid.take(24)}" else token
        api.registerPush(uid, payload)
        return if (token.isNullOrBlank()) "local" else "fcm"
    }
}
