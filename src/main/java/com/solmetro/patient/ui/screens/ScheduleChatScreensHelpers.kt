package com.solmetro.patient.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.Sms
import io.vavr.control.Either
import io.vavr.control.Try
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

/** The icons the schedule/chat list draws, as their Material look-alikes. */
internal object PhosphorIcons {
    val ChatDots = Icons.Outlined.Sms
    val CalendarBlank = Icons.Outlined.CalendarToday
    val ArrowRight = Icons.AutoMirrored.Outlined.ArrowForward
}

/** Error text to show, or null when there is none. */
internal fun errorTextOrNull(message: String?): String? = message?.takeIf { it.isNotBlank() }

internal fun schedToast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

/** The meeting's start and end in its own timezone; Left when the start, zone or duration is unusable. */
internal fun scheduleChatParseVirtualJoin(
    startMs: Long,
    tz: String,
    durationMin: Int,
): Either<Throwable, Pair<ZonedDateTime, ZonedDateTime>> = Try.of {
    require(startMs > 0L && durationMin > 0) { "No meeting time" }
    val start = Instant.ofEpochMilli(startMs).atZone(ZoneId.of(tz))
    start to start.plusMinutes(durationMin.toLong())
}.toEither()

private val meetingDayTime = DateTimeFormatter.ofPattern("EEE d MMM, h:mm a", Locale.US)
private val meetingTime = DateTimeFormatter.ofPattern("h:mm a", Locale.US)

/** Summary of an upcoming meeting, e.g. "Approved · Tue 14 Jan, 3:00 PM–3:30 PM". */
internal fun scheduleChatMeetingLine(meeting: JSONObject): String {
    val time = scheduleChatParseVirtualJoin(
        meeting.optLong("proposedStartAt", 0L),
        meeting.optString("timezone", ""),
        meeting.optInt("durationMinutes", 30),
    ).map { (start, end) -> "${start.format(meetingDayTime)}–${end.format(meetingTime)}" }.getOrElse("")
    val status = meeting.optString("status").lowercase(Locale.US).replaceFirstChar { it.uppercase() }
    return listOf(status, time).filter { it.isNotBlank() }.joinToString(" · ")
}
