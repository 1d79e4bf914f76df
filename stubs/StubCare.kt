// Stand-in for the real Sehat backend: the care content part of the stub API (assigned carers and
// their codes; guidance, care notes and personalized guidance).
package com.solmetro.stub

import java.time.Instant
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

/** Notes the carers wrote for the patient, newest first. */
fun Patient.careNotes(): MutableList<JSONObject> = part("careNotes") { mutableListOf() }

/** The personalized plan the care team published for the patient, by language ("en", "ur"). */
fun Patient.personalized(): MutableMap<String, JSONObject> = part("personalized") {
    val seeded = Stub.seed.optJSONObject("personalized") ?: JSONObject()
    seeded.keySet().associateWith { seeded.getJSONObject(it) }.toMutableMap()
}

private fun JSONObject.guidanceJson() = JSONObject().put("id", getString("id")).put("title", getString("title"))
    .put("body", getString("body")).put("category", optString("category"))
    .put("thumbnailUrl", if (optString("image").isBlank()) "" else "${Stub.origin}/${getString("image")}")

internal fun Stub.installCare() {
    route("GET", "/patient/guidance") { r, _ ->
        val q = r.query["q"].orEmpty().trim()
        val all = seed.getJSONArray("guidance").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        array(all.filter { q.isEmpty() || it.getString("title").contains(q, true) || it.getString("body").contains(q, true) }
            .map { it.guidanceJson() })
    }
    route("GET", "/patient/care-notes") { _, p -> array(p.careNotes()) }
    route("GET", "/patient/personalized-guidance") { r, p ->
        val lang = r.query["lang"].orEmpty().ifBlank { p.language }
        p.personalized()[lang] ?: JSONObject()
    }
    // The patient's (first) assigned carer writes a note.
    steps["staff-note"] = { text ->
        require(text.isNotBlank()) { "staff-note needs the note's text" }
        val p = patient()
        val carer = p.carers().first().carer
        p.careNotes().add(0, json("id" to nextId("n"), "note" to text, "authorName" to carer.getString("name"),
            "staffId" to carer.getString("id"), "createdAt" to Instant.now().toString()))
        "${carer.getString("name")} wrote a care note for ${p.name}"
    }
    // The care team publishes a personalized plan, written in the patient's language.
    steps["staff-personalize"] = { text ->
        require(text.isNotBlank()) { "staff-personalize needs the plan's text" }
        val p = patient()
        val carer = p.carers().first().carer
        p.personalized()[p.language] = json("body" to text, "authorName" to carer.getString("name"),
            "lang" to p.language, "updatedAt" to Instant.now().toString())
        "personalized plan (${p.language}) published for ${p.name}"
    }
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
