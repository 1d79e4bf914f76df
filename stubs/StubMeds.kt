// Stand-in for the real Sehat backend: the medication plans, doses and adherence part of the stub API.
package com.solmetro.stub

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

class MedPlan(val id: String, var name: String, var dose: String, var times: List<String>, val start: LocalDate) {
    var active = true
}

/** One dose of a plan on a day; a snooze moves [at], never [slot]. */
class MedEvent(val id: String, val plan: MedPlan, val date: LocalDate, val slot: String, var at: Instant) {
    var status = "SCHEDULED"
    var snoozes = 0
}

class Meds {
    val plans = mutableListOf<MedPlan>()
    val events = LinkedHashMap<String, MedEvent>()
    /** The zone the slots are local times of: the app reports it; until then the clock's own. */
    var timezone: String = ZoneId.systemDefault().id
    var timezoneMode = "auto"

    /** The doses of [date]: one per active plan and schedule time, made when first asked for. */
    fun eventsOn(date: LocalDate): List<MedEvent> = plans.filter { p ->
        p.active && !date.isBefore(p.start)
    }.flatMap { p ->
        p.times.map { t ->
            events.getOrPut("${p.id}|$date|$t") {
                MedEvent(Stub.nextId("e"), p, date, t, date.atTime(LocalTime.parse(t)).atZone(ZoneId.of(timezone)).toInstant())
            }
        }
    }.sortedBy { it.slot }
}

fun Patient.meds(): Meds = part("meds") { Meds() }

private fun MedEvent.toJson(): JSONObject = JSONObject().put("id", id).put("planId", plan.id)
    .put("plan", JSONObject().put("id", plan.id).put("medicineName", plan.name).put("doseText", plan.dose))
    .put("slotHhmm", slot).put("scheduledAt", at.toString()).put("status", status).put("snoozeCount", snoozes)

private fun MedPlan.toJson(): JSONObject = JSONObject().put("id", id).put("medicineName", name).put("doseText", dose)
    .put("scheduleTimes", JSONArray(times)).put("active", active)

/** "HH:MM" times, two-digit 24 h, at least one; anything else is refused. */
private fun times(b: JSONObject): List<String> {
    val a = b.optJSONArray("scheduleTimes") ?: throw ApiError(400, "VALIDATION")
    val list = (0 until a.length()).map { a.optString(it) }
    if (list.isEmpty() || list.any { !Regex("([01]\\d|2[0-3]):[0-5]\\d").matches(it) }) throw ApiError(400, "VALIDATION")
    return list.distinct()
}

private fun name(b: JSONObject): String = b.optString("medicineName").trim().ifEmpty { throw ApiError(400, "VALIDATION") }

internal fun Stub.installMeds() {
    route("GET", "/patient/medications/plans") { _, p -> array(p.meds().plans.filter { it.active }.map { it.toJson() }) }
    route("POST", "/patient/medications/plans") { r, p ->
        val b = r.json()
        val start = b.optString("startDate").ifBlank { today() }
        val plan = MedPlan(nextId("p"), name(b), b.optString("doseText").trim(), times(b), LocalDate.parse(start))
        p.meds().plans += plan
        plan.toJson()
    }
    route("PATCH", "/patient/medications/plans/([^/]+)") { r, p ->
        val plan = p.meds().plans.firstOrNull { it.id == r.groups[0] && it.active } ?: throw ApiError(404, "NOT_FOUND")
        val b = r.json()
        if (b.has("medicineName")) plan.name = name(b)
        if (b.has("doseText")) plan.dose = b.optString("doseText").trim()
        if (b.has("scheduleTimes")) plan.times = times(b)
        if (b.has("active")) plan.active = b.getBoolean("active")
        plan.toJson()
    }
    route("GET", "/patient/medications/events") { r, p ->
        val date = LocalDate.parse(r.query["date"] ?: today())
        array(p.meds().eventsOn(date).map { it.toJson() })
    }
    route("POST", "/patient/medications/events/([^/]+)/(take|skip|snooze)") { r, p ->
        val e = p.meds().events.values.firstOrNull { it.id == r.groups[0] } ?: throw ApiError(404, "NOT_FOUND")
        when (r.groups[1]) {
            "take" -> e.status = "TAKEN"
            "skip" -> e.status = "SKIPPED"
            else -> {
                if (e.status != "SCHEDULED" && e.status != "SNOOZED") throw ApiError(409, "NOT_PENDING", "This dose is no longer due.")
                if (e.snoozes >= 3) throw ApiError(409, "SNOOZE_LIMIT", "A dose can be snoozed at most 3 times.")
                e.status = "SNOOZED"
                e.at = e.at.plusSeconds(30 * 60)
                e.snoozes++
            }
        }
        e.toJson()
    }
    route("GET", "/patient/medications/adherence") { _, p ->
        val today = LocalDate.parse(today())
        val window = (0L until 30L).flatMap { p.meds().eventsOn(today.minusDays(it)) }
        json("taken" to window.count { it.status == "TAKEN" }, "scheduled" to window.size)
    }
    route("PATCH", "/patient/preferences/timezone") { r, p ->
        val b = r.json()
        val tz = b.optString("timezone")
        try {
            ZoneId.of(tz)
        } catch (_: Exception) {
            throw ApiError(400, "VALIDATION")
        }
        p.meds().timezone = tz
        p.meds().timezoneMode = b.optString("mode", "auto")
        json("timezone" to tz, "mode" to p.meds().timezoneMode)
    }
    dashboardParts += { p, o ->
        o.put("dosesDue", p.meds().eventsOn(LocalDate.parse(today())).count { it.status == "SCHEDULED" || it.status == "SNOOZED" })
    }
}
