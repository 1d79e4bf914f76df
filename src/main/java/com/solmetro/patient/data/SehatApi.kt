/*
 * Wraps the patient backend's HTTP endpoints as suspend functions that return org.json objects or
 * arrays. Each request runs OkHttp's blocking execute on Dispatchers.IO. Authenticated requests go
 * through call or callArray, which add a Bearer header built by authHeader from the uid passed in,
 * while sign-in, sign-up and password reset go through publicPost without one. Every non-2xx
 * response throws ApiException with the status code and raw body text, except in closeCareThread,
 * which returns the failure as Left. Report creation and report downloads use a second client with
 * longer timeouts, and no per-user state is kept between calls.
 */
package com.solmetro.patient.data

import java.io.File
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the patient endpoints of the backend API.
 */
class SehatApi(private val baseUrl: String = com.solmetro.patient.BuildConfig.API_BASE_URL) {
    /**
     * Every request except report creation and download shares this client. The 20-second call
     * timeout limits the whole exchange, so it can end a call before the 15-second read timeout is
     * reached. IOExceptions and timeouts are not caught in this class, except in closeCareThread.
     */
    private val client = OkHttpClient.Builder()
        // Short timeouts and no automatic retry on connection failure.
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()
    /**
     * Content type for every JSON request body, including payOrder's literal "{}".
     */
    private val json = "application/json; charset=utf-8".toMediaType()

    // Email accounts ("email:<id>") send their id as the Bearer token;
    // every other id is sent with a "dev:" prefix.
    private fun authHeader(uid: String): String =
        "Bearer ${if (uid.startsWith("email:")) uid else "dev:$uid"}"

    // Unauthenticated JSON POST (sign-in, sign-up, password reset).
    private suspend fun publicPost(path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        // Every path starts with "/", so it is joined to baseUrl without a separator, and a
        // baseUrl ending in "/" gives a double slash.
        val req = Request.Builder().url(baseUrl + path)
            .header("Accept", "application/json").post(body.toString().toRequestBody(json)).build()
        // The body is read in full before the status check so the server's error text ends up in
        // ApiException; use closes the response on both the success and the throw path.
        client.newCall(req).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw ApiException(r.code, text)
            // A success with an empty or whitespace-only body gives an empty JSONObject instead of
            // a JSONException.
            if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    /**
     * Only the email is trimmed. The password is sent exactly as typed, so leading or trailing
     * spaces in it are kept.
     */
    suspend fun emailLogin(email: String, password: String): JSONObject {
        val body = JSONObject().put("email", email.trim()).put("password", password)
        return publicPost("/auth/email/login", body)
    }

    /**
     * The timezone is always "Asia/Karachi", whatever the device's zone is.
     */
    suspend fun emailSignup(email: String, password: String, name: String, language: String = ""): JSONObject {
        val body = JSONObject().put("email", email.trim()).put("password", password)
            .put("name", name).put("language", language).put("timezone", "Asia/Karachi")
        return publicPost("/auth/email/signup", body)
    }

    suspend fun forgotPasswordStart(email: String): JSONObject {
        // The reply is passed through unchanged; nothing is stored here for the later confirm
        // step.
        val body = JSONObject().put("email", email.trim())
        return publicPost("/auth/email/forgot/start", body)
    }

    suspend fun forgotPasswordConfirm(email: String, code: String, newPassword: String): JSONObject {
        // Email and code are trimmed, but newPassword is not, matching emailLogin, so a password
        // set here can be typed the same way at login.
        val body = JSONObject().put("email", email.trim()).put("code", code.trim()).put("newPassword", newPassword)
        return publicPost("/auth/email/forgot/confirm", body)
    }

    /**
     * Only "GET", "POST" and "PATCH" are accepted. Any other string throws IllegalStateException
     * before a request is built. For POST and PATCH a null body is sent as "{}", and GET ignores
     * body.
     */
    private suspend fun call(method: String, path: String, uid: String, body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val b = Request.Builder().url(baseUrl + path)
                .header("Authorization", authHeader(uid)).header("Accept", "application/json")
            when (method) {
                "GET" -> b.get()
                "POST" -> b.post((body ?: JSONObject()).toString().toRequestBody(json))
                "PATCH" -> b.patch((body ?: JSONObject()).toString().toRequestBody(json))
                else -> error("method")
            }
            val req = b.build()
            // Error and empty-body handling here is the same as in publicPost; the only difference
            // is the Authorization header.
            client.newCall(req).execute().use { r ->
                val text = r.body?.string().orEmpty()
                if (!r.isSuccessful) throw ApiException(r.code, text)
                if (text.isBlank()) JSONObject() else JSONObject(text)
            }
        }

    /**
     * No Accept header is sent, and the text is parsed straight into a JSONArray, so an empty body
     * or a JSON object on success throws JSONException instead of returning an empty result.
     */
    private suspend fun callArray(path: String, uid: String): JSONArray = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(baseUrl + path)
            .header("Authorization", authHeader(uid)).get().build()
        client.newCall(req).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw ApiException(r.code, text)
            JSONArray(text)
        }
    }

    /**
     * Needs no uid and sends no Authorization header. Unlike call, an empty success body is not
     * replaced here and throws JSONException.
     */
    suspend fun health(): JSONObject = withContext(Dispatchers.IO) {
        run { val req = Request.Builder().url(baseUrl + "/health").get().build()
            client.newCall(req).execute().use { r ->
                val text = r.body?.string().orEmpty()
                if (!r.isSuccessful) throw ApiException(r.code, text)
                JSONObject(text)
            } }
    }

    /**
     * Consents are fixed: health is true and push, WhatsApp and analytics are false. The phone
     * string is sent under phoneE164 without any formatting here.
     */
    suspend fun register(uid: String, name: String, phone: String, language: String) =
        call("POST", "/patient/register", uid, JSONObject()
            .put("name", name).put("phoneE164", phone).put("timezone", "Asia/Karachi").put("language", language)
            .put("consents", JSONObject().put("health", true).put("push", false).put("whatsapp", false).put("analytics", false)))

    /**
     * me and dashboard return objects, while careNotes expects the server to reply with an array.
     */
    suspend fun me(uid: String) = call("GET", "/patient/me", uid)
    suspend fun dashboard(uid: String) = call("GET", "/patient/dashboard", uid)
    suspend fun careNotes(uid: String) = callArray("/patient/care-notes", uid)

    // Carers assigned to the patient and their medication consent.
    suspend fun assignedCarers(uid: String) = callArray("/patient/carers", uid)
    /**
     * assignmentId is put into the path as given, without URL encoding.
     */
    suspend fun setCarerMedConsent(uid: String, assignmentId: String, allowed: Boolean) =
        call("PATCH", "/patient/carers/$assignmentId/med-consent", uid, JSONObject().put("allowed", allowed))
    suspend fun setLanguage(uid: String, language: String) =
        call("PATCH", "/patient/preferences/language", uid, JSONObject().put("language", language))

    /**
     * A null pulse is sent as JSONObject.NULL so the key is present with a null value; org.json's
     * put with null would drop the key. measuredAt is the current instant as an ISO-8601 UTC
     * string, while localDate is the date in the device's default zone. Near midnight the two can
     * fall on different calendar days.
     */
    suspend fun postBp(uid: String, sys: Int, dia: Int, pulse: Int?) {
        val body = JSONObject()
            .put("type", "").put("systolic", sys).put("diastolic", dia)
            .put("pulse", pulse ?: JSONObject.NULL)
            .put("measuredAt", Instant.now().toString()).put("timezone", "Asia/Karachi")
            .put("localDate", LocalDate.now().toString())
        // The response of call is discarded. Callers of the post methods only see completion or an
        // exception.
        call("POST", "/patient/readings", uid, body)
    }

    /**
     * context is sent unchanged under glucoseContext. The time fields are built the same way as in
     * postBp.
     */
    suspend fun postGlucose(uid: String, value: Double, context: String) {
        val body = JSONObject().put("type", "GLUCOSE").put("valueNumeric", value).put("unit", "")
            .put("glucoseContext", context).put("measuredAt", Instant.now().toString())
            .put("timezone", "Asia/Karachi").put("localDate", LocalDate.now().toString())
        call("POST", "/patient/readings", uid, body)
    }

    /**
     * Same reading body as postGlucose, minus glucoseContext; kg is sent unconverted as a double.
     */
    suspend fun postWeight(uid: String, kg: Double) {
        val body = JSONObject().put("type", "WEIGHT").put("valueNumeric", kg).put("unit", "")
            .put("measuredAt", Instant.now().toString()).put("timezone", "Asia/Karachi")
            .put("localDate", LocalDate.now().toString())
        call("POST", "/patient/readings", uid, body)
    }

    /**
     * percent is sent unchanged, so 97.0 goes out as valueNumeric 97.0 with unit "%".
     */
    suspend fun postSpo2(uid: String, percent: Double) {
        val body = JSONObject().put("type", "").put("valueNumeric", percent).put("unit", "%")
            .put("measuredAt", Instant.now().toString()).put("timezone", "Asia/Karachi")
            .put("localDate", LocalDate.now().toString())
        call("POST", "/patient/readings", uid, body)
    }

    /**
     * The value is sent in Celsius without conversion; any Fahrenheit input must be converted by
     * the caller.
     */
    suspend fun postTemperature(uid: String, celsius: Double) {
        val body = JSONObject().put("type", "TEMPERATURE").put("valueNumeric", celsius).put("unit", "")
            .put("measuredAt", Instant.now().toString()).put("timezone", "Asia/Karachi")
            .put("localDate", LocalDate.now().toString())
        call("POST", "/patient/readings", uid, body)
    }

    /** Explicit "nothing to record" check-in for today. */
    suspend fun nothingToRecord(uid: String) =
        call("POST", "/patient/readings/checkin/nothing-to-record", uid,
            JSONObject().put("localDate", LocalDate.now().toString()))

    /**
     * Returns the server's reading list. The reading types posted above all share this one
     * endpoint.
     */
    suspend fun readings(uid: String) = callArray("/patient/readings", uid)

    /**
     * Each time string goes into scheduleTimes as given, and by default the plan has the single
     * time "09:00". startDate is always the device's current date.
     */
    suspend fun createMedPlan(uid: String, name: String, dose: String, times: List<String> = listOf("09:00")) {
        val sched = JSONArray().apply { times.forEach { put(it) } }
        val body = JSONObject().put("medicineName", name).put("doseText", dose)
            .put("scheduleTimes", sched).put("", JSONArray(listOf(0, 1, 2, 3, 4, 5, 6)))
            .put("startDate", LocalDate.now().toString())
        call("POST", "/patient/medications/plans", uid, body)
    }

    /** Edit name/dose/times of a plan. */
    suspend fun updateMedPlan(uid: String, planId: String, name: String, dose: String, times: List<String>) {
        // Only name, dose and times are sent; no start date is included in this PATCH body.
        val sched = JSONArray().apply { times.forEach { put(it) } }
        call("PATCH", "/patient/medications/plans/$planId", uid,
            JSONObject().put("medicineName", name).put("doseText", dose).put("scheduleTimes", sched))
    }

    /** "Remove" = deactivate the plan. */
    suspend fun removeMedPlan(uid: String, planId: String) {
        // A plan is removed by a PATCH that sets active to false, on the same path that
        // updateMedPlan uses, not by a delete request.
        call("PATCH", "/patient/medications/plans/$planId", uid, JSONObject().put("active", false))
    }
    suspend fun medPlans(uid: String) = callArray("/patient/medications/plans", uid)
    /**
     * The default date is worked out again at each call from the device's current date. It is put
     * into the query string without encoding.
     */
    suspend fun medEvents(uid: String, date: String = LocalDate.now().toString()) =
        callArray("/patient/medications/events?date=$date", uid)
    suspend fun medAdherence(uid: String) = call("GET", "/patient/medications/adherence", uid)
    suspend fun medAction(uid: String, id: String, action: String, note: String? = null): JSONObject {
        // action becomes the last path segment. For example, id "e1" with action "taken" gives
        // /patient/medications/events/e1/taken.
        val path = "/patient/medications/events/$id/$action"
        // The note key is added only when note is non-blank; otherwise the body is "{}".
        return call("POST", path, uid, JSONObject().also { if (!note.isNullOrBlank()) it.put("note", note) })
    }

    /**
     * minutes is sent unchecked, together with the device's current date.
     */
    suspend fun postActivity(uid: String, minutes: Int) =
        call("POST", "/patient/activity", uid, JSONObject()
            .put("minutes", minutes).put("localDate", LocalDate.now().toString()))

    suspend fun guidance(uid: String, q: String? = null): JSONArray {
        // A null or blank q sends no query at all. Otherwise q is form-encoded in UTF-8, so "low
        // sugar" becomes q=low+sugar.
        val path = if (q.isNullOrBlank()) "/patient/guidance" else
            "/patient/guidance?q=" + URLEncoder.encode(q, "UTF-8")
        return callArray(path, uid)
    }

    /**
     * Returns the report list as an array. createReport and reportDownloadLink take the ids found
     * in it.
     */
    suspend fun listReports(uid: String) = callArray("/patient/reports", uid)

    /** Longer timeouts for report generation and report downloads. */
    private val longClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .callTimeout(120, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false).build()

    // Creates a report for the current month, or the current year when reportType is "annual".
    suspend fun createReport(uid: String, language: String, reportType: String = "monthly", format: String = "both"): JSONObject {
        // The period always ends today. For example, on the 17th of a month a monthly report
        // covers the 1st through the 17th, and an annual report starts on January 1 of this year.
        // Any reportType other than "annual" takes the month branch.
        val end = LocalDate.now()
        val start = if (reportType == "annual") end.withDayOfYear(1) else end.withDayOfMonth(1)
        val body = JSONObject()
            .put("reportType", reportType)
            .put("periodStart", start.toString())
            .put("periodEnd", end.toString())
            .put("language", language)
            .put("format", format)
        // Built by hand instead of through call so that it runs on longClient; error and
        // empty-body handling match call.
        return withContext(Dispatchers.IO) {
            val b = Request.Builder().url(baseUrl + "/patient/reports")
                .header("Authorization", authHeader(uid)).header("Accept", "application/json")
                .post(body.toString().toRequestBody(json))
            longClient.newCall(b.build()).execute().use { r ->
                val text = r.body?.string().orEmpty()
                if (!r.isSuccessful) throw ApiException(r.code, text)
                if (text.isBlank()) JSONObject() else JSONObject(text)
            }
        }
    }

    /** Download link for a finished report. */
    suspend fun reportDownloadLink(uid: String, reportId: String) =
        call("GET", "/patient/reports/$reportId/download", uid)

    /** Downloads a report file into [dest]; relative URLs are resolved against the base URL. */
    suspend fun downloadReportFile(uid: String, relativeUrl: String, dest: File): File =
        withContext(Dispatchers.IO) {
            // Any missing parent directories are created first. mkdirs' result is not checked, and
            // a dest without a parent skips this step.
            dest.parentFile?.mkdirs()
            // Any URL starting with "http", including "https", is used as given. Otherwise
            // baseUrl, a "/" and relativeUrl are joined, so "files/r1.pdf" becomes baseUrl +
            // "/files/r1.pdf".
            val url = if (relativeUrl.startsWith("http")) relativeUrl
                      else baseUrl.trimEnd(*charArrayOf()) + "/" + relativeUrl.trimStart(*charArrayOf())
            val req = Request.Builder().url(url)
                .header("Authorization", authHeader(uid))
                .get().build()
            longClient.newCall(req).execute().use { r ->
                if (!r.isSuccessful) throw ApiException(r.code, r.body?.string().orEmpty())
                // The whole file is read into memory before it is written.
                val bytes = r.body?.bytes() ?: ByteArray(0)
                // A success with no bytes still fails, and the ApiException carries the success
                // status code. In that case dest is not written.
                if (bytes.isEmpty()) throw ApiException(r.code, "Empty file")
                // An existing file at dest is overwritten.
                dest.writeBytes(bytes)
            }
            dest
        }

    // ---- Reminders / notifications (push + WhatsApp) ----
    suspend fun preferences(uid: String) = call("GET", "/patient/preferences", uid)
    /**
     * Every field is sent on every call. Arguments the caller leaves out send their defaults:
     * quiet hours 22:00 to 07:00, push and WhatsApp off, and a 120-minute follow-up.
     */
    suspend fun updateReminders(
        uid: String, checkupTime: String, timezone: String = "Asia/Karachi",
        quietStart: String = "22:00", quietEnd: String = "07:00",
        pushEnabled: Boolean = false, whatsappEnabled: Boolean = false,
        followupMinutes: Int = 120
    ) = call("PATCH", "/patient/preferences/reminders", uid, JSONObject()
        .put("checkupTimeLocal", checkupTime).put("timezone", timezone)
        .put("quietStart", quietStart).put("quietEnd", quietEnd)
        .put("pushEnabled", pushEnabled).put("whatsappEnabled", whatsappEnabled)
        .put("followupMinutes", followupMinutes))
    /**
     * platform is always "android" and userGesture is always true, whatever triggered the call.
     */
    suspend fun registerPush(uid: String, token: String) =
        call("POST", "/patient/reminders/push/register", uid, JSONObject()
            .put("fcmToken", token).put("platform", "android").put("userGesture", true))
    /**
     * Like registerPush, always sends userGesture true.
     */
    suspend fun testPush(uid: String) = call("POST", "/patient/reminders/push/test", uid, JSONObject().put("userGesture", true))
    /**
     * Sends the phone and language. The code later given to waVerify goes with the same phone.
     */
    suspend fun waOptIn(uid: String, phone: String, language: String) =
        call("POST", "/patient/reminders/whatsapp/opt-in", uid,
            JSONObject().put("phoneE164", phone).put("language", language))
    /**
     * Both values are sent unchanged, without trimming, unlike the email reset code.
     */
    suspend fun waVerify(uid: String, phone: String, code: String) =
        call("POST", "/patient/reminders/whatsapp/verify", uid,
            JSONObject().put("phoneE164", phone).put("code", code))
    /**
     * Sends an empty JSON object as the body.
     */
    suspend fun waTest(uid: String) = call("POST", "/patient/reminders/whatsapp/test", uid, JSONObject())
    /**
     * GET with no query. The server's summary object is returned unchanged.
     */
    suspend fun remindersSummary(uid: String) = call("GET", "/patient/reminders/summary", uid)

    /**
     * lang is put into the query string without encoding.
     */
    suspend fun personalizedGuidance(uid: String, lang: String = ""): JSONObject = call("GET", "/patient/personalized-guidance?lang=$lang", uid)

    /**
     * Only the name is sent.
     */
    suspend fun updateProfile(uid: String, name: String) = call("PATCH", "/patient/profile", uid, JSONObject().put("name", name))

    /**
     * lang is put into the query string without encoding, as in personalizedGuidance.
     */
    suspend fun shopProducts(uid: String, lang: String = ""): JSONArray =
        callArray("/patient/shop/products?lang=$lang", uid)

    /**
     * Returns an array, so a success with an empty body throws JSONException.
     */
    suspend fun patientStock(uid: String) = callArray("/patient/stock", uid)

    /**
     * qty is sent as given, with no sign or range check here.
     */
    suspend fun useStock(uid: String, productId: String, qty: Int): JSONObject =
        call("POST", "/patient/stock/use", uid, JSONObject().put("productId", productId).put("qty", qty))

    /**
     * The note key is added only when note is non-blank.
     */
    suspend fun addOpeningStock(uid: String, productId: String, qty: Int, note: String? = null): JSONObject {
        val body = JSONObject().put("productId", productId).put("qty", qty)
        if (!note.isNullOrBlank()) body.put("note", note)
        return call("POST", "/patient/stock/opening", uid, body)
    }

    // ---- Cart ----
    suspend fun getCart(uid: String): JSONArray = callArray("/patient/cart", uid)

    /**
     * Sends one product and its quantity. No quantity check is done here.
     */
    suspend fun setCartItem(uid: String, productId: String, qty: Int): JSONObject =
        call("POST", "/patient/cart", uid,
            JSONObject().put("productId", productId).put("qty", qty))

    /** Validates the cart items, optionally together with a delivery address. */
    suspend fun validateCart(uid: String, items: org.json.JSONArray, address: JSONObject? = null): JSONObject =
        call("POST", "/patient/cart/validate", uid,
            JSONObject().put("items", items).also { if (address != null) it.put("address", address) })

    // ---- Orders ----
    suspend fun createOrder(uid: String, items: org.json.JSONArray, address: JSONObject?): JSONObject =
        call("POST", "/patient/orders", uid,
            JSONObject().put("items", items).put("address", address))

    /**
     * Parsed as a JSONArray. Error handling is the same as in callArray.
     */
    suspend fun myOrders(uid: String): JSONArray = callArray("/patient/orders", uid)

    /**
     * orderId is put into the path without encoding.
     */
    suspend fun getOrder(uid: String, orderId: String): JSONObject =
        call("GET", "/patient/orders/$orderId", uid)

    /**
     * The Idempotency-Key header lets the server recognise a repeated payment attempt, so a retry
     * of the same payment must reuse the same key. This uses the short-timeout client and, unlike
     * call, parses an empty success body straight into JSONObject, which throws.
     */
    suspend fun payOrder(uid: String, orderId: String, idempotencyKey: String): JSONObject =
        withContext(Dispatchers.IO) {
            val b = Request.Builder().url(baseUrl + "/patient/orders/$orderId/pay")
                .header("Authorization", authHeader(uid))
                .header("Accept", "application/json")
                .header("Idempotency-Key", idempotencyKey)
                .post("{}".toRequestBody(json))
            client.newCall(b.build()).execute().use { r ->
                val text = r.body?.string().orEmpty()
                if (!r.isSuccessful) throw ApiException(r.code, text)
                JSONObject(text)
            }
        }

    // ---- Payments ----
    suspend fun paymentStatus(uid: String, transactionId: String): JSONObject =
        call("GET", "/patient/payments/$transactionId/status", uid)

    // Payment return lookup for a transaction.
    suspend fun paymentReturn(uid: String, transactionId: String): JSONObject =
        call("GET", "/patient/payments/return?transactionId=$transactionId", uid)

    // Links the patient to the carer (doctor) whose code was entered; an unknown code is an error.
    suspend fun linkCarer(uid: String, code: String) =
        call("POST", "/patient/carers/link", uid, JSONObject().put("code", code.trim()))

    // ---- Care chat and meeting scheduling ----
    suspend fun chatThreads(uid: String): JSONArray = callArray("/patient/chat/threads", uid)

    // Opens (or creates) the thread with a carer; answers the thread bundle.
    suspend fun openChat(uid: String, staffId: String): JSONObject =
        call("POST", "/patient/chat/open", uid, JSONObject().put("staffId", staffId))

    /**
     * Returns the bundle for one thread, the same shape openChat is described as returning.
     */
    suspend fun chatBundle(uid: String, threadId: String): JSONObject =
        call("GET", "/patient/chat/threads/$threadId", uid)

    /**
     * The text is sent under the key body. Blank text is not filtered out here.
     */
    suspend fun sendMessage(uid: String, threadId: String, body: String) =
        call("POST", "/patient/chat/threads/$threadId/messages", uid, JSONObject().put("body", body))

    /**
     * The clip travels inside the JSON as base64, so it is held in memory in full and its payload
     * is about 4/3 the size of the raw audio.
     */
    suspend fun chatSendAudio(uid: String, threadId: String, base64: String, mime: String) =
        call("POST", "/patient/chat/threads/$threadId/audio", uid,
            JSONObject().put("audioBase64", base64).put("mimeType", mime))

    /**
     * Attaches a report by id; the file itself is not uploaded here.
     */
    suspend fun sendReport(uid: String, threadId: String, reportId: String) =
        call("POST", "/patient/chat/threads/$threadId/reports", uid, JSONObject().put("reportId", reportId))

    // Three "HH:mm" times on one day; parentId (the refused proposal) is left out for a new proposal.
    suspend fun proposeSlots(uid: String, threadId: String, day: String, slots: List<String>, parentId: String?) =
        call("POST", "/patient/chat/threads/$threadId/proposals", uid,
            JSONObject().put("day", day).put("slots", JSONArray(slots)).put("parentId", parentId))

    /**
     * The chosen slot string is sent as given.
     */
    suspend fun acceptProposal(uid: String, threadId: String, proposalId: String, slot: String) =
        call("POST", "/patient/chat/threads/$threadId/proposals/$proposalId/accept", uid, JSONObject().put("slot", slot))

    /**
     * reason is sent unchanged and may be empty.
     */
    suspend fun chatCancelMeeting(uid: String, threadId: String, meetingId: String, reason: String) =
        call("POST", "/patient/chat/threads/$threadId/meetings/$meetingId/cancel", uid, JSONObject().put("reason", reason))

    /**
     * POST with no body, which call sends as "{}".
     */
    suspend fun dismissCancelledMeeting(uid: String, threadId: String, meetingId: String) =
        call("POST", "/patient/chat/threads/$threadId/meetings/$meetingId/dismiss", uid)

    // Withdraws a schedule request that has no meeting yet; a failure comes back as Left.
    suspend fun closeCareThread(uid: String, threadId: String): io.vavr.control.Either<Throwable, JSONObject> =
        try {
            // Any Exception thrown by call becomes Left, including ApiException, IOExceptions and
            // JSON parse errors, so this method returns normally in those cases.
            io.vavr.control.Either.right(call("POST", "/patient/chat/threads/$threadId/close", uid))
        } catch (e: Exception) {
            io.vavr.control.Either.left(e)
        }

    /**
     * The timezone and mode strings are sent unchanged under "timezone" and "mode".
     */
    suspend fun updateTimezone(uid: String, tz: String, mode: String) =
        call("PATCH", "/patient/preferences/timezone", uid, JSONObject().put("timezone", tz).put("mode", mode))
}
