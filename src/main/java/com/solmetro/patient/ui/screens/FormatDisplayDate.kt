package com.solmetro.patient.ui.screens

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import org.json.JSONObject

/** "2024-05-01T09:30:00Z" or "2024-05-01" as a plain local date ("May 1, 2024"); other text is shown as given. */
internal fun formatDisplayDate(iso: String): String {
    val date = runCatching { Instant.parse(iso).atZone(ZoneId.systemDefault()).toLocalDate() }.getOrNull()
        ?: runCatching { LocalDate.parse(iso.take(10)) }.getOrNull()
        ?: return iso
    return date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
}

/** The string at [key], or "" when the key is absent or JSON null (optString would give "null"). */
internal fun optTextOrEmpty(o: JSONObject, key: String): String = if (o.isNull(key)) "" else o.optString(key)
