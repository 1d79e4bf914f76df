// Stand-in for the real Sehat backend: the reports part of the stub API.
package com.solmetro.stub

import java.io.ByteArrayOutputStream
import java.time.LocalDate
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.dhatim.fastexcel.Workbook
import org.json.JSONObject

private const val PDF = "application/pdf"
private const val XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

/** The patient's reports, oldest first (JSON rows as listed), and the generated file of each. */
fun Patient.reports(): MutableList<JSONObject> = part("reports") { mutableListOf() }
private fun Patient.reportFiles(): MutableMap<String, FileBody> = part("reportFiles") { HashMap() }

/** The patient's readings kept by the readings area (reading JSON objects as the app posts them). */
private fun Patient.readingsIn(start: LocalDate, end: LocalDate): List<JSONObject> =
    readings().readings
        .filter { LocalDate.parse(readingDay(it)) in start..end }
        .sortedBy { it.optString("measuredAt") }

private fun readingDay(r: JSONObject) = r.optString("localDate").ifBlank { r.optString("measuredAt").take(10) }

/** One reading as [what, value] (blood pressure has systolic/diastolic; the others a number and unit). */
private fun describe(r: JSONObject): List<String> = if (r.has("systolic")) {
    listOf("Blood pressure", "${r.optInt("systolic")}/${r.optInt("diastolic")} mmHg" +
        (if (r.isNull("pulse")) "" else ", pulse ${r.optInt("pulse")}"))
} else {
    val what = r.optString("type").lowercase().replaceFirstChar { it.uppercase() }
    val context = r.optString("glucoseContext").let { if (it.isBlank()) "" else " ($it)" }
    listOf(what, "${r.optDouble("valueNumeric")} ${r.optString("unit")}".trim() + context)
}

private fun buildPdf(p: Patient, row: JSONObject, readings: List<JSONObject>): ByteArray {
    val lines = mutableListOf(row.optString("title"), "Patient: ${p.name}",
        "Period: ${row.optString("periodStart")} to ${row.optString("periodEnd")}", "Readings: ${readings.size}", "")
    readings.forEach { r -> lines += (listOf(readingDay(r)) + describe(r)).joinToString("   ") }
    if (readings.isEmpty()) lines += "No readings in this period."
    PDDocument().use { doc ->
        val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
        lines.chunked(45).forEach { page ->
            val pg = PDPage()
            doc.addPage(pg)
            PDPageContentStream(doc, pg).use { s ->
                s.beginText()
                s.setFont(font, 11f)
                s.setLeading(15f)
                s.newLineAtOffset(50f, 740f)
                page.forEach { s.showText(it); s.newLine() }
                s.endText()
            }
        }
        return ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
    }
}

private fun buildXlsx(row: JSONObject, readings: List<JSONObject>): ByteArray {
    val out = ByteArrayOutputStream()
    val wb = Workbook(out, "Sehat", "1.0")
    val ws = wb.newWorksheet("Readings")
    listOf("Date", "Reading", "Value").forEachIndexed { c, h -> ws.value(0, c, h) }
    readings.forEachIndexed { i, r -> (listOf(readingDay(r)) + describe(r)).forEachIndexed { c, v -> ws.value(i + 1, c, v) } }
    ws.value(readings.size + 2, 0, row.optString("title"))
    wb.finish()
    return out.toByteArray()
}

/** Builds the file(s) from the readings of the period, then marks the report READY. */
private fun generate(p: Patient, row: JSONObject) {
    val id = row.getString("id")
    val format = row.getString("format")
    // A "both" report is served as its workbook; its PDF is kept beside it.
    val files = runCatching {
        val readings = p.readingsIn(LocalDate.parse(row.getString("periodStart")), LocalDate.parse(row.getString("periodEnd")))
        listOfNotNull(if (format != "xlsx") "$id.pdf" to FileBody(buildPdf(p, row, readings), PDF) else null,
            if (format != "pdf") "$id.xlsx" to FileBody(buildXlsx(row, readings), XLSX) else null)
    }
    files.getOrNull()?.let { p.reportFiles().putAll(it) }
    row.put("status", if (files.isSuccess) "READY" else "FAILED")
}

internal fun Stub.installReports() {
    route("POST", "/patient/reports") { r, p ->
        val b = r.json()
        val type = b.optString("reportType")
        val format = b.optString("format")
        val start = runCatching { LocalDate.parse(b.optString("periodStart")) }.getOrNull()
        val end = runCatching { LocalDate.parse(b.optString("periodEnd")) }.getOrNull()
        if (type !in listOf("monthly", "annual") || format !in listOf("pdf", "xlsx", "both") ||
            start == null || end == null || start > end) throw ApiError(400, "VALIDATION")
        val row = json("id" to nextId("rep"), "status" to "PENDING", "reportType" to type, "format" to format,
            "periodStart" to start.toString(), "periodEnd" to end.toString(), "language" to b.optString("language", "en"),
            "title" to "${type.replaceFirstChar { it.uppercase() }} health report $start to $end",
            "createdAt" to java.time.Instant.now().toString())
        p.reports() += row
        row
    }
    // A new report is PENDING in the first list that shows it; by the next list the server has built it.
    route("GET", "/patient/reports") { _, p ->
        val listed = p.part("reportsListed") { HashSet<String>() }
        p.reports().filter { it.getString("status") == "PENDING" && !listed.add(it.getString("id")) }.forEach { generate(p, it) }
        array(p.reports().reversed())
    }
    route("GET", "/patient/reports/([^/]+)/download") { r, p ->
        val row = p.reports().firstOrNull { it.getString("id") == r.groups[0] } ?: throw ApiError(404, "NOT_FOUND")
        if (row.getString("status") != "READY") throw ApiError(409, "REPORT_NOT_READY", "errors.report_not_ready")
        val ext = if (row.getString("format") == "pdf") "pdf" else "xlsx"
        json("url" to "patient/reports/${r.groups[0]}/file.$ext",
            "filename" to "sehat-${row.getString("reportType")}-${row.getString("periodStart")}.$ext")
    }
    route("GET", "/patient/reports/([^/]+)/file\\.(pdf|xlsx)") { r, p ->
        p.reportFiles()["${r.groups[0]}.${r.groups[1]}"] ?: throw ApiError(404, "NOT_FOUND")
    }
}
