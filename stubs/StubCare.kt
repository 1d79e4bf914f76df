// Stand-in for the real Sehat backend: the care content part of the stub API (assigned carers and
// their codes; guidance, care notes and personalized guidance).
package com.solmetro.stub

import org.json.JSONObject

/** A carer assigned to the patient, with the patient's medicine consent for them. */
class Assignment(val id: String, val carer: JSONObject) {
    var medsAllowed = false
}

/** The patient's carers: the clinic assigns the first carer of the seed at sign-up; a carer's
 *  code, entered by the patient, links that carer too. */
fun Patient.carers(): MutableList<Assignment> = part("carers") {
    mutableListOf(Assignment(Stub.nextId("a"), Stub.seed.getJSONArray("carers").getJSONObject(0)))
}

private fun Assignment.toJson(): JSONObject {
    val cert = carer.optString("certificate")
    return JSONObject().put("assignmentId", id).put("staffId", carer.getString("id"))
        .put("name", carer.getString("name")).put("role", carer.optString("role"))
        .put("medConsent", JSONObject().put("allowed", medsAllowed))
        .put("credentials", carer.optJSONObject("credentials") ?: JSONObject())
        .put("certificateUrl", if (cert.isBlank()) "" else "${Stub.origin}/$cert")
}

internal fun Stub.installCare() {
    route("GET", "/patient/carers") { _, p -> array(p.carers().map { it.toJson() }) }
    route("POST", "/patient/carers/link") { r, p ->
        val code = r.json().optString("code").trim()
        val seedCarers = seed.getJSONArray("carers")
        val carer = (0 until seedCarers.length()).map { seedCarers.getJSONObject(it) }
            .firstOrNull { it.getString("code").equals(code, ignoreCase = true) }
            ?: throw ApiError(404, "INVALID_CODE", "Unknown doctor code.")
        val existing = p.carers().firstOrNull { it.carer.getString("id") == carer.getString("id") }
        (existing ?: Assignment(nextId("a"), carer).also { p.carers() += it }).toJson()
    }
    route("PATCH", "/patient/carers/([^/]+)/med-consent") { r, p ->
        val a = p.carers().firstOrNull { it.id == r.groups[0] } ?: throw ApiError(404, "NOT_FOUND")
        a.medsAllowed = r.json().getBoolean("allowed")
        a.toJson()
    }
}
