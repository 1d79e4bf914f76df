// Stand-in for the real Sehat backend: the care chat, meetings and care alerts part of the stub API.
package com.solmetro.stub

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** A care thread between the patient and one assigned carer; a closed thread is no longer listed. */
class ChatThread(val id: String, val carer: JSONObject) {
    var closed = false
    val messages = mutableListOf<JSONObject>()
    val proposals = mutableListOf<JSONObject>()
    /** Scheduled meetings, the active one first. */
    val meetings = mutableListOf<JSONObject>()
    val cancelled = mutableListOf<JSONObject>()
    /** Every meeting this thread has had: the app keeps opening the thread by the id it came in with. */
    val meetingIds = mutableSetOf<String>()
    val staffId get() = carer.getString("id")
}

class ChatState {
    val threads = mutableListOf<ChatThread>()
    /** Care alerts (GET /patient/chat/notifications), oldest first. */
    val alerts = mutableListOf<JSONObject>()
}

fun Patient.chat(): ChatState = part("chat") { ChatState() }

/** Each assigned carer starts with a care thread; a closed one is replaced only when someone writes again. */
fun Patient.openThreads(): List<ChatThread> {
    val chat = chat()
    for (a in carers()) {
        if (chat.threads.none { it.staffId == a.carer.getString("id") }) chat.threads += ChatThread(Stub.nextId("t"), a.carer)
    }
    return chat.threads.filter { !it.closed }
}

/** The open thread with [carer], reopened as a new thread if the last one was closed. */
private fun Patient.threadWith(carer: JSONObject): ChatThread =
    openThreads().firstOrNull { it.staffId == carer.getString("id") }
        ?: ChatThread(Stub.nextId("t"), carer).also { chat().threads += it }

/** The thread staff steps act on: the patient's first open thread, or a new one with the first carer. */
fun Patient.staffThread(): ChatThread = openThreads().firstOrNull() ?: threadWith(carers().first().carer)

private fun Patient.thread(id: String): ChatThread =
    openThreads().firstOrNull { it.id == id } ?: throw ApiError(404, "THREAD_NOT_FOUND", "This chat is closed or does not exist.")

private fun ChatThread.say(sender: String, kind: String, body: String, meta: JSONObject? = null, mediaUrl: String? = null): JSONObject {
    val m = JSONObject().put("id", Stub.nextId("m")).put("kind", kind).put("senderType", sender).put("body", body)
        .put("createdAt", Instant.now().toString())
    if (meta != null) m.put("meta", meta)
    if (mediaUrl != null) m.put("mediaUrl", mediaUrl)
    messages += m
    return m
}

/** A care alert for the patient, as the staff side raises it. */
private fun Patient.alert(t: ChatThread, kind: String, body: String) {
    chat().alerts += JSONObject().put("id", Stub.nextId("n")).put("kind", kind).put("title", t.carer.getString("name"))
        .put("body", body).put("threadId", t.id).put("createdAt", Instant.now().toString()).put("readAt", JSONObject.NULL)
}

private val SLOT = Regex("([01]\\d|2[0-3]):(00|15|30|45)")

private fun parseDay(day: String): LocalDate {
    val d = when (day) {
        "today" -> LocalDate.now()
        "tomorrow" -> LocalDate.now().plusDays(1)
        else -> try {
            LocalDate.parse(day)
        } catch (_: Exception) {
            throw ApiError(400, "INVALID_DAY", "Enter the day as YYYY-MM-DD.")
        }
    }
    if (d.isBefore(LocalDate.now())) throw ApiError(400, "INVALID_DAY", "Pick today or a later day.")
    return d
}

private fun checkSlots(slots: List<String>) {
    if (slots.size != 3 || slots.toSet().size != 3 || slots.any { !SLOT.matches(it) }) {
        throw ApiError(400, "INVALID_SLOTS", "Pick exactly 3 different times on the 15-minute grid.")
    }
}

private fun ChatThread.propose(by: String, day: LocalDate, slots: List<String>, parentId: String?): JSONObject {
    val p = JSONObject().put("id", Stub.nextId("pr")).put("proposedBy", by).put("status", "OPEN")
        .put("day", day.toString()).put("slots", JSONArray(slots))
    if (parentId != null) p.put("parentId", parentId)
    proposals += p
    val who = if (by == "STAFF") carer.getString("name") else "You"
    say(by, "MEETING", "$who proposed $day: ${slots.joinToString(", ")}",
        JSONObject().put("proposalId", p.getString("id")).put("slots", JSONArray(slots)))
    return p
}

private fun JSONObject.pending() = optString("status") == "OPEN" || optString("status") == "COUNTERED"

/** Meetings are held in the patient's local time, the phone's zone (the stub runs beside it). */
private fun ChatThread.schedule(by: String, proposal: JSONObject, slot: String): JSONObject {
    val day = proposal.getString("day")
    val zone = ZoneId.systemDefault()
    val start = LocalDate.parse(day).atTime(LocalTime.parse(slot)).atZone(zone).toInstant()
    proposal.put("status", "ACCEPTED")
    val id = Stub.nextId("mt")
    // The app reads the meeting id under the blank key.
    val m = JSONObject().put("id", id).put("", id).put("status", "approved").put("localDate", day).put("slotHhmm", slot)
        .put("startsAt", start.toString()).put("proposedStartAt", start.toEpochMilli()).put("timezone", zone.id)
        .put("durationMinutes", 30).put("stub", false).put("needsTimeSlot", false)
    meetings.add(0, m)
    meetingIds += id
    say(by, "MEETING", "Meeting confirmed: $day at $slot")
    return m
}

private fun ChatThread.cancelMeeting(by: String, meetingId: String, reason: String): JSONObject {
    val m = meetings.firstOrNull { it.getString("id") == meetingId } ?: throw ApiError(404, "MEETING_NOT_FOUND", "This meeting is no longer scheduled.")
    meetings.remove(m)
    val c = JSONObject().put("id", m.getString("id")).put("localDate", m.getString("localDate"))
        .put("slotHhmm", m.getString("slotHhmm")).put("reason", reason).put("cancelledBy", by)
    cancelled += c
    say(by, "MEETING", "Meeting on ${c.getString("localDate")} at ${c.getString("slotHhmm")} cancelled")
    return c
}

private fun meetingJson(m: JSONObject): JSONObject {
    val start = m.getLong("proposedStartAt")
    val now = System.currentTimeMillis()
    return JSONObject(m.toString()).put("canEnterVirtual", now >= start - 10 * 60_000L && now < start + 30 * 60_000L)
}

private fun bundle(t: ChatThread): JSONObject {
    val thread = JSONObject().put("id", t.id).put("staffId", t.staffId).put("careName", t.carer.getString("name"))
        .put("meetings", JSONArray(t.meetings.map(::meetingJson))).put("proposals", JSONArray(t.proposals))
    return JSONObject().put("thread", thread).put("messages", JSONArray(t.messages)).put("cancelledMeetings", JSONArray(t.cancelled))
}

/** The title of one of the patient's reports (the reports area's state). */
private fun Patient.reportTitle(id: String): String =
    reports().firstOrNull { it.optString("id") == id }?.optString("title")
        ?: throw ApiError(404, "REPORT_NOT_FOUND", "This report does not exist.")

internal fun Stub.installChat() {
    route("GET", "/patient/chat/threads") { _, p ->
        array(p.openThreads().map { t ->
            val license = t.carer.optJSONObject("credentials")?.optString("license").orEmpty()
            val row = JSONObject().put("threadId", t.id).put("staffId", t.staffId).put("careName", t.carer.getString("name"))
                .put("staffName", t.carer.getString("name")).put("verified", license.isNotBlank())
            t.meetings.firstOrNull()?.let { row.put("upcomingMeeting", meetingJson(it)) }
            row
        })
    }
    // The id may name a carer, a thread or a meeting.
    route("POST", "/patient/chat/open") { r, p ->
        val id = r.json().optString("staffId")
        val thread = p.openThreads().firstOrNull { t -> t.id == id || id in t.meetingIds }
            ?: p.carers().firstOrNull { it.carer.getString("id") == id }?.let { p.threadWith(it.carer) }
            ?: throw ApiError(404, "THREAD_NOT_FOUND", "This chat is closed or does not exist.")
        bundle(thread)
    }
    route("GET", "/patient/chat/threads/([^/]+)") { r, p -> bundle(p.thread(r.groups[0])) }
    route("POST", "/patient/chat/threads/([^/]+)/messages") { r, p ->
        val body = r.json().optString("body").trim()
        if (body.isEmpty()) throw ApiError(400, "EMPTY_MESSAGE", "Write a message first.")
        p.thread(r.groups[0]).say("PATIENT", "TEXT", body)
    }
    route("POST", "/patient/chat/threads/([^/]+)/audio") { r, p ->
        val t = p.thread(r.groups[0])
        val b = r.json()
        val mime = b.optString("mimeType")
        val bytes = try {
            Base64.getDecoder().decode(b.optString("audioBase64"))
        } catch (_: IllegalArgumentException) {
            ByteArray(0)
        }
        if (!mime.startsWith("audio/") || bytes.isEmpty()) throw ApiError(400, "INVALID_AUDIO", "This voice message could not be read.")
        val id = nextId("v")
        t.say("PATIENT", "AUDIO", "Voice message", mediaUrl = publish("$id.m4a", bytes, mime))
    }
    route("POST", "/patient/chat/threads/([^/]+)/reports") { r, p ->
        val t = p.thread(r.groups[0])
        t.say("PATIENT", "REPORT", p.reportTitle(r.json().optString("reportId")))
    }
    route("POST", "/patient/chat/threads/([^/]+)/proposals") { r, p ->
        val t = p.thread(r.groups[0])
        val b = r.json()
        val slots = b.optJSONArray("slots")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()
        val day = parseDay(b.optString("day"))
        checkSlots(slots)
        val parentId = b.optString("parentId").ifBlank { null }
        if (parentId != null) {
            val parent = t.proposals.firstOrNull { it.getString("id") == parentId && it.getString("proposedBy") == "STAFF" && it.pending() }
                ?: throw ApiError(409, "PROPOSAL_CLOSED", "Those times are no longer open.")
            parent.put("status", "REFUSED")
        }
        t.propose("PATIENT", day, slots, parentId)
    }
    route("POST", "/patient/chat/threads/([^/]+)/proposals/([^/]+)/accept") { r, p ->
        val t = p.thread(r.groups[0])
        val prop = t.proposals.firstOrNull { it.getString("id") == r.groups[1] && it.getString("proposedBy") == "STAFF" && it.pending() }
            ?: throw ApiError(409, "PROPOSAL_CLOSED", "Those times are no longer open.")
        val slot = r.json().optString("slot")
        val slots = prop.getJSONArray("slots")
        if ((0 until slots.length()).none { slots.getString(it) == slot }) throw ApiError(400, "INVALID_SLOTS", "Pick one of the proposed times.")
        t.schedule("PATIENT", prop, slot)
    }
    route("POST", "/patient/chat/threads/([^/]+)/meetings/([^/]+)/cancel") { r, p ->
        val reason = r.json().optString("reason")
        if (reason != "CANCEL" && reason != "RESCHEDULE") throw ApiError(400, "INVALID_REASON", "Unknown cancel reason.")
        p.thread(r.groups[0]).cancelMeeting("PATIENT", r.groups[1], reason)
    }
    route("POST", "/patient/chat/threads/([^/]+)/meetings/([^/]+)/dismiss") { r, p ->
        val t = p.thread(r.groups[0])
        if (!t.cancelled.removeIf { it.getString("id") == r.groups[1] }) throw ApiError(404, "MEETING_NOT_FOUND", "This notice is already gone.")
        JSONObject().put("ok", true)
    }
    route("POST", "/patient/chat/threads/([^/]+)/close") { r, p ->
        p.thread(r.groups[0]).closed = true
        JSONObject().put("ok", true)
    }
    route("GET", "/patient/chat/notifications") { _, p -> array(p.chat().alerts) }
    route("POST", "/patient/chat/notifications/read-all") { _, p ->
        val now = Instant.now().toString()
        p.chat().alerts.filter { it.isNull("readAt") }.forEach { it.put("readAt", now) }
        JSONObject().put("ok", true)
    }

    steps["staff-say"] = { text ->
        val p = patient()
        val t = p.staffThread()
        t.say("STAFF", "TEXT", text)
        p.alert(t, "CHAT", text)
        "${t.carer.getString("name")} wrote in thread ${t.id}"
    }
    steps["staff-propose"] = { arg ->
        val p = patient()
        val t = p.staffThread()
        val day = parseDay(arg.substringBefore(' ').trim())
        val slots = arg.substringAfter(' ').split(',').map { it.trim() }
        checkSlots(slots)
        // A proposal of the patient's still open is answered by this one.
        val open = t.proposals.lastOrNull { it.getString("proposedBy") == "PATIENT" && it.getString("status") == "OPEN" }
        open?.put("status", "COUNTERED")
        t.propose("STAFF", day, slots, open?.getString("id"))
        p.alert(t, "MEETING_PROPOSED", "New meeting times proposed for $day")
        "${t.carer.getString("name")} proposed $day: ${slots.joinToString(", ")}"
    }
    steps["staff-approve"] = { arg ->
        val p = patient()
        val t = p.staffThread()
        val prop = t.proposals.lastOrNull { it.getString("proposedBy") == "PATIENT" && it.getString("status") == "OPEN" }
            ?: throw IllegalStateException("no open proposal of the patient")
        val slot = arg.ifBlank { prop.getJSONArray("slots").getString(0) }
        val m = t.schedule("STAFF", prop, slot)
        p.alert(t, "MEETING_APPROVED", "Meeting confirmed: ${m.getString("localDate")} at $slot")
        "approved ${m.getString("id")} on ${m.getString("localDate")} at $slot"
    }
    steps["staff-cancel"] = { _ ->
        val p = patient()
        val t = p.staffThread()
        val m = t.meetings.firstOrNull() ?: throw IllegalStateException("no meeting scheduled")
        val c = t.cancelMeeting("STAFF", m.getString("id"), "CANCEL")
        p.alert(t, "MEETING_CANCELLED", "Meeting on ${c.getString("localDate")} at ${c.getString("slotHhmm")} cancelled")
        "cancelled ${c.getString("id")}"
    }
}
