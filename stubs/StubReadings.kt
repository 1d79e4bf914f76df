// Stand-in for the real Sehat backend: the readings (check-up) and records part of the stub API.
package com.solmetro.stub

import org.json.JSONObject

/** What the patient recorded: readings as sent, activity entries, the dates of "nothing to record". */
class Readings {
    val readings = mutableListOf<JSONObject>()
    val activity = mutableListOf<JSONObject>()
    val nothingDates = mutableSetOf<String>()
}

fun Patient.readings(): Readings = part("readings") { Readings() }

/** The client may leave the type blank: the server knows a BP reading by its pressures and an SpO2 by its "%" unit. */
private fun typeOf(b: JSONObject): String = when {
    b.optString("type").isNotBlank() -> b.getString("type")
    b.has("systolic") && b.has("diastolic") -> "BP"
    b.optString("unit") == "%" -> "SPO2"
    else -> throw ApiError(400, "VALIDATION", "errors.reading_type")
}

internal fun Stub.installReadings() {
    route("POST", "/patient/readings") { r, p ->
        val b = r.json()
        val type = typeOf(b)
        val ok = if (type == "BP") b.optInt("systolic", 0) > 0 && b.optInt("diastolic", 0) > 0
            else b.optDouble("valueNumeric").let { !it.isNaN() && it >= 0 }
        if (!ok || b.optString("measuredAt").isBlank()) throw ApiError(400, "VALIDATION", "errors.reading_value")
        val stored = JSONObject(b.toString()).put("id", nextId("r")).put("type", type)
        if (b.optString("localDate").isBlank()) stored.put("localDate", today())
        p.readings().readings += stored
        stored
    }
    route("GET", "/patient/readings") { _, p -> array(p.readings().readings) }
    route("POST", "/patient/readings/checkin/nothing-to-record") { r, p ->
        val date = r.json().optString("localDate").ifBlank { today() }
        p.readings().nothingDates += date
        json("localDate" to date, "nothingToRecord" to true)
    }
    route("POST", "/patient/activity") { r, p ->
        val b = r.json()
        val minutes = b.optInt("minutes", -1)
        if (minutes < 0) throw ApiError(400, "VALIDATION", "errors.activity_minutes")
        val entry = json("id" to nextId("act"), "minutes" to minutes, "localDate" to b.optString("localDate").ifBlank { today() })
        p.readings().activity += entry
        entry
    }
    dashboardParts += { p, o ->
        val rd = p.readings()
        o.put("todayReadings", rd.readings.count { it.optString("localDate") == today() })
        o.put("nothingToRecord", today() in rd.nothingDates)
    }
}
