// Stand-in for the real Sehat backend: the reminder preferences, push and WhatsApp part of the stub API.
package com.solmetro.stub

import java.time.ZoneId
import org.json.JSONObject

/** What the server keeps of one patient's reminder settings and channels. */
class ReminderPrefs {
    /** checkupTimeLocal, timezone, quietStart, quietEnd, pushEnabled, whatsappEnabled, followupMinutes (+ whatsappPhoneE164). */
    val saved = JSONObject().put("checkupTimeLocal", "09:00").put("timezone", "Asia/Karachi").put("quietStart", "22:00")
        .put("quietEnd", "07:00").put("pushEnabled", false).put("whatsappEnabled", false).put("followupMinutes", 120)
    val pushTokens = mutableListOf<String>()
    /** Test pushes and WhatsApp messages the server sent, as "push: <token>" / "whatsapp: <phone>". */
    val sent = mutableListOf<String>()
    var waPending: Pair<String, String>? = null
    var waVerified: String? = null
}

fun Patient.reminderPrefs(): ReminderPrefs = part("reminderPrefs") { ReminderPrefs() }

private val hhmm = Regex("([01]?\\d|2[0-3]):[0-5]\\d")
private val e164 = Regex("\\+[1-9]\\d{7,14}")

internal fun Stub.installPreferences() {
    route("GET", "/patient/preferences") { _, p -> JSONObject(p.reminderPrefs().saved.toString()) }
    route("PATCH", "/patient/preferences/reminders") { r, p ->
        val b = r.json()
        val zoneOk = runCatching { ZoneId.of(b.optString("timezone")) }.isSuccess
        if (listOf("checkupTimeLocal", "quietStart", "quietEnd").any { !hhmm.matches(b.optString(it)) } || !zoneOk ||
            b.optInt("followupMinutes", 120) !in 0..1440) throw ApiError(400, "VALIDATION")
        val s = p.reminderPrefs().saved
        listOf("checkupTimeLocal", "timezone", "quietStart", "quietEnd").forEach { s.put(it, b.getString(it)) }
        s.put("pushEnabled", b.optBoolean("pushEnabled")).put("whatsappEnabled", b.optBoolean("whatsappEnabled"))
            .put("followupMinutes", b.optInt("followupMinutes", 120))
    }
    route("POST", "/patient/reminders/push/register") { r, p ->
        val token = r.json().optString("fcmToken").trim()
        if (token.isEmpty()) throw ApiError(400, "VALIDATION")
        val prefs = p.reminderPrefs()
        if (token !in prefs.pushTokens) prefs.pushTokens += token
        json("ok" to true, "devices" to prefs.pushTokens.size)
    }
    // No push service is reached: the test is recorded for each registered device.
    route("POST", "/patient/reminders/push/test") { _, p ->
        val prefs = p.reminderPrefs()
        prefs.pushTokens.forEach { prefs.sent += "push: $it" }
        json("ok" to prefs.pushTokens.isNotEmpty(), "devices" to prefs.pushTokens.size)
    }
    route("POST", "/patient/reminders/whatsapp/opt-in") { r, p ->
        val phone = r.json().optString("phoneE164")
        if (!e164.matches(phone)) throw ApiError(400, "VALIDATION")
        val code = (100000 + java.util.Random().nextInt(900000)).toString()
        p.reminderPrefs().waPending = phone to code
        // Without a WhatsApp sender the code comes back in the answer, as the backend does in its mock mode.
        json("ok" to true, "mockVerifyCode" to code)
    }
    route("POST", "/patient/reminders/whatsapp/verify") { r, p ->
        val b = r.json()
        val prefs = p.reminderPrefs()
        if (prefs.waPending != b.optString("phoneE164") to b.optString("code").trim()) {
            throw ApiError(401, "UNAUTHORIZED", "errors.otp_invalid")
        }
        prefs.waVerified = b.optString("phoneE164")
        prefs.waPending = null
        prefs.saved.put("whatsappPhoneE164", prefs.waVerified)
        json("ok" to true, "verified" to true)
    }
    route("POST", "/patient/reminders/whatsapp/test") { _, p ->
        val prefs = p.reminderPrefs()
        val phone = prefs.waVerified ?: throw ApiError(409, "WHATSAPP_NOT_VERIFIED", "errors.whatsapp_not_verified")
        prefs.sent += "whatsapp: $phone"
        json("ok" to true)
    }
    // The phone is somewhere else now: the IP look-up answers this zone.
    steps["ip-timezone"] = { arg -> ZoneId.of(arg.trim()); ipTimezone = arg.trim(); "the IP look-up now answers $ipTimezone" }
}
