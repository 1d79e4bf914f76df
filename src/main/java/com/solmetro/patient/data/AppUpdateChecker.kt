/*
 * Checks for a newer app build by polling two manifest URLs and returning an AppUpdateInfo only
 * when some versionCode beats the installed one. check runs up to four rounds over both URLs, with
 * growing pauses between rounds. It keeps the highest valid result that fetchPayload parses. Both
 * methods write the shared lastError, and check settles its final value: cleared on success or
 * when up to date, and set to a reason when no payload arrived.
 */
package com.solmetro.patient.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Compares the remote manifest versionCode with the installed build's.
 * Returns null if already on latest.
 */
object AppUpdateChecker {
    /**
     * Written on the IO dispatcher and typically read from another thread, so writes must be
     * visible across threads.
     */
    @Volatile
    var lastError: String? = null
        private set

    /**
     * The HTTP cache is disabled here and no-cache headers are sent, so a stale manifest is never
     * read from a local cache.
     */
    private val client =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .cache(null)
            .retryOnConnectionFailure(true)
            .build()

    suspend fun check(): AppUpdateInfo? = withContext(Dispatchers.IO) {
        lastError = null
        val urls = listOf(
            com.solmetro.patient.BuildConfig.API_BASE_URL.trimEnd('/') + "/app-version/patient",
            com.solmetro.patient.BuildConfig.UPDATE_MANIFEST_URL,
        )
        val current = com.solmetro.patient.BuildConfig.VERSION_CODE
        var best: AppUpdateInfo? = null
        var sawPayload = false
        var lastErr: String? = null
        // The pauses between rounds are 700, 1400 and 2100 ms, with no pause after the fourth
        // round.
        for (attempt in 0 until 4) {
            for (url in urls) {
                try {
                    val info = fetchPayload(url)
                    if (info != null) {
                        sawPayload = true
                        // Example: the API reports 42 and the manifest reports 43, so best becomes
                        // 43 whichever URL answered first.
                        if (best == null || info.versionCode > best!!.versionCode) best = info
                    }
                } catch (e: Exception) {
                    lastErr = e.message ?: e.javaClass.simpleName
                    lastError = lastErr
                }
            }
            // Only a newer version stops early; a round that finds only equal or older versions
            // still runs the remaining rounds.
            if (best != null && best!!.versionCode > current) break
            if (attempt < 3) delay(700L * (attempt + 1))
        }
        if (best != null && best!!.versionCode > current) {
            lastError = null
            return@withContext best
        }
        // A valid payload that is not newer means "up to date", so the error is cleared to tell
        // that apart from a failure.
        if (best != null) {
            lastError = null
            return@withContext null
        }
        // lastErr holds only exception messages, so when fetches failed without throwing, this
        // replaces their specific reasons with "update_check_failed".
        if (!sawPayload) lastError = lastErr ?: "update_check_failed"
        null
    }

    private fun fetchPayload(manifestUrl: String): AppUpdateInfo? {
        val sep = if (manifestUrl.contains("?")) "&" else "?"
        // The t timestamp makes every URL unique, which also defeats intermediate caches; vc sends
        // the installed code.
        val url = "$manifestUrl${sep}t=${System.currentTimeMillis()}&vc=${com.solmetro.patient.BuildConfig.VERSION_CODE}"
        val req = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Cache-Control", "no-cache, no-store, must-revalidate")
            .header("Pragma", "no-cache")
            .get()
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                lastError = "HTTP ${resp.code}"
                return null
            }
            // A leading byte-order mark would make JSONObject reject otherwise valid JSON.
            val raw = resp.body?.string().orEmpty().replace("\uFEFF", "").trim()
            if (raw.isBlank()) {
                lastError = "empty_manifest"
                return null
            }
            val j = try {
                JSONObject(raw)
            } catch (e: Exception) {
                lastError = "bad_json"
                return null
            }
            val remoteCode = parseVersionCode(j)
            // A missing, null, non-numeric, zero or negative versionCode rejects the whole
            // manifest.
            if (remoteCode <= 0) {
                lastError = "bad_versionCode"
                return null
            }
            val defaultApk = com.solmetro.patient.BuildConfig.UPDATE_APK_URL
            // The default covers an absent key, and ifBlank also covers a present but blank
            // apkUrl.
            val apkUrl = j.optString("apkUrl", defaultApk).ifBlank { defaultApk }
            val bustedApk = apkUrl + (if (apkUrl.contains("?")) "&" else "?") +
                "v=${remoteCode}&t=${System.currentTimeMillis()}"
            return AppUpdateInfo(
                versionCode = remoteCode,
                versionName = j.optString("versionName", remoteCode.toString()),
                apkUrl = bustedApk,
                notes = j.optString("notes", ""),
            )
        }
    }

    private fun parseVersionCode(j: JSONObject): Int {
        // JSON null is checked explicitly, because reading it as a string would yield the text
        // "null".
        if (!j.has("versionCode") || j.isNull("versionCode")) return 0
        return try {
            j.getInt("versionCode")
        } catch (_: Exception) {
            // This is the fallback when getInt cannot coerce the value; a trimmed string that is
            // not an integer gives 0.
            j.optString("versionCode", "0").trim().toIntOrNull() ?: 0
        }
    }
}
