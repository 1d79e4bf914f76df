// Stand-in for the real Sehat backend, which can't be had here: a small working replacement of the
// API the app calls (written from the app's callers), with in-memory state and JSON through
// org.json. Runs and tests start it in-process on a free 127.0.0.1 port and point the app's
// `sehat.*` settings at it. Each area of the API adds its routes from its own file here.
package com.solmetro.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** A refusal answered as `{"code": ..., "message_key": ...}`, the body ApiException reads. */
class ApiError(val status: Int, val code: String, val messageKey: String? = null) : Exception(code)

/** Raw bytes answered as they are (images, APK, report files). */
class FileBody(val bytes: ByteArray, val type: String)

class StubRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val body: String,
    val groups: List<String>,
    val headers: Map<String, String>,
) {
    fun json(): JSONObject = if (body.isBlank()) JSONObject() else JSONObject(body)
}

/** One patient account and what each area of the API keeps for it (in [bag]). */
class Patient(val uid: String, val patientId: String, var email: String, var name: String) {
    var password: String? = null
    var language = "en"
    val bag = HashMap<String, Any>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> part(key: String, create: () -> T): T = bag.getOrPut(key, create) as T
}

/** An e-mail the backend would have sent (password reset codes). */
data class Mail(val to: String, val subject: String, val code: String)

object Stub {
    private class Route(val method: String, val pattern: Regex, val auth: Boolean, val handler: (StubRequest, Patient?) -> Any?)

    private val routes = mutableListOf<Route>()
    private var server: HttpServer? = null
    var port = 0
        private set
    val origin get() = "http://127.0.0.1:$port"
    val baseUrl get() = "$origin/sehat-api"
    val dir = File(System.getProperty("sehat.stub_dir", "stubs"))
    val seed: JSONObject by lazy { JSONObject(File(dir, "seed.json").readText()) }

    val patients = LinkedHashMap<String, Patient>()
    val outbox = mutableListOf<Mail>()
    /** The patient whose calls came last: staff steps act on this one. */
    var current: Patient? = null
    var publishedVersion = 75
    var ipTimezone = "Asia/Karachi"
    /** False while the phone is offline: requests are dropped unanswered, as an unreachable server fails them. */
    @Volatile var reachable = true
    val files = HashMap<String, FileBody>()
    /** Steps of the people on the other side (staff, clinic), by name: they act on [current]. */
    val steps = LinkedHashMap<String, (String) -> Any?>()
    /** Each area adds its part of the dashboard's view of today. */
    val dashboardParts = mutableListOf<(Patient, JSONObject) -> Unit>()
    private var ids = 0

    fun nextId(prefix: String) = synchronized(this) { "$prefix${++ids}" }
    fun today(): String = LocalDate.now().toString()

    fun open(method: String, path: String, handler: (StubRequest) -> Any?) {
        routes += Route(method, Regex(path), false) { r, _ -> handler(r) }
    }

    fun route(method: String, path: String, handler: (StubRequest, Patient) -> Any?) {
        routes += Route(method, Regex(path), true) { r, p -> handler(r, p!!) }
    }

    /** Serves [bytes] under /files/ and returns the absolute URL of it. */
    fun publish(name: String, bytes: ByteArray, type: String): String {
        val key = "${nextId("f")}/$name"
        files[key] = FileBody(bytes, type)
        return "$origin/files/$key"
    }

    /** Starts the server once per JVM and points the app's settings at it. */
    @Synchronized
    fun start(): Stub {
        if (server != null) return this
        installCore()
        installAreas()
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.executor = Executors.newCachedThreadPool { Thread(it, "stub-http").apply { isDaemon = true } }
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        server = s
        port = s.address.port
        System.setProperty("sehat.api_base_url", baseUrl)
        System.setProperty("sehat.update_manifest_url", "$origin/downloads/sehat-version.json")
        System.setProperty("sehat.update_apk_url", "$origin/downloads/Sehat-Phase1-debug.apk")
        System.setProperty("sehat.tz_lookup_urls", "$origin/tz/ip")
        return this
    }

    private fun handle(ex: HttpExchange) {
        if (!reachable) return ex.close()
        val (status, bytes, type) = try {
            answer(ex)
        } catch (e: ApiError) {
            val o = JSONObject().put("code", e.code)
            if (e.messageKey != null) o.put("message_key", e.messageKey)
            Triple(e.status, o.toString().toByteArray(), "application/json")
        } catch (e: org.json.JSONException) {
            // A body the app sent that isn't the JSON the route expects.
            Triple(400, JSONObject().put("code", "VALIDATION").put("message_key", e.toString()).toString().toByteArray(), "application/json")
        } catch (e: Exception) {
            Triple(500, JSONObject().put("code", "SERVER_ERROR").put("message_key", e.toString()).toString().toByteArray(), "application/json")
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun answer(ex: HttpExchange): Triple<Int, ByteArray, String> {
        val path = ex.requestURI.rawPath
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        if (ex.requestMethod == "GET" && path.startsWith("/files/")) {
            val f = synchronized(this) { files[path.removePrefix("/files/")] } ?: throw ApiError(404, "NOT_FOUND")
            return Triple(200, f.bytes, f.type)
        }
        if (ex.requestMethod == "GET" && path.startsWith("/img/")) {
            val f = File(dir, "img/" + path.removePrefix("/img/").substringAfterLast('/'))
            if (!f.isFile) throw ApiError(404, "NOT_FOUND")
            return Triple(200, f.readBytes(), "image/png")
        }
        val local = path.removePrefix("/sehat-api")
        for (r in routes) {
            if (r.method != ex.requestMethod) continue
            val m = r.pattern.matchEntire(local) ?: continue
            val req = StubRequest(ex.requestMethod, local, query, body, m.groupValues.drop(1), headers)
            // The answer is written out under the lock too: it may be live state that other
            // requests, staff steps or tests change.
            return synchronized(this) {
                val p = if (r.auth) patientOf(headers["authorization"]) else null
                if (p != null) current = p
                when (val result = r.handler(req, p)) {
                    is FileBody -> Triple(200, result.bytes, result.type)
                    null, Unit -> Triple(200, "{}".toByteArray(), "application/json")
                    else -> Triple(200, result.toString().toByteArray(), "application/json")
                }
            }
        }
        throw ApiError(404, "NOT_FOUND")
    }

    /** "Bearer email:<id>" names the account uid as is; "Bearer dev:<uid>" names <uid>. */
    private fun patientOf(auth: String?): Patient {
        val token = auth?.removePrefix("Bearer ")?.trim().orEmpty()
        val uid = if (token.startsWith("email:")) token else token.removePrefix("dev:")
        return patients[uid] ?: throw ApiError(401, "UNAUTHORIZED", "errors.unauthorized")
    }

    @Synchronized
    fun register(email: String, password: String, name: String, language: String): Patient {
        val id = nextId("")
        val p = Patient("email:$id", id, email, name)
        p.password = password
        if (language == "ur" || language == "en") p.language = language
        patients[p.uid] = p
        current = p
        return p
    }

    fun byEmail(email: String): Patient? = patients.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    private fun session(p: Patient) = JSONObject().put("uid", p.uid).put("patientId", p.patientId)

    private fun installCore() {
        open("POST", "/auth/email/signup") { r ->
            val b = r.json()
            val email = b.optString("email").trim()
            val password = b.optString("password")
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) || password.length < 6) {
                throw ApiError(400, "VALIDATION")
            }
            if (byEmail(email) != null) throw ApiError(409, "EMAIL_TAKEN")
            session(register(email, password, b.optString("name").trim(), b.optString("language")))
        }
        open("POST", "/auth/email/login") { r ->
            val b = r.json()
            val p = byEmail(b.optString("email")) ?: throw ApiError(404, "NOT_FOUND")
            if (p.password == null) throw ApiError(401, "UNAUTHORIZED", "errors.password_not_set")
            if (p.password != b.optString("password")) throw ApiError(401, "UNAUTHORIZED", "errors.invalid_credentials")
            current = p
            session(p)
        }
        open("POST", "/auth/email/forgot/start") { r ->
            val p = byEmail(r.json().optString("email")) ?: throw ApiError(404, "NOT_FOUND")
            val code = (100000 + java.util.Random().nextInt(900000)).toString()
            outbox += Mail(p.email, "Your Sehat reset code", code)
            JSONObject().put("ok", true)
        }
        open("POST", "/auth/email/forgot/confirm") { r ->
            val b = r.json()
            val p = byEmail(b.optString("email")) ?: throw ApiError(404, "NOT_FOUND")
            val last = outbox.lastOrNull { it.to == p.email } ?: throw ApiError(401, "UNAUTHORIZED", "errors.otp_invalid")
            if (last.code != b.optString("code").trim()) throw ApiError(401, "UNAUTHORIZED", "errors.otp_invalid")
            if (b.optString("newPassword").length < 6) throw ApiError(400, "VALIDATION")
            p.password = b.optString("newPassword")
            outbox.remove(last)
            JSONObject().put("ok", true)
        }
        route("GET", "/patient/me") { _, p ->
            JSONObject().put("uid", p.uid).put("patientId", p.patientId).put("name", p.name).put("email", p.email)
                .put("preferences", JSONObject().put("preferredLanguage", p.language))
        }
        route("PATCH", "/patient/preferences/language") { r, p ->
            val lang = r.json().optString("language")
            if (lang != "en" && lang != "ur") throw ApiError(400, "VALIDATION")
            p.language = lang
            JSONObject().put("language", lang)
        }
        route("PATCH", "/patient/profile") { r, p ->
            val name = r.json().optString("name").trim()
            if (name.isEmpty()) throw ApiError(400, "VALIDATION")
            p.name = name
            JSONObject().put("name", name)
        }
        route("GET", "/patient/dashboard") { _, p ->
            val o = JSONObject().put("name", p.name)
            dashboardParts.forEach { it(p, o) }
            o
        }
        // The update manifest (under the API and as a file) and the APK it names.
        val manifest = { _: StubRequest ->
            JSONObject().put("versionCode", publishedVersion).put("versionName", "0.5.$publishedVersion")
                .put("apkUrl", "$origin/downloads/Sehat-Phase1-debug.apk").put("notes", "")
        }
        open("GET", "/app-version/patient", manifest)
        open("GET", "/downloads/sehat-version.json", manifest)
        open("GET", "/downloads/Sehat-Phase1-debug.apk") {
            FileBody(File(dir, "Sehat-stub.apk").readBytes(), "application/vnd.android.package-archive")
        }
        // The IP time-zone look-up.
        open("GET", "/tz/ip") { JSONObject().put("timezone", ipTimezone) }
        steps["publish-update"] = { arg -> publishedVersion = arg.trim().toInt(); "published version $publishedVersion" }
    }

    /** The routes of each area, from the other files of this folder. */
    private fun installAreas() {
        installReadings()
        installCare()
        installMeds()
        installChat()
        installShop()
        installReports()
        installPreferences()
    }

    /** The patient that staff steps act on. */
    fun patient(): Patient = current ?: throw IllegalStateException("no patient has signed in yet")

    fun json(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply { pairs.forEach { put(it.first, it.second ?: JSONObject.NULL) } }
    fun array(items: Iterable<Any>): JSONArray = JSONArray().apply { items.forEach { put(it) } }
}
