/*
 * Renders a patient's care threads with Jetpack Compose: a list screen with one card per carer
 * thread, and a thread screen that works as a chat or as a meeting scheduler depending on
 * CareThreadMode. All data arrives from SehatApi as org.json objects. The reload helpers launch
 * coroutines that write into MutableState holders owned by the screens and then pass the meeting
 * arrays to MeetingAlarms. The thread screen loads once through openChat and then polls
 * chatBundle. Polling needs the thread id from a bundle that openChat has already stored. Most
 * actions set busy, clear error, call the API, reload, and clear busy in a finally block. The
 * voice-recording helpers share one recorder, output file, recording flag and start time.
 */
package com.solmetro.patient.ui.screens

import android.Manifest
import android.content.Context
import android.media.MediaRecorder
import android.os.SystemClock
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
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
import com.solmetro.patient.push.MeetingAlarms
import com.solmetro.patient.push.SehatPermissions
import com.solmetro.patient.ui.components.SehatCard
import com.solmetro.patient.ui.theme.SehatColors
import java.io.File
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Time slot picker: period chips, a grid of 15-minute slot chips and a summary line.
@Composable
private fun MeetingTimeSlotPicker(
    catalog: List<Pair<String, String>>,
    selected: MutableList<String>,
    maxSlots: Int = 3,
) {
    // Index into periods below and into the period argument of meetingTimeSlotPickerInPeriod (0
    // Morning through 3 Night). It is remembered locally, so the picker starts on Morning each
    // time it enters composition.
    var period by remember { mutableStateOf(0) }
    val periods = listOf("Morning", "Afternoon", "Evening", "Night")
    // The label states an exact count, but this composable only caps the selection at maxSlots.
    // The caller enforces the exact number before sending.
    Text("Tap times to select (exactly $maxSlots)", color = SehatColors.mute, fontSize = 12.sp)
    Spacer(Modifier.height(6.dp))
    // The period chips scroll horizontally so that all four fit on narrow screens.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The chip index doubles as the period code, so the order of the periods list must match
        // the branches in meetingTimeSlotPickerInPeriod.
        periods.forEachIndexed { i, p ->
            FilterChip(
                selected = period == i,
                onClick = { period = i },
                label = { Text(p, fontSize = 11.sp) }
            )
        }
    }
    Spacer(Modifier.height(6.dp))
    // Only the slots that fall into the chosen period of the day
    val slots = catalog.filter { meetingTimeSlotPickerInPeriod(it.first, period) }
    // The grid scrolls inside a 220 dp cap, because a period can hold up to 32 slots (Night spans
    // 8 hours × 4 quarters).
    Column(
        Modifier.fillMaxWidth().heightIn(max = 220.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Morning covers hours 5..11, which is 28 slots, so chunked(3) gives 9 full rows and one
        // row holding a single chip.
        slots.chunked(3).forEach { row ->
            Row(
                Modifier.fillMaxWidth().padding(bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each row item destructures into the 24-hour key used for selection and the
                // 12-hour label used for display.
                row.forEach { (hhmm, label) ->
                    val sel = selected.contains(hhmm)
                    // A selected chip stays enabled so it can be deselected. Unselected chips turn
                    // disabled once the cap is reached, so with 3 of 3 chosen only those three
                    // respond.
                    val enab = sel || selected.size < maxSlots
                    FilterChip(
                        selected = sel,
                        onClick = {
                            if (sel) {
                                // The tap toggles by key. Adding only happens when the key is
                                // absent, so the list never holds duplicates and remove drops the
                                // single copy.
                                selected.remove(hhmm)
                            } else if (selected.size < maxSlots) {
                                // The cap check repeats the enabled rule, so a tap that slips
                                // through during recomposition still cannot exceed maxSlots.
                                selected.add(hhmm)
                            }
                        },
                        label = { Text(label, fontSize = 12.sp) },
                        modifier = Modifier.weight(1f),
                        enabled = enab
                    )
                }
                // Pads a short last row with weighted spacers. A row of one chip gets two spacers,
                // so every chip keeps a third of the width.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
    // Lists picks in tap order with 12-hour labels, including picks from hidden periods. An empty
    // list joins to "" and shows "none". The text turns green only at exactly maxSlots.
    Text(
        "Selected ${selected.size}/$maxSlots: ${selected.joinToString { slotLabel12h(it, catalog) }.ifBlank { "none" }}",
        color = if (selected.size == maxSlots) SehatColors.green else SehatColors.mute,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Builds the full-day catalog of 96 pairs (24 hours × 4 quarters) in chronological order. Each
 * pair holds a zero-padded 24-hour key and a 12-hour display label.
 */
private fun fifteenMinSlots(): List<Pair<String, String>> =
    buildList {
        // Hours run 0..23, so the catalog starts at "00:00" and ends at "23:45".
        for (h in 0 until 24) {
            for (m in listOf(0, 15, 30, 45)) {
                // Locale.US keeps ASCII digits and a fixed "HH:mm" shape whatever the device
                // locale is. Proposals and meetingTimeSlotPickerInPeriod rely on that shape.
                val hhmm = String.format(Locale.US, "%02d:%02d", h, m)
                // Maps to a 12-hour clock: 0 becomes 12, 13..23 subtract 12, and 1..12 stay as
                // they are. For example, 0 → 12 AM, 12 → 12 PM, 15 → 3 PM.
                val h12 = when {
                    h == 0 -> 12
                    h > 12 -> h - 12
                    else -> h
                }
                // Hours 0..11 are AM and 12..23 are PM. Combined with the mapping above, "12:30"
                // becomes "12:30 PM".
                val ap = if (h < 12) "AM" else "PM"
                // The hour is not padded but the minutes are: h=9, m=5 would give "9:05 AM". Here
                // m is always 0, 15, 30 or 45.
                val label = String.format(Locale.US, "%d:%02d %s", h12, m, ap)
                // The key comes first, because the picker, the summary and slotLabel12h all match
                // on first and display second.
                add(hhmm to label)
            }
        }
    }

/**
 * Linear search of the catalog. An unknown key such as a server-sent "9:00" comes back unchanged
 * instead of failing.
 */
internal fun slotLabel12h(hhmm: String, catalog: List<Pair<String, String>>): String =
    catalog.find { it.first == hhmm }?.second ?: hhmm

/**
 * A single-choice variant that reads slot objects with "id" and "time" fields from a JSONArray.
 * The selected id is owned by the caller and changed only through onSelect, so this composable
 * keeps only the period tab.
 */
@Composable
private fun MeetingTimeSlotPicker(
    slots: JSONArray,
    selectedId: String?,
    onSelect: (String) -> Unit,
) {
    // Period index as in the multi-select picker, local to this composable and reset when it
    // leaves composition.
    var period by remember { mutableStateOf(0) }
    val periodLabels = listOf("Morning", "Afternoon", "Evening", "Night")
    // Same four period tabs, horizontally scrollable.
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
    // Rebuilds the filtered list on every recomposition. getJSONObject throws if an element is not
    // an object. Objects without "time" yield "", which fails the period check and is hidden.
    val inPeriod = (0 until slots.length()).map { slots.getJSONObject(it) }.filter {
        meetingTimeSlotPickerInPeriod(it.optString("time", ""), period)
    }
    // A period with no matching slots shows a hint instead of an empty row.
    if (inPeriod.isEmpty()) {
        Text(
            "No times in this window.",
            color = SehatColors.mute,
            fontSize = 11.sp,
        )
    } else {
        // Times for one period sit in a single scrolling row rather than a grid.
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            inPeriod.forEach { s ->
                val id = s.optString("id")
                // Selection is by id, but the label shows the raw "time" string, not a 12-hour
                // label.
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
private fun meetingTimeSlotPickerInPeriod(hhmm: String, period: Int): Boolean {
    // Reads only the first two characters as the hour, so times must be zero-padded. "9:30" gives
    // "9:", which fails to parse, so the time matches no period.
    val h = hhmm.take(2).toIntOrNull() ?: return false
    // Hours 0..23 each fall into exactly one branch. Any period code other than 0..2 uses the
    // Night rule.
    return when (period) {
        // 5..11 means 05:00 through 11:45 count as morning.
        0 -> h in 5..11
        // Afternoon ends at 16:45, and 17:00 starts evening.
        1 -> h in 12..16
        // Evening runs 17:00–20:45. The else branch then takes 21..23 and 0..4, so night wraps
        // past midnight.
        2 -> h in 17..20
        else -> h >= 21 || h < 5
    }
}

/**
 * Shows one card per thread returned by chatThreads. A tap opens either an approved virtual
 * meeting or the thread itself in the current mode. In schedule mode, threads with no meeting can
 * be closed.
 */
@Composable
fun ScheduleChatListScreen(
    api: SehatApi,
    uid: String,
    onOpen: (threadId: String, isChat: Boolean) -> Unit,
    onBack: () -> Unit,
    mode: CareThreadMode = CareThreadMode.SCHEDULE,
) {
    // Context for MeetingAlarms and toasts inside reloadList and the cancel handler.
    val ctx = LocalContext.current
    // Coroutines launched here are cancelled when the screen leaves composition, which also stops
    // pending reloads.
    val scope = rememberCoroutineScope()
    // The state object itself is handed to reloadList so that its coroutine can write the result.
    // The delegate below only reads it.
    val listState = remember { mutableStateOf<JSONArray?>(null) }
    val list by listState
    // Held as a MutableState for the same reason: reloadList sets and clears it from its
    // coroutine.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Thread id whose cancel request is in flight. It disables only that row's Cancel button and
    // leaves the other rows usable.
    var busyThread by remember { mutableStateOf<String?>(null) }
    val isChatMode = mode == CareThreadMode.CHAT

    // Local wrapper so that the effect and the cancel success path share the same reload
    // arguments.
    fun reload() {
        reloadList(scope, api, uid, ctx, listState, errorState)
    }

    // Runs the first load on entry and again whenever uid changes.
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
        // Copied to a local val so the null and length checks below apply to one snapshot of the
        // state.
        val rows = list
        // Null means no successful load yet. A failed first load keeps the spinner visible
        // alongside the error text.
        if (rows == null) {
            CircularProgressIndicator(color = SehatColors.green)
        } else if (rows.length() == 0) {
            Text(
                "No assigned carer yet.",
                color = SehatColors.mute,
            )
        } else {
            // The rows keep the server's order, and the loop index addresses the JSONArray
            // directly.
            repeat(rows.length()) { i ->
                val o = rows.getJSONObject(i)
                // optJSONObject yields null when the key is missing or not an object. Null is
                // treated below as no meeting.
                val meet = o.optJSONObject("upcomingMeeting")
                // optString returns "" when missing. The Cancel button below checks for a blank
                // value.
                val threadId = o.optString("threadId")
                SehatCard(
                    modifier = Modifier.padding(vertical = 5.dp),
                ) {
                    // A blank or missing careName falls back to the generic label "CARE".
                    val name = o.optString("careName").ifBlank { "CARE" }
                    val verified = o.optBoolean("verified", false)
                    // Non-null only for a non-stub meeting whose status equals "approved" in any
                    // letter case and whose scheduleChatParseVirtualJoin result is not isLeft. The
                    // start time defaults to 0, the timezone to "" and the duration to 30 minutes.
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
                                // With an approved virtual meeting the tap passes the meeting id,
                                // not the thread id, and always passes true as the chat flag, in
                                // either mode.
                                if (approvedVirtual != null) {
                                    onOpen(approvedVirtual.optString("id"), true)
                                } else {
                                    // Otherwise the thread opens in the same mode as this list.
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
                            // In chat mode the subtitle reflects only the verified flag. The
                            // meeting lines are skipped.
                            if (isChatMode) {
                                Text(
                                    if (verified) "Verified · tap to open chat"
                                    else "Unverified — chat disabled",
                                    color = SehatColors.mute,
                                    fontSize = 12.sp,
                                )
                            } else if (approvedVirtual != null) {
                                // Read from the meeting object, defaulting to false when missing.
                                val canJoin = approvedVirtual.optBoolean("canEnterVirtual", false)
                                Text(
                                    when {
                                        // needsTimeSlot is checked first, so it wins even when
                                        // canEnterVirtual is true.
                                        approvedVirtual.optBoolean("needsTimeSlot", false) ->
                                            "Approved schedule meeting — awaiting live time"
                                        canJoin -> "Approved — tap to join meeting"
                                        else -> "Approved — tap to join meeting"
                                    },
                                    color = SehatColors.emerald,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                // Extra detail line. It is shown only when the helper returns
                                // non-blank text.
                                val line = scheduleChatMeetingLine(approvedVirtual)
                                if (line.isNotBlank()) {
                                    Text(
                                        line,
                                        color = SehatColors.mute,
                                        fontSize = 11.sp,
                                    )
                                }
                            } else {
                                // Non-approved meetings still get a detail line. Without any
                                // meeting a fixed message is shown.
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
                            // Calls closeCareThread for this thread. On success it shows a toast
                            // and reloads the whole list. On failure it shows the API's left
                            // message, or a fallback when errorTextOrNull gives null.
                            TextButton(
                                onClick = {
                                    scope.launch {
                                        // Set before the request, so the button disables while the
                                        // call is pending.
                                        busyThread = threadId
                                        // The result is Either-like: isLeft means failure, and
                                        // left carries the error.
                                        val r = api.closeCareThread(uid, threadId)
                                        if (r.isLeft) {
                                            error =
                                                errorTextOrNull(r.left.message) ?: "Could not cancel."
                                        } else {
                                            schedToast(ctx, "Schedule request cancelled.")
                                            // reload launches its own coroutine, so busyThread is
                                            // cleared below before the new list arrives.
                                            reload()
                                        }
                                        // Cleared after both outcomes, re-enabling the button.
                                        busyThread = null
                                    }
                                },
                                enabled = busyThread != threadId,
                            ) {
                                Text("Cancel", color = SehatColors.red, fontSize = 12.sp)
                            }
                        }
                        // A trailing arrow signals that the whole row is tappable.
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

// Reloads the chat threads and re-syncs the alarms for their upcoming meetings.
internal fun reloadList(scope: CoroutineScope, api: SehatApi, uid: String, context: Context, rows: MutableState<JSONArray?>, error: MutableState<String?>) {
    // The work runs in the caller's scope, so it is cancelled with the screen.
    scope.launch {
        try {
            // If chatThreads throws, rows keeps its previous value and only the error changes.
            rows.value = api.chatThreads(uid)
            // Collects the non-null upcomingMeeting objects of all threads into one array, so a
            // single sync covers every thread.
            val meetings = JSONArray()
            val list = rows.value
            // The state type allows null, so the loop runs only on a non-null result.
            if (list != null) {
                for (i in 0 until list.length()) {
                    val m = list.getJSONObject(i).optJSONObject("upcomingMeeting")
                    if (m != null) meetings.put(m)
                }
            }
            // Called even when no thread has a meeting, in which case it receives an empty array.
            MeetingAlarms.syncFromMeetings(context, meetings)
            // Cleared only after both the fetch and the alarm sync succeed.
            error.value = null
        } catch (e: Exception) {
            // A failure in either step lands here. An exception without a message sets null and
            // shows no text.
            error.value = e.message
        }
    }
}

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
    // The two flags are mutually exclusive only if CareThreadMode has just these two values. Each
    // section below checks one of them.
    val isChat = mode == CareThreadMode.CHAT
    val isSchedule = mode == CareThreadMode.SCHEDULE
    // Every action and every reload launches here, so all of them stop when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The latest thread bundle: a "thread" object with id, meetings and proposals, plus top-level
    // messages and cancelledMeetings. Null until openChat first succeeds.
    val bundle = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Draft chat message. It is cleared only after sendMessage succeeds.
    val text = remember { mutableStateOf("") }
    // Shared guard. While true, almost every action button is disabled, so only one request runs
    // at a time from this screen.
    val busy = remember { mutableStateOf(false) }
    // The openPropose argument opens the time picker at start only in schedule mode.
    val showPropose = remember { mutableStateOf(openPropose && mode == CareThreadMode.SCHEDULE) }
    // The day to propose, as text in ISO form (LocalDate.toString, e.g. "2024-05-02"). It defaults
    // to tomorrow and can be edited freely below.
    val day = remember { mutableStateOf(LocalDate.now().plusDays(1).toString()) }
    // A snapshot list, so the picker's add and remove calls trigger recomposition of the chips and
    // the summary.
    val selected = remember { mutableStateListOf<String>() }
    // Id of the proposal being refused. When set, proposeSlots receives it as the parent and the
    // panel texts change to the counter wording.
    val counterParentId = remember { mutableStateOf<String?>(null) }
    // Null until listReports succeeds. A failure leaves it null and hides the report section.
    val reports = remember { mutableStateOf<JSONArray?>(null) }
    val recording = remember { mutableStateOf(false) }
    // The recorder, output file, recording flag and start time are shared by startAudioCapture,
    // cancelAudioCapture and stopAndSendAudio. They must be cleared together.
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val audioFile = remember { mutableStateOf<File?>(null) }
    // Holds an elapsedRealtime value from the start of recording. 0 means no recording and makes
    // stopAndSendAudio discard the clip.
    val recordStartedAt = remember { mutableLongStateOf(0L) }
    // URL of the audio message currently playing. It is shared by every ChatAudioBubble through
    // the callback below.
    val playingUrl = remember { mutableStateOf<String?>(null) }
    val recordElapsedMs = rememberRecordElapsed(recording.value)
    // The 96-slot catalog is built once per screen instance.
    val slotsCatalog = remember { fifteenMinSlots() }
    // Only a denial is reported. A grant does not start recording by itself.
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) error.value = "Microphone permission needed to record audio"
    }

    // Keyed on staffId: a new staffId cancels the poll loop and starts a fresh load. reload
    // launches in scope, not in this effect, so its request is not tied to the effect.
    LaunchedEffect(staffId) {
        // Not awaited. The first poll comes 12 seconds later and is skipped if the bundle is still
        // null.
        reload(scope, api, uid, staffId, bundle, context, error)
        try {
            // Awaited inside the effect, so polling starts only after the reports request finishes
            // or fails.
            reports.value = api.listReports(uid)
        } catch (e: Exception) {
            // Reports are optional; the chat still works without them.
        }
        // Poll the thread for new messages and meeting changes.
        while (true) {
            // Polls every 12 seconds. The loop ends only when the effect is cancelled.
            delay(12_000)
            try {
                // Uses the thread id from the latest bundle, so polling follows whatever thread
                // openChat returned.
                val tid = bundle.value?.optJSONObject("thread")?.optString("id")
                if (!tid.isNullOrBlank()) {
                    // Polling uses chatBundle by thread id, while reload uses openChat by staffId.
                    val next = api.chatBundle(uid, tid)
                    bundle.value = next
                    // Every new bundle re-syncs the alarms, so meeting changes seen by polling
                    // update them too.
                    armMeetingAlarms(context, next)
                }
            } catch (e: Exception) {
                // Keep polling on transient failures.
            }
        }
    }

    ScreenScaffold(if (isChat) "Chat with carer" else "Schedule meeting", onBack) {
        // Errors from any action or reload appear above the content.
        error.value?.let { Text(it, color = SehatColors.red) }
        val b = bundle.value
        if (b == null) {
            CircularProgressIndicator(color = SehatColors.green)
        } else {
            // getJSONObject throws if the bundle has no thread object.
            val thread = b.getJSONObject("thread")
            val meetings = thread.optJSONArray("meetings") ?: JSONArray()
            // Only the first entry of meetings drives the actions box. Later entries are not shown
            // there.
            val activeMeeting = if (meetings.length() > 0) meetings.getJSONObject(0) else null

            if (isChat) {
                Text(
                    "Text, audio, and reports with your CARE. Use Schedule meeting for times.",
                    color = SehatColors.mute,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(8.dp))
            }

            // The meeting box, cancelled cards, staff proposals and the time picker appear only in
            // schedule mode.
            if (isSchedule) {
                // Green tint and border while a meeting exists, neutral colours otherwise.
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
                        // take(10) keeps the "YYYY-MM-DD" prefix when localDate carries a time
                        // part.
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
                        // Cancels the first meeting with reason "CANCEL". It stops early without a
                        // thread id and shows an error when the meeting id is blank. Otherwise it
                        // reloads after the request.
                        Button(
                            onClick = {
                                val tid = threadId(bundle) ?: return@Button
                                val mid = activeMeeting?.optString("id") ?: ""
                                if (mid.isBlank()) {
                                    // Reached only if the meeting lacks an id, because the button
                                    // is disabled when there is no meeting.
                                    error.value = "No scheduled meeting to cancel"
                                    return@Button
                                }
                                scope.launch {
                                    busy.value = true
                                    error.value = null
                                    try {
                                        api.chatCancelMeeting(uid, tid, mid, "CANCEL")
                                        // Launches a separate coroutine. busy clears in finally
                                        // before the new bundle arrives.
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
                        // With a meeting, cancels it with reason "RESCHEDULE" and then opens a
                        // fresh picker. Without one it only opens the picker. It is enabled even
                        // when no meeting exists.
                        Button(
                            onClick = {
                                val tid = threadId(bundle)
                                val mid = activeMeeting?.optString("id") ?: ""
                                scope.launch {
                                    busy.value = true
                                    error.value = null
                                    try {
                                        // A null thread id or blank meeting id skips the server
                                        // call and the dialog still opens.
                                        if (tid != null && mid.isNotBlank()) {
                                            api.chatCancelMeeting(uid, tid, mid, "RESCHEDULE")
                                            reload(scope, api, uid, staffId, bundle, context, error)
                                        }
                                        // Resetting the counter target and the picks gives a fresh
                                        // proposal rather than a counter.
                                        counterParentId.value = null
                                        selected.clear()
                                        showPropose.value = true
                                    } catch (e: Exception) {
                                        // When the cancel request throws, the picker stays closed
                                        // because the lines that open it are skipped.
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
                // Read from the bundle root, not from thread. Each entry gets its own red card.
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
                            // Opens a fresh proposal with no parent. The picks are cleared as on
                            // every path that opens the picker.
                            Button(
                                onClick = {
                                    counterParentId.value = null
                                    selected.clear()
                                    showPropose.value = true
                                },
                                enabled = !busy.value,
                                colors = ButtonDefaults.buttonColors(containerColor = SehatColors.green),
                            ) { Text("Pick new times") }
                            // Removes this cancelled entry on the server and reloads. A blank id
                            // or missing thread does nothing.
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

                // Only proposals from STAFF with status OPEN or COUNTERED get a card. The
                // patient's own proposals are not listed here.
                val proposals = thread.optJSONArray("proposals") ?: JSONArray()
                for (i in 0 until proposals.length()) {
                    val p = proposals.getJSONObject(i)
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
                                // Same lookup as slotLabel12h: a catalog key shows its 12-hour
                                // label, any other string is shown unchanged.
                                val label = slotsCatalog.firstOrNull { it.first == slot }?.second ?: slot
                                OutlinedButton(
                                    onClick = {
                                        val tid = threadId(bundle) ?: return@OutlinedButton
                                        scope.launch {
                                            busy.value = true
                                            error.value = null
                                            try {
                                                // Sends the raw slot string, not the label, together
                                                // with the proposal id.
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
                            // Opens the picker as a counter: counterParentId points at this
                            // proposal and the earlier picks are cleared.
                            TextButton(onClick = {
                                counterParentId.value = proposalId
                                selected.clear()
                                showPropose.value = true
                            }) { Text("Refuse & propose new times") }
                        }
                    }
                }

                // The proposal panel is driven only by showPropose. Every path that opens it
                // clears selected first.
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
                            // The title switches to the counter wording while a parent proposal is
                            // set.
                            Text(
                                if (counterParentId.value != null) "Refuse → pick day + 3 new times"
                                else "Pick day + 3 meeting times",
                                Modifier.weight(1f),
                                fontWeight = FontWeight.Bold,
                                color = SehatColors.ink,
                            )
                            // Closing keeps the picks, but any later reopen clears them.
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
                            // Today and Tomorrow use the device's local date in ISO form, the same
                            // format as the default.
                            OutlinedButton(onClick = { day.value = LocalDate.now().toString() }) {
                                Text("Today")
                            }
                            OutlinedButton(onClick = { day.value = LocalDate.now().plusDays(1).toString() }) {
                                Text("Tomorrow")
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                        // Free text with no validation here. Only trim is applied at send time.
                        OutlinedTextField(
                            value = day.value,
                            onValueChange = { day.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Day (YYYY-MM-DD)") },
                            singleLine = true,
                        )
                        Spacer(Modifier.height(8.dp))
                        // Binds the shared selected list with a cap of 3, matching the send check
                        // below.
                        MeetingTimeSlotPicker(slotsCatalog, selected, 3)
                        Spacer(Modifier.height(8.dp))
                        Button(
                            onClick = {
                                val tid = threadId(bundle) ?: return@Button
                                if (selected.size != 3) {
                                    error.value = "Select exactly 3 times"
                                    return@Button
                                }
                                val parentId = counterParentId.value
                                scope.launch {
                                    busy.value = true
                                    error.value = null
                                    try {
                                        // selected.toList() copies the picks in tap order before
                                        // the suspending call, so later taps cannot change the
                                        // payload.
                                        api.proposeSlots(uid, tid, day.value.trim(), selected.toList(), parentId)
                                        // The picks, counter target and panel are reset only on
                                        // success. After a failure everything stays in place for a
                                        // retry.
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

            // The message list shows in chat mode, or in schedule mode while the picker is closed.
            if (isChat || (isSchedule && !showPropose.value)) {
                val messages = b.optJSONArray("messages") ?: JSONArray()
                Column(
                    Modifier.fillMaxWidth()
                        .heightIn(max = if (isChat) 420.dp else 280.dp)
                        .verticalScroll(rememberScrollState())
                        .background(SehatColors.card, RoundedCornerShape(14.dp))
                        .padding(10.dp),
                ) {
                    // Counts only the messages that pass the mode filter, so the empty hint below
                    // depends on the filtered count.
                    var shown = 0
                    for (i in 0 until messages.length()) {
                        val msg = messages.getJSONObject(i)
                        val kind = msg.optString("kind")
                        // Chat shows every kind except MEETING, and schedule shows only MEETING.
                        // No message appears in both modes.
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
                            // AUDIO with a URL becomes a playable bubble. Without one it falls
                            // back to a text bubble with a mic emoji and the body.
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
                                // Non-audio kinds get an emoji prefix for REPORT and MEETING, and
                                // plain body text otherwise.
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
                            // Accept buttons are added under a MEETING message only in schedule
                            // mode, only for STAFF senders, and only with a non-blank proposalId
                            // and a slots array.
                            val meta = msg.optJSONObject("meta")
                            if (isSchedule && kind == "MEETING" && meta != null) {
                                val proposalId = meta.optString("proposalId")
                                val slotArr = meta.optJSONArray("slots")
                                val proposedBy = msg.optString("senderType")
                                if (!proposalId.isNullOrBlank() && slotArr != null && proposedBy == "STAFF") {
                                    Spacer(Modifier.height(4.dp))
                                    for (si in 0 until slotArr.length()) {
                                        // These buttons show the raw slot string, while the
                                        // proposal card above shows 12-hour labels.
                                        val slot = slotArr.getString(si)
                                        OutlinedButton(
                                            onClick = {
                                                val tid = threadId(bundle) ?: return@OutlinedButton
                                                scope.launch {
                                                    busy.value = true
                                                    error.value = null
                                                    try {
                                                        // Same accept request as on the proposal card, using
                                                        // the proposal id from the message meta.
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
                                    // Opens the picker as a counter to this message's proposal and
                                    // clears earlier picks.
                                    TextButton(onClick = {
                                        counterParentId.value = proposalId
                                        selected.clear()
                                        showPropose.value = true
                                    }) { Text("Counter-propose") }
                                }
                            }
                        }
                    }
                    // The hint text depends on the mode, because the filter above differs per
                    // mode.
                    if (shown == 0) {
                        Text(
                            if (isChat) "No messages yet — say hello to your CARE." else "No meeting updates yet.",
                            color = SehatColors.mute,
                            fontSize = 13.sp,
                        )
                    }
                }
            }

            // The composer, mic bar, refresh button and report list appear only in chat mode.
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
                    // Sends the trimmed text. Blank input or no thread id does nothing. The draft
                    // clears only on success.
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
                // Permission is read at composition through micGranted. The callbacks start,
                // cancel or stop-and-send using the shared recording state.
                WhatsAppStyleMicBar(
                    recording.value,
                    recordElapsedMs,
                    busy.value,
                    { micLauncher.launch(Manifest.permission.RECORD_AUDIO) },
                    SehatPermissions.micGranted(context),
                    { startAudioCapture(context, recording, recorder, audioFile, recordStartedAt, error) },
                    { cancelAudioCapture(recorder, recording, audioFile, recordStartedAt) },
                    { stopAndSendAudio(scope, bundle, recorder, recording, audioFile, recordStartedAt, api, uid, busy, staffId, context, error) },
                )
                // Fetches the bundle by thread id right away instead of waiting for the next
                // 12-second poll, then re-syncs the alarms.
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
                    // At most the first five reports from listReports get a send button.
                    for (ri in 0 until minOf(reps.length(), 5)) {
                        val r = reps.getJSONObject(ri)
                        val id = r.optString("id")
                        // Each button shares the report id into the thread and reloads afterwards.
                        // A blank id keeps the button disabled.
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
                // Toggles the picker. Opening it clears the counter target and picks. Closing
                // keeps the picks but drops the counter target.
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
                // Manual refresh for schedule mode, the same request as the chat-mode Refresh.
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

// Starts recording a voice message into the cache dir; returns true if recording is (already) running.
private fun startAudioCapture(
    context: android.content.Context,
    recording: MutableState<Boolean>,
    recorder: MutableState<android.media.MediaRecorder?>,
    audioFile: MutableState<java.io.File?>,
    recordStartedAt: MutableLongState,
    error: MutableState<String?>,
): Boolean {
    // Returns true without touching the recorder when already recording, so repeated presses do
    // not start a second recorder.
    if (recording.value) return true
    return try {
        // A millisecond timestamp in the name keeps each clip in its own file under the app cache
        // dir.
        val f = java.io.File(context.cacheDir, "chat_audio_${System.currentTimeMillis()}.m4a")
        // API 31 (S) and later use the constructor that takes a Context. Older versions fall back
        // to the deprecated no-argument constructor.
        val mr = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }.apply {
            // MediaRecorder requires this order: source, then output format, then encoder and
            // output file, then prepare and start. Calling them out of order throws
            // IllegalStateException.
            setAudioSource(MediaRecorder.AudioSource.MIC)
            // An MPEG-4 container with AAC audio, matching the .m4a name and the "audio/mp4" type
            // used when sending.
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(f.absolutePath)
            prepare()
            start()
        }
        // State is published only after start succeeds, so a failed start leaves no recorder or
        // file recorded here.
        recorder.value = mr
        audioFile.value = f
        // elapsedRealtime is monotonic, so changes to the wall clock do not affect the hold
        // duration checked in stopAndSendAudio.
        recordStartedAt.value = SystemClock.elapsedRealtime()
        recording.value = true
        true
    } catch (e: Exception) {
        // Shows the exception text, or a fixed message when the exception has none, and reports
        // false.
        error.value = e.message ?: "Could not start recording"
        recording.value = false
        false
    }
}

/**
 * Discards the current recording and resets every shared field. With no recorder it only resets
 * the fields and deletes nothing.
 */
private fun cancelAudioCapture(
    recorder: MutableState<android.media.MediaRecorder?>,
    recording: MutableState<Boolean>,
    audioFile: MutableState<java.io.File?>,
    recordStartedAt: MutableLongState,
) {
    // stop can throw, for example right after start with no data. It is ignored so that release
    // and cleanup still run.
    try {
        recorder.value?.stop()
    } catch (_: Exception) {
    }
    // In its own try so a failed stop does not skip releasing the recorder.
    try {
        recorder.value?.release()
    } catch (_: Exception) {
    }
    recorder.value = null
    recording.value = false
    // Deletes the partial clip from the cache before dropping the reference.
    audioFile.value?.delete()
    audioFile.value = null
    // Zero marks no active recording, which stopAndSendAudio reads as a zero-length hold.
    recordStartedAt.value = 0L
}

private fun armMeetingAlarms(context: android.content.Context, b: JSONObject?) {
    // A null bundle, missing thread or missing meetings yields an empty array, so syncFromMeetings
    // is still called.
    val meetings = b?.optJSONObject("thread")?.optJSONArray("meetings") ?: org.json.JSONArray()
    MeetingAlarms.syncFromMeetings(context, meetings)
}

/**
 * Loads the thread through openChat(uid, staffId). It stores the bundle, syncs the alarms and
 * clears the error. Callers launch it without awaiting, so their busy flag clears before the new
 * bundle arrives.
 */
internal fun reload(
    scope: kotlinx.coroutines.CoroutineScope,
    api: SehatApi,
    uid: String,
    staffId: String,
    bundle: MutableState<JSONObject?>,
    context: android.content.Context,
    error: MutableState<String?>,
) {
    scope.launch {
        try {
            // openChat is keyed by staff, not by thread id, so it works before any bundle exists.
            val b = api.openChat(uid, staffId)
            bundle.value = b
            armMeetingAlarms(context, b)
            // Cleared only when both the fetch and the alarm sync succeed.
            error.value = null
        } catch (e: Exception) {
            // The previous bundle stays on screen after a failure.
            error.value = e.message
        }
    }
}

// Null when the thread id is missing or blank.
private fun threadId(bundle: MutableState<JSONObject?>): String? =
    bundle.value?.optJSONObject("thread")?.optString("id")?.takeIf { it.isNotBlank() }

// Stops the running voice recording and sends it to the current thread.
private fun stopAndSendAudio(
    scope: CoroutineScope, bundle: MutableState<JSONObject?>, recorder: MutableState<MediaRecorder?>,
    recording: MutableState<Boolean>, audio: MutableState<File?>, recordingStartedAt: MutableLongState,
    api: SehatApi, uid: String, busy: MutableState<Boolean>,
    staffId: String, context: Context, error: MutableState<String?>
) {
    // Without a loaded thread the recording is thrown away instead of being kept for later.
    val tid = threadId(bundle)
    if (tid == null) {
        cancelAudioCapture(recorder, recording, audio, recordingStartedAt)
        return
    }
    // Hold time in ms. Example: a start at 10_000 and a stop at 10_450 give 450, which is under
    // 600 and is discarded. A start value of 0 gives 0.
    val heldMs = if (recordingStartedAt.longValue > 0L) SystemClock.elapsedRealtime() - recordingStartedAt.longValue else 0L
    // Too short to be a real message; discard it.
    if (heldMs < 600L) {
        cancelAudioCapture(recorder, recording, audio, recordingStartedAt)
        return
    }
    // Stopping, reading and uploading run in one coroutine under busy, which blocks the other
    // actions until the upload ends.
    scope.launch {
        busy.value = true
        try {
            // stop failures are ignored here as in cancelAudioCapture, so the file check below
            // decides whether anything usable was recorded.
            try { recorder.value?.stop() } catch (_: Exception) {}
            recorder.value?.release()
            recorder.value = null
            // The recording UI resets before the upload starts, and the shared fields are cleared
            // so a new recording can begin.
            recording.value = false
            val f = audio.value
            audio.value = null
            recordingStartedAt.longValue = 0L
            // A missing file or one under 32 bytes is deleted and nothing is sent. The finally
            // block still clears busy.
            if (f == null || !f.exists() || f.length() < 32) {
                f?.delete()
                return@launch
            }
            // The whole clip is read into memory, and the cache file is removed before encoding.
            val bytes = f.readBytes()
            f.delete()
            // NO_WRAP gives one Base64 line without line breaks, suitable for embedding in a
            // request body.
            val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            // "audio/mp4" matches the MPEG_4 container set in startAudioCapture.
            api.chatSendAudio(uid, tid, b64, "audio/mp4")
            // Reloads through openChat so the new audio message appears.
            reload(scope, api, uid, staffId, bundle, context, error)
        } catch (e: Exception) {
            error.value = e.message
            // Keeps the mic bar out of the recording state after any failure in stop, read or
            // upload.
            recording.value = false
        } finally {
            // Runs on every path, including the early return for an empty file.
            busy.value = false
        }
    }
}
