/*
 * Persists a timezone mode and zone ID in private SharedPreferences, and reads fall back to the
 * device zone when no ID is stored. resolveAuto runs on the IO dispatcher, asks lookup endpoints
 * in turn for a zone, and stores the result only in auto mode, so a manual choice made through
 * setMode and setTimezone is kept. timezone, resolve, setUserPickedTz and detect delegate to the
 * other members.
 */
package com.solmetro.patient.data

import android.content.Context
import android.content.SharedPreferences
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Timezone preferences for the app: auto-detect vs manual, persisted locally.
 */
class TimezoneSettings(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    val isManual: Boolean get() = getMode() == "manual"

    fun getMode(): String = prefs.getString(KEY_MODE, "auto") ?: "auto"

    fun setMode(value: String) {
        // Anything but exactly "manual", including other casing, is stored as "auto".
        prefs.edit().putString(KEY_MODE, if (value == "manual") "manual" else "auto").apply()
    }

    /**
     * A stored blank string counts as unset; a stored ID is returned without validation.
     */
    fun getTimezone(): String =
        prefs.getString(KEY_TZ, null)?.takeIf { it.isNotBlank() }
            ?: ZoneId.systemDefault().id
    /**
     * JvmName keeps this property getter from clashing on the JVM with the getTimezone function.
     */
    @get:JvmName("timezoneValue")
    val timezone: String get() = getTimezone()
    fun resolve(): String = getTimezone()

    fun setTimezone(value: String) {
        prefs.edit().putString(KEY_TZ, value).apply()
    }
    fun setUserPickedTz(id: String) = setTimezone(id)

    fun deviceTimezone(): String =
        try {
            ZoneId.systemDefault().id
        } catch (_: Exception) {
            "Asia/Karachi"
        }

    /** Detects timezone from IP. Falls back to device zone. */
    suspend fun resolveAuto(applyIfAuto: Boolean = true): String = withContext(Dispatchers.IO) {
        // The device zone is the result whenever every lookup fails.
        var resolved = deviceTimezone()
        detectFromIp()?.let { resolved = it }
        if (applyIfAuto && !isManual) {
            // In auto mode this stores even the device-zone fallback, which later reads return.
            setTimezone(resolved)
        }
        resolved
    }
    suspend fun detect(): String = resolveAuto()

    private fun detectFromIp(): String? {
        // A comma-separated system property replaces the default list entirely.
        val endpoints = System.getProperty("sehat.tz_lookup_urls")?.split(',')?.map { it.trim() } ?: listOf(
            "https://worldtimeapi.org/api/ip",
            "https://ipapi.co/json/",
        )
        for (endpoint in endpoints) {
            var connection: HttpURLConnection? = null
            try {
                connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 4_000
                    readTimeout = 4_000
                    requestMethod = "GET"
                    setRequestProperty("Accept", "application/json")
                }
                if (connection.responseCode !in 200..299) continue
                val body = connection.inputStream.bufferedReader().use(BufferedReader::readText)
                val json = JSONObject(body)
                // optString gives an empty string for a missing key, so the second key is then
                // tried.
                val tz = json.optString("timezone").ifBlank { json.optString("time_zone") }
                if (tz.isNotBlank()) {
                    // An unknown ID throws here, and the catch moves the loop to the next
                    // endpoint.
                    ZoneId.of(tz) // validate
                    return tz
                }
            } catch (_: Exception) {
                // try next endpoint / keep device zone
            } finally {
                connection?.disconnect()
            }
        }
        return null
    }

    companion object {
        private const val PREFS = "sehat_timezone"
        private const val KEY_MODE = "timezone_mode"
        private const val KEY_TZ = "timezone"
    }
}
