package com.solmetro.patient.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.components.SehatCard
import com.solmetro.patient.ui.theme.SehatColors
import kotlinx.coroutines.launch
import org.json.JSONArray

@Composable
private fun MeetingTimeSlotPicker(
    slots: JSONArray,
    selectedId: String?,
    onSelect: (String) -> Unit,
) {
    // Index into periodLabels, and also the period code read by meetingTimeSlotPickerInPeriod, so
    // the label order must match its when branches (0 morning through 3 night).
    var period by remember { mutableStateOf(0) }
    val periodLabels = listOf("Morning", "Afternoon", "Evening", "Night")
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        periodLabels.forEachIndexed { idx, label ->
            FilterChip(
                selected = period == idx,
                onClick = { period = idx },
                label = { Text(label, fontSize = 11.sp) },
            )
        }
    }
    Spacer(Modifier.height(8.dp))
    // Rebuilt on every recomposition. A slot whose time has no numeric hour fails every period
    // test, so no tab ever shows it.
    val inPeriod = (0 until slots.length()).map { slots.getJSONObject(it) }.filter {
        meetingTimeSlotPickerInPeriod(it.optString("time", ""), period)
    }
    if (inPeriod.isEmpty()) {
        Text(
            "No times in this window.",
            color = SehatColors.muteDim,
            fontSize = 11.sp,
        )
    } else {
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            inPeriod.forEach { s ->
                val id = s.optString("id")
                FilterChip(
                    selected = selectedId == id,
                    onClick = { onSelect(id) },
                    label = { Text(s.optString("time", ""), fontSize = 11.sp) },
                )
            }
        }
    }
}

/** Period windows: morning 05–12, afternoon 12–17, evening 17–21, night 21–05. */
internal fun meetingTimeSlotPickerInPeriod(hhmm: String, period: Int): Boolean {
    // Only the first two characters are read as the hour, so "9:30" gives "9:" and is rejected.
    // Minutes never affect the window.
    val h = hhmm.take(2).toIntOrNull() ?: return false
    return when (period) {
        // The ranges cover 0..23 with no gaps or overlap, for example 12:00 falls in afternoon and
        // 04:59 falls in night.
        0 -> h in 5..11
        1 -> h in 12..16
        2 -> h in 17..20
        else -> h >= 21 || h < 5
    }
}

@Composable
fun ScheduleChatListScreen(
    api: SehatApi,
    uid: String,
    onOpen: (threadId: String, isChat: Boolean) -> Unit,
    onBack: () -> Unit,
    mode: CareThreadMode = CareThreadMode.SCHEDULE,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The raw state holders are kept so the reload helper can write the list and error directly. A
    // null list means not loaded yet, as distinct from an empty one.
    val listState = remember { mutableStateOf<JSONArray?>(null) }
    val list by listState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var busyThread by remember { mutableStateOf<String?>(null) }
    val isChatMode = mode == CareThreadMode.CHAT

    fun reload() {
        reloadList(scope, api, uid, ctx, listState, errorState)
    }

    // Keyed on uid, so a different user triggers a fresh load. Recomposition alone never reloads.
    LaunchedEffect(uid) { reload() }

    ScreenScaffold(
        title = if (isChatMode) "Chat with carer" else "Schedule meeting",
        onBack = onBack,
    ) {
        Text(
            if (isChatMode)
                "Message your CARE — text, audio, and reports. Meetings are separate."
            else
                "Propose or manage meeting times with your CARE. Messaging is separate.",
            color = SehatColors.mute,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(10.dp))
        error?.let { Text(it, color = SehatColors.red) }
        val rows = list
        // Null shows the spinner. An empty array means the load finished with no carers.
        if (rows == null) {
            CircularProgressIndicator(color = SehatColors.green)
        } else if (rows.length() == 0) {
            Text(
                "No assigned carer yet.",
                color = SehatColors.mute,
            )
        } else {
            repeat(rows.length()) { i ->
                val o = rows.getJSONObject(i)
                val meet = o.optJSONObject("upcomingMeeting")
                val threadId = o.optString("threadId")
                SehatCard(
                    modifier = Modifier.padding(vertical = 5.dp),
                ) {
                    // A blank or missing name falls back to "CARE".
                    val name = o.optString("careName").ifBlank { "CARE" }
                    val verified = o.optBoolean("verified", false)
                    // A meeting counts as joinable only if it is not a stub, its status is
                    // "approved" in any case, and its start, timezone and duration parse into a
                    // join time. Duration defaults to 30 minutes when absent.
                    val approvedVirtual = meet?.takeIf { !it.optBoolean("stub", false) }
                        ?.takeIf { it.optString("status").equals("approved", ignoreCase = true) }
                        ?.takeIf {
                            !scheduleChatParseVirtualJoin(
                                it.optLong("proposedStartAt", 0L),
                                it.optString("timezone", ""),
                                it.optInt("durationMinutes", 30),
                            ).isLeft
                        }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                // An approved meeting opens by its own id with isChat = true,
                                // whatever the screen mode. Otherwise the thread opens in the
                                // current mode.
                                if (approvedVirtual != null) {
                                    onOpen(approvedVirtual.optString("id"), true)
                                } else {
                                    onOpen(threadId, isChatMode)
                                }
                            },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            if (isChatMode) PhosphorIcons.ChatDots else PhosphorIcons.CalendarBlank,
                            null,
                            tint = SehatColors.green,
                            modifier = Modifier.size(24.dp),
                        )
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(name, fontWeight = FontWeight.ExtraBold, color = SehatColors.ink)
                            if (isChatMode) {
                                Text(
                                    if (verified) "Verified · tap to open chat"
                                    else "Unverified — chat disabled",
                                    color = SehatColors.mute,
                                    fontSize = 12.sp,
                                )
                            } else if (approvedVirtual != null) {
                                val canJoin = approvedVirtual.optBoolean("canEnterVirtual", false)
                                Text(
                                    when {
                                        approvedVirtual.optBoolean("needsTimeSlot", false) ->
                                            "Approved schedule meeting — awaiting live time"
                                        canJoin -> "Approved — tap to join meeting"
                                        else -> "Approved — tap to join meeting"
                                    },
                                    color = SehatColors.ok,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                val line = scheduleChatMeetingLine(approvedVirtual)
                                if (line.isNotBlank()) {
                                    Text(
                                        line,
                                        color = SehatColors.mute,
                                        fontSize = 11.sp,
                                    )
                                }
                            } else {
                                // A meeting that failed the approved-virtual checks still gets its
                                // summary line here.
                                val line = if (meet == null) "No meeting scheduled"
                                else scheduleChatMeetingLine(meet)
                                Text(
                                    line,
                                    color = SehatColors.mute,
                                    fontSize = 12.sp,
                                )
                            }
                        }
                        // Cancel is offered only while no meeting exists yet.
                        if (!isChatMode && meet == null && threadId.isNotBlank()) {
                            TextButton(
                                onClick = {
                                    scope.launch {
                                        // Disables only this thread's Cancel button while the
                                        // close request runs, so other rows stay tappable.
                                        busyThread = threadId
                                        val r = api.closeCareThread(uid, threadId)
                                        if (r.isLeft) {
                                            error =
                                                tErr(r.left.message) ?: "Could not cancel."
                                        } else {
                                            schedToast(ctx, "Schedule request cancelled.")
                                            // Re-fetching is how the cancelled thread leaves the
                                            // list. Nothing is removed locally.
                                            reload()
                                        }
                                        // Cleared after both success and failure, so the button is
                                        // re-enabled even when the error text is shown.
                                        busyThread = null
                                    }
                                },
                                enabled = busyThread != threadId,
                            ) {
                                Text("Cancel", color = SehatColors.red, fontSize = 12.sp)
                            }
                        }
                        Icon(
                            PhosphorIcons.ArrowRight,
                            null,
                            tint = SehatColors.mute,
                        )
                    }
                }
            }
        }
    }
}
