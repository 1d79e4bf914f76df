/*
 * Makes blocking HTTP calls to the patient notification endpoints under API_BASE_URL: one fetches
 * notifications as a JSON array, the other marks them all read. Both build the Authorization
 * header from the uid and use 12-second connect and read timeouts, so callers must run them off
 * the main thread.
 */
package com.solmetro.patient.push

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray

/** Cliente mínimo paciente para notificaciones in-app. */
object PatientAlertHttp {
    /**
     * Uids starting with "email:" go after Bearer unchanged; any other uid gets the dev: prefix.
     */
    private fun auth(uid: String): String =
        if (uid.startsWith("email:")) "Bearer $uid" else "Bearer dev:$uid"

    fun list(uid: String): JSONArray {
        val base = com.solmetro.patient.BuildConfig.API_BASE_URL
        val url = URL("$base/patient/chat/notifications")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.setRequestProperty("Authorization", auth(uid))
        conn.connectTimeout = 12_000
        conn.readTimeout = 12_000
        // Reading inputStream throws IOException on error statuses, and a body that is not a JSON
        // array throws JSONException.
        return conn.inputStream.use { JSONArray(it.bufferedReader().readText()) }
    }

    fun readAll(uid: String) {
        val base = com.solmetro.patient.BuildConfig.API_BASE_URL
        val url = URL("$base/patient/chat/notifications/read-all")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Authorization", auth(uid))
        conn.setRequestProperty("Content-Type", "application/json")
        conn.connectTimeout = 12_000
        conn.readTimeout = 12_000
        // Sends an empty JSON object as the body.
        conn.outputStream.use { it.write("{}".toByteArray()) }
        // Reading the response completes the request and raises error statuses as exceptions; the
        // bytes are discarded.
        conn.inputStream.use { it.readBytes() }
    }
}
