/*
 * Turns a failed HTTP response into an exception that keeps the raw status and body but carries a
 * user-facing sentence as its message. The sentence is built by parsing the body as JSON and
 * matching its "code" field, and its "message_key" when the code is UNAUTHORIZED. Unknown codes
 * fall back to the message_key, or to "HTTP code: body". A body that is not JSON goes through a
 * text check that picks a connectivity hint.
 */
package com.solmetro.patient.data

import org.json.JSONObject

/**
 * The message is computed in the superclass constructor argument, so the helper lives in the
 * companion because no instance exists yet.
 */
class ApiException(val code: Int, val body: String) : Exception(friendlyMessage(code, body)) {
    companion object {
        private fun friendlyMessage(code: Int, body: String): String {
            return try {
                // An empty, HTML or plain-text body makes JSONObject throw, which routes to the
                // catch branch below.
                val o = JSONObject(body)
                // optString returns an empty string when "code" is absent, which lands in the else
                // branch.
                val key = o.optString("code")
                when (key) {
                    "EMAIL_TAKEN" -> "This email is already registered. Use Log in."
                    "PHONE_TAKEN" -> "This phone is already registered."
                    "UID_TAKEN", "UNIQUE" -> "Account already exists."
                    "VALIDATION" -> "Check your email and details."
                    "OTP_DISABLED" -> "Patient OTP is off. Use email + password."
                    "NOT_FOUND" -> "No account for this email. Use Sign up."
                    "SMTP_FAILED", "SMTP_REQUIRED" -> "Could not send email code. Try again in a minute."
                    "UNAUTHORIZED" -> when (o.optString("message_key")) {
                        "errors.password_not_set" -> "This account has no password yet. Sign up again with a password."
                        "errors.invalid_credentials" -> "Wrong email or password."
                        "errors.otp_invalid" -> "Invalid or expired code. Try again."
                        else -> "Not authorized."
                    }
                    else -> o.optString("message_key").ifBlank { "HTTP $code: $body" }
                }
            } catch (_: Exception) {
                when {
                    body.contains("unexpected end of stream", ignoreCase = true) ||
                        body.contains("failed to connect", ignoreCase = true) ->
                        "Cannot reach API on this Wi‑Fi. Keep PC API on :8080."
                    else -> "HTTP $code: $body"
                }
            }
        }
    }
}
