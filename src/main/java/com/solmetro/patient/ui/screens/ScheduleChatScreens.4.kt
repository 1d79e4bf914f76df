package com.solmetro.patient.ui.screens

import android.media.MediaRecorder
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.push.SehatPermissions
import com.solmetro.patient.ui.components.SehatCard
import com.solmetro.patient.ui.theme.SehatColors
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/*
 * ScheduleChatThreadScreen shows a care thread either as a chat or as a meeting
 * scheduler, keeps its state, polls for updates and lays out the meeting,
 * proposal, message and reply sections.
 */

@Composable
fun ScheduleChatThreadScreen(
    api: SehatApi,
    uid: String,
    staffId: String,
    onBack: () -> Unit,
    openPropose: Boolean = false,
    mode: CareThreadMode = CareThreadMode.SCHEDULE,
) {
    val isChat = mode == CareThreadMode.CHAT
    val isSchedule = mode == CareThreadMode.SCHEDULE
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val bundle = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val text = remember { mutableStateOf("") }
    // One busy flag is shared by every network action, so while any request runs all the action
    // buttons are disabled together.
    val busy = remember { mutableStateOf(false) }
    // The picker can start open only in schedule mode; in chat mode it is never drawn, so the flag
    // has no effect there.
    val showPropose = remember { mutableStateOf(openPropose && mode == CareThreadMode.SCHEDULE) }
    // The default day is tomorrow by the device's local date, in ISO form (YYYY-MM-DD).
    val day = remember { mutableStateOf(LocalDate.now().plusDays(1).toString()) }
    val selected = remember { mutableStateListOf<String>() }
    val counterParentId = remember { mutableStateOf<String?>(null) }
    val reports = remember { mutableStateOf<JSONArray?>(null) }
    val recording = remember { mutableStateOf(false) }
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val audioFile = remember { mutableStateOf<File?>(null) }
    val recordStartedAt = remember { mutableLongStateOf(0L) }
    val playingUrl = remember { mutableStateOf<String?>(null) }
    val recordElapsedMs = rememberRecordElapsed(recording.value)
    // Built once per screen; each entry pairs a slot value (first) with its label (second).
    val slotsCatalog = remember { fifteenMinSlots() }
    // A grant does nothing on its own; the user presses the mic again to start recording. Only a
    // denial is reported.
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) error.value = "Microphone permission needed to record audio"
    }

    LaunchedEffect(staffId) {
        // The first load goes through reload with staffId because no thread id is known yet; later
        // fetches use the thread id held in the bundle.
        reload(scope, api, uid, staffId, bundle, context, error)
        try {
            // Reports are fetched once per staffId and are not refreshed by polling or Refresh; a
            // failure leaves reports null, which hides the report section.
            reports.value = api.listReports(uid)
        } catch (e: Exception) {
            // Reports are optional; the chat still works without them.
        }
        // Poll the thread for new messages and meeting changes.
        while (true) {
            // The delay sits outside the try, so cancelling the effect (leaving the screen or a
            // new staffId) ends this loop instead of being swallowed by the catch below. The first
            // poll runs 12 s after the initial load, then every 12 s.
            delay(12_000)
            try {
                // Polling needs the thread id, which comes from the first load; until that load
                // has filled the bundle, each pass skips the fetch and waits again.
                val tid = bundle.value?.optJSONObject("thread")?.optString("id")
                if (!tid.isNullOrBlank()) {
                    val next = api.chatBundle(uid, tid)
                    bundle.value = next
                    // Alarms are re-armed from every fresh bundle so that meetings accepted, moved
                    // or cancelled elsewhere are reflected without the user acting.
                    armMeetingAlarms(context, next)
                }
            } catch (e: Exception) {
                // Keep polling on transient failures.
            }
        }
    }

    ScreenScaffold(if (isChat) "Chat with carer" else "Schedule meeting", onBack) {
        error.value?.let { Text(it, color = SehatColors.red) }
        val b = bundle.value
        // The bundle is null until the first load succeeds, so a failed load leaves the spinner
        // showing under the error text.
        if (b == null) {
            CircularProgressIndicator(color = SehatColors.green)
        } else {
            // The bundle is expected to always carry a thread; getJSONObject throws if it is
            // absent.
            val thread = b.getJSONObject("thread")
            val meetings = thread.optJSONArray("meetings") ?: JSONArray()
            // Only the first entry of meetings is treated as the active one, so the order sent in
            // the bundle decides which meeting Cancel acts on.
            val activeMeeting = if (meetings.length() > 0) meetings.getJSONObject(0) else null

            if (isChat) {
                Text(
                    "Text, audio, and reports with your CARE. Use Schedule meeting for times.",
                    color = SehatColors.mute,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(8.dp))
            }

            if (isSchedule) {
                Column(
                    Modifier.fillMaxWidth()
                        .background(
                            if (activeMeeting != null) SehatColors.green.copy(alpha = 0.12f) else SehatColors.card,
                            RoundedCornerShape(14.dp),
                        )
                        .border(1.dp, if (activeMeeting != null) SehatColors.green else SehatColors.line, RoundedCornerShape(14.dp))
                        .padding(12.dp),
                ) {
                    Text("Meeting actions", fontWeight = FontWeight.Bold, color = SehatColors.ink)
                    if (activeMeeting != null) {
                        // take(10) keeps the date part when localDate carries a time as well: an
                        // ISO value like YYYY-MM-DDTHH:MM becomes YYYY-MM-DD.
                        Text(
                            "Scheduled ${activeMeeting.optString("localDate").take(10)} · ${activeMeeting.optString("slotHhmm")}",
                            color = SehatColors.green,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    } else {
                        Text(
                            "No meeting scheduled — use Reschedule to pick 3 new times",
                            color = SehatColors.mute,
                            fontSize = 12.sp,
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Cancel needs both a thread id and a non-blank meeting id; a blank id is
                        // reported instead of sending an empty request.
                        Button(
                            onClick = {
                                val tid = threadId(bundle) ?: return@Button
                                val mid = activeMeeting?.optString("id") ?: ""
                                if (mid.isBlank()) {
                                    error.value = "No scheduled meeting to cancel"
                                    return@Button
                                }
                                scope.launch {
                                    busy.value = true
                                    error.value = null
                                    try {
                                        api.chatCancelMeeting(uid, tid, mid, "CANCEL")
                                        reload(scope, api, uid, staffId, bundle, context, error)
                                    } catch (e: Exception) {
                                        error.value = e.message
                                    } finally {
                                        busy.value = false
                                    }
                                }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = !busy.value && activeMeeting != null,
                            colors = ButtonDefaults.buttonColors(containerColor = SehatColors.red),
                        ) { Text("Cancel meeting") }
                        // Reschedule cancels the current meeting first, if there is one, and only
                        // then opens the picker for a fresh proposal. If the cancel throws,
                        // control jumps to the catch, so the picker stays closed and the error is
                        // shown.
                        Button(
                            onClick = {
                                val tid = threadId(bundle)
                                val mid = activeMeeting?.optString("id") ?: ""
                                scope.launch {
                                    busy.value = true
                                    error.value = null
                                    try {
                                        if (tid != null && mid.isNotBlank()) {
                                            api.chatCancelMeeting(uid, tid, mid, "RESCHEDULE")
                                            reload(scope, api, uid, staffId, bundle, context, error)
                                        }
                                        // A fresh proposal, not a counter, so any earlier
                                        // counterParentId must be dropped.
                                        counterParentId.value = null
                                        selected.clear()
                                        showPropose.value = true
                                    } catch (e: Exception) {
                                        error.value = e.message
                                    } finally {
                                        busy.value = false
                                    }
                                }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = !busy.value,
                            colors = ButtonDefaults.buttonColors(containerColor = SehatColors.green),
                        ) { Text("Reschedule") }
                    }
                }

                Spacer(Modifier.height(10.dp))
                // Cancelled meetings come from the top level of the bundle, not from the thread,
                // and each stays listed until dismissed.
                val cancelled = b.optJSONArray("cancelledMeetings") ?: JSONArray()
                for (ci in 0 until cancelled.length()) {
                    val cm = cancelled.getJSONObject(ci)
                    Column(
                        Modifier.fillMaxWidth()
                            .background(SehatColors.red.copy(alpha = 0.08f), RoundedCornerShape(14.dp))
                            .border(1.dp, SehatColors.red.copy(alpha = 0.4f), RoundedCornerShape(14.dp))
                            .padding(12.dp),
                    ) {
                        Text("Cancelled", fontWeight = FontWeight.Bold, color = SehatColors.red)
                        Text(
                            "${cm.optString("localDate").take(10)} · ${cm.optString("slotHhmm")}",
                            color = SehatColors.ink,
                            fontSize = 13.sp,
                        )
                        Spacer(Modifier.height(6.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Picking new times after a cancellation starts a fresh proposal, so
                            // it clears the counter link and any old selection.
                            Button(
                                onClick = {
                                    counterParentId.value = null
                                    selected.clear()
                                    showPropose.value = true
                                },
                                enabled = !busy.value,
                                colors = ButtonDefaults.buttonColors(containerColor = SehatColors.green),
                            ) { Text("Pick new times") }
                            // A cancelled entry with a blank id cannot be dismissed, and tapping
                            // does nothing.
                            OutlinedButton(
                                onClick = {
                                    val tid = threadId(bundle) ?: return@OutlinedButton
                                    val mid = cm.optString("id")
                                    if (mid.isBlank()) return@OutlinedButton
                                    scope.launch {
                                        busy.value = true
                                        error.value = null
                                        try {
                                            api.dismissCancelledMeeting(uid, tid, mid)
                                            reload(scope, api, uid, staffId, bundle, context, error)
                                        } catch (e: Exception) {
                                            error.value = e.message
                                        } finally {
                                            busy.value = false
                                        }
                                    }
                                },
                                enabled = !busy.value,
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = SehatColors.ink),
                            ) { Text("Dismiss") }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }

                val proposals = thread.optJSONArray("proposals") ?: JSONArray()
                for (i in 0 until proposals.length()) {
                    val p = proposals.getJSONObject(i)
                    // Only proposals made by staff that are still OPEN or COUNTERED get accept
                    // buttons; the patient's own proposals and settled ones are not shown here.
                    val pending = p.optString("proposedBy") == "STAFF" &&
                        (p.optString("status") == "OPEN" || p.optString("status") == "COUNTERED")
                    if (pending) {
                        Spacer(Modifier.height(8.dp))
                        SehatCard {
                            Text("Times proposed by your CARE", fontWeight = FontWeight.Bold, color = SehatColors.ink)
                            val proposalId = p.optString("id")
                            val slots = p.optJSONArray("slots") ?: JSONArray()
                            for (si in 0 until slots.length()) {
                                val slot = slots.getString(si)
                                // The catalog is searched by the raw slot value; a value it does
                                // not list is shown as is instead of being hidden.
                                val label = slotsCatalog.firstOrNull { it.first == slot }?.second ?: slot
                                OutlinedButton(
                                    onClick = {
                                        val tid = threadId(bundle) ?: return@OutlinedButton
                                        scope.launch {
                                            busy.value = true
                                            error.value = null
                                            try {
                                                // The raw slot value, not the display label, is what
                                                // gets accepted.
                                                api.acceptProposal(uid, tid, proposalId, slot)
                                                reload(scope, api, uid, staffId, bundle, context, error)
                                            } catch (e: Exception) {
                                                error.value = e.message
                                            } finally {
                                                busy.value = false
                                            }
                                        }
                                    },
                                    modifier = Modifier.padding(bottom = 4.dp),
                                    enabled = !busy.value,
                                ) { Text(label) }
                            }
                            // Setting counterParentId turns the next proposal into a counter to
                            // this one; the picker heading and send label switch to the refuse
                            // wording.
                            TextButton(onClick = {
                                counterParentId.value = proposalId
                                selected.clear()
                                showPropose.value = true
                            }) { Text("Refuse & propose new times") }
                        }
                    }
                }

                if (showPropose.value) {
                    Spacer(Modifier.height(10.dp))
                    Column(
                        Modifier.fillMaxWidth()
                            .background(SehatColors.card, RoundedCornerShape(14.dp))
                            .border(1.dp, SehatColors.green, RoundedCornerShape(14.dp))
                            .padding(12.dp),
                    ) {
                        Row(
                            Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            Text(
                                if (counterParentId.value != null) "Refuse → pick day + 3 new times"
                                else "Pick day + 3 meeting times",
                                Modifier.weight(1f),
                                fontWeight = FontWeight.Bold,
                                color = SehatColors.ink,
                            )
                            // Closing drops the counter link but leaves the selections; every path
                            // that reopens the picker clears them.
                            TextButton(onClick = {
                                showPropose.value = false
                                counterParentId.value = null
                            }) { Text("Cancel") }
                        }
                        Text(
                            "Your local time · 15 min AM/PM · exactly 3 slots",
                            color = SehatColors.mute,
                            fontSize = 12.sp,
                        )
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Today and Tomorrow overwrite whatever was typed in the day field.
                            OutlinedButton(onClick = { day.value = LocalDate.now().toString() }) {
                                Text("Today")
                            }
                            OutlinedButton(onClick = { day.value = LocalDate.now().plusDays(1).toString() }) {
                                Text("Tomorrow")
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                        OutlinedTextField(
                            value = day.value,
                            onValueChange = { day.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Day (YYYY-MM-DD)") },
                            singleLine = true,
                        )
                        Spacer(Modifier.height(8.dp))
                        // The picker is limited to 3 selections, matching the exactly-3 rule
                        // enforced on send.
                        MeetingTimeSlotPicker(slotsCatalog, selected, 3)
                        Spacer(Modifier.height(8.dp))
                        Button(
                            onClick = {
                                val tid = threadId(bundle) ?: return@Button
                                if (selected.size != 3) {
                                    // The button is already disabled unless exactly 3 are picked;
                                    // this check stops a tap that lands before recomposition.
                                    error.value = "Select exactly 3 times"
                                    return@Button
                                }
                                val parentId = counterParentId.value
                                scope.launch {
                                    busy.value = true
                                    error.value = null
                                    try {
                                        // parentId is null for a new proposal and the refused
                                        // proposal's id for a counter. The day is sent as typed,
                                        // trimmed, with no date check here.
                                        api.proposeSlots(uid, tid, day.value.trim(), selected.toList(), parentId)
                                        // Selections and the counter link are cleared only after
                                        // the server accepts, so a failed send keeps the picked
                                        // times for a retry.
                                        selected.clear()
                                        counterParentId.value = null
                                        showPropose.value = false
                                        reload(scope, api, uid, staffId, bundle, context, error)
                                    } catch (e: Exception) {
                                        error.value = e.message
                                    } finally {
                                        busy.value = false
                                    }
                                }
                            },
                            enabled = !busy.value && selected.size == 3,
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = SehatColors.green),
                        ) { Text(if (counterParentId.value != null) "Send new times" else "Send proposal") }
                    }
                }
            }

            // In schedule mode the open picker replaces the message list, which keeps the section
            // short.
            if (isChat || (isSchedule && !showPropose.value)) {
                val messages = b.optJSONArray("messages") ?: JSONArray()
                Column(
                    Modifier.fillMaxWidth()
                        .heightIn(max = if (isChat) 420.dp else 280.dp)
                        .verticalScroll(rememberScrollState())
                        .background(SehatColors.card, RoundedCornerShape(14.dp))
                        .padding(10.dp),
                ) {
                    // Counts only the messages that pass the mode filter, so the empty-state text
                    // appears when none match even if the thread has messages.
                    var shown = 0
                    for (i in 0 until messages.length()) {
                        val msg = messages.getJSONObject(i)
                        val kind = msg.optString("kind")
                        // Chat mode shows everything except MEETING messages; schedule mode shows
                        // only MEETING messages, so the two modes split one message list.
                        val include = if (isChat) {
                            kind != "MEETING"
                        } else {
                            kind == "MEETING"
                        }
                        if (!include) continue
                        shown++
                        val mine = msg.optString("senderType") == "PATIENT"
                        Column(
                            Modifier.fillMaxWidth().padding(bottom = 8.dp),
                            horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
                        ) {
                            // An audio message with a blank mediaUrl falls back to showing its
                            // body as text with a mic mark.
                            if (kind == "AUDIO") {
                                val mediaUrl = msg.optString("mediaUrl").trim()
                                if (mediaUrl.isNotBlank()) {
                                    ChatAudioBubble(
                                        mediaUrl,
                                        mine,
                                        playingUrl.value,
                                        { playingUrl.value = it },
                                    )
                                } else {
                                    Text(
                                        "🎤 ${msg.optString("body")}",
                                        color = SehatColors.ink,
                                        fontSize = 14.sp,
                                        modifier = Modifier.background(
                                            if (mine) SehatColors.greenLight else SehatColors.background,
                                            RoundedCornerShape(12.dp),
                                        ).padding(10.dp),
                                    )
                                }
                            } else {
                                Text(
                                    when (kind) {
                                        "REPORT" -> "📄 ${msg.optString("body")}"
                                        "MEETING" -> "📅 ${msg.optString("body")}"
                                        else -> msg.optString("body")
                                    },
                                    color = SehatColors.ink,
                                    fontSize = 14.sp,
                                    modifier = Modifier.background(
                                        if (mine) SehatColors.greenLight else SehatColors.background,
                                        RoundedCornerShape(12.dp),
                                    ).padding(10.dp),
                                )
                            }
                            val meta = msg.optJSONObject("meta")
                            // Slot buttons under messages appear only for staff-sent MEETING
                            // messages whose meta holds a proposal id and a slot list. They show
                            // raw slot values, unlike the catalog labels in the proposal card
                            // above, and may offer the same proposal a second time.
                            if (isSchedule && kind == "MEETING" && meta != null) {
                                val proposalId = meta.optString("proposalId")
                                val slotArr = meta.optJSONArray("slots")
                                val proposedBy = msg.optString("senderType")
                                if (!proposalId.isNullOrBlank() && slotArr != null && proposedBy == "STAFF") {
                                    Spacer(Modifier.height(4.dp))
                                    for (si in 0 until slotArr.length()) {
                                        val slot = slotArr.getString(si)
                                        OutlinedButton(
                                            onClick = {
                                                val tid = threadId(bundle) ?: return@OutlinedButton
                                                scope.launch {
                                                    busy.value = true
                                                    error.value = null
                                                    try {
                                                        api.acceptProposal(uid, tid, proposalId, slot)
                                                        reload(scope, api, uid, staffId, bundle, context, error)
                                                    } catch (e: Exception) {
                                                        error.value = e.message
                                                    } finally {
                                                        busy.value = false
                                                    }
                                                }
                                            },
                                            modifier = Modifier.padding(bottom = 4.dp),
                                            enabled = !busy.value,
                                        ) { Text(slot) }
                                    }
                                    TextButton(onClick = {
                                        counterParentId.value = proposalId
                                        selected.clear()
                                        showPropose.value = true
                                    }) { Text("Counter-propose") }
                                }
                            }
                        }
                    }
                    // Empty-state wording differs by mode because each mode shows a different
                    // subset of messages.
                    if (shown == 0) {
                        Text(
                            if (isChat) "No messages yet — say hello to your CARE." else "No meeting updates yet.",
                            color = SehatColors.mute,
                            fontSize = 13.sp,
                        )
                    }
                }
            }

            if (isChat) {
                Spacer(Modifier.height(10.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedTextField(
                        value = text.value,
                        onValueChange = { text.value = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("Message") },
                        singleLine = true,
                    )
                    // The body is trimmed and blank text is not sent. The field is cleared only
                    // after a successful send, so failed text stays for a retry.
                    Button(
                        onClick = {
                            val tid = threadId(bundle) ?: return@Button
                            val body = text.value.trim()
                            if (body.isBlank()) return@Button
                            scope.launch {
                                busy.value = true
                                error.value = null
                                try {
                                    api.sendMessage(uid, tid, body)
                                    text.value = ""
                                    reload(scope, api, uid, staffId, bundle, context, error)
                                } catch (e: Exception) {
                                    error.value = e.message
                                } finally {
                                    busy.value = false
                                }
                            }
                        },
                        enabled = !busy.value && text.value.isNotBlank(),
                        colors = ButtonDefaults.buttonColors(containerColor = SehatColors.green),
                    ) { Text("Send") }
                }
                Spacer(Modifier.height(8.dp))
                // micGranted is read again on each recomposition, so the bar reflects a permission
                // granted in the dialog.
                WhatsAppStyleMicBar(
                    recording.value,
                    recordElapsedMs,
                    busy.value,
                    { micLauncher.launch("android.permission.RECORD_AUDIO") },
                    SehatPermissions.micGranted(context),
                    { startAudioCapture(context, recording, recorder, audioFile, recordStartedAt, error) },
                    { cancelAudioCapture(recorder, recording, audioFile, recordStartedAt) },
                    { stopAndSendAudio(scope, bundle, recorder, recording, audioFile, recordStartedAt, api, uid, busy, staffId, context, error) },
                )
                // Refresh fetches by thread id directly rather than through reload, then re-arms
                // alarms the same way polling does.
                OutlinedButton(
                    onClick = {
                        val tid = threadId(bundle) ?: return@OutlinedButton
                        scope.launch {
                            busy.value = true
                            error.value = null
                            try {
                                val next = api.chatBundle(uid, tid)
                                bundle.value = next
                                armMeetingAlarms(context, next)
                            } catch (e: Exception) {
                                error.value = e.message
                            } finally {
                                busy.value = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    enabled = !busy.value,
                ) { Text("Refresh") }
                val reps = reports.value
                if (reps != null && reps.length() > 0) {
                    Spacer(Modifier.height(6.dp))
                    Text("Send report", fontWeight = FontWeight.SemiBold, color = SehatColors.ink)
                    // At most the first 5 reports are offered for sending.
                    for (ri in 0 until minOf(reps.length(), 5)) {
                        val r = reps.getJSONObject(ri)
                        val id = r.optString("id")
                        TextButton(
                            onClick = {
                                val tid = threadId(bundle) ?: return@TextButton
                                scope.launch {
                                    busy.value = true
                                    error.value = null
                                    try {
                                        api.sendReport(uid, tid, id)
                                        reload(scope, api, uid, staffId, bundle, context, error)
                                    } catch (e: Exception) {
                                        error.value = e.message
                                    } finally {
                                        busy.value = false
                                    }
                                }
                            },
                            enabled = !busy.value && id.isNotBlank(),
                        ) { Text(r.optString("title")) }
                    }
                }
            }

            if (isSchedule) {
                Spacer(Modifier.height(8.dp))
                // This button toggles the picker. Opening always starts a fresh proposal with no
                // counter link and no selection.
                OutlinedButton(
                    onClick = {
                        if (showPropose.value) {
                            showPropose.value = false
                            counterParentId.value = null
                        } else {
                            counterParentId.value = null
                            selected.clear()
                            showPropose.value = true
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                ) {
                    Text(if (showPropose.value) "Close time picker" else "Propose times")
                }
                OutlinedButton(
                    onClick = {
                        val tid = threadId(bundle) ?: return@OutlinedButton
                        scope.launch {
                            busy.value = true
                            error.value = null
                            try {
                                val next = api.chatBundle(uid, tid)
                                bundle.value = next
                                armMeetingAlarms(context, next)
                            } catch (e: Exception) {
                                error.value = e.message
                            } finally {
                                busy.value = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    enabled = !busy.value,
                ) { Text("Refresh") }
            }
        }
    }
}
