/*
 * Renders the body of one staff row card inside a column and picks one of three layouts from the
 * flags it is given: a chat row, a row with a scheduled meeting, or a row with neither. Every
 * open-style button calls onOpen with the row's staffId and false. In the meeting layout, cancel
 * and reschedule launch cancelMeeting or rescheduleMeeting in the caller's scope. The shared
 * busyId, rows and error states are handed to those helpers as they are. While busyId holds any
 * value, both meeting buttons are disabled.
 */
package com.solmetro.patient.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.theme.SehatColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Card content for one staff row: a plain "open" button for chats, meeting
 * actions when a meeting is scheduled, otherwise an "open" button.
 */
@Suppress("FunctionName")
@Composable
internal fun ColumnScope.ScheduleChatListRowContent(
    r: JSONObject,
    isChat: Boolean,
    onOpen: (String, Boolean) -> Unit,
    meeting: JSONObject?,
    threadId: String,
    scope: CoroutineScope,
    api: SehatApi,
    uid: String,
    context: Context,
    busyId: MutableState<String?>,
    rows: MutableState<JSONArray?>,
    error: MutableState<String?>,
) {
    // The name is read with optString, so a row without staffName shows empty text instead of
    // throwing.
    Text(
        text = r.optString("staffName"),
        color = SehatColors.ink,
        fontWeight = FontWeight.Bold,
    )
    // isChat is checked first, so a chat row never shows meeting actions even when meeting is
    // non-null.
    if (isChat) {
        Spacer(Modifier.height(8.dp))
        // getString runs only when the button is clicked, so a row missing staffId throws a
        // JSONException at that moment, not while it is drawn.
        Button(
            onClick = { onOpen(r.getString("staffId"), false) },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = SehatColors.green),
            content = { Text("Open chat") },
        )
    } else if (meeting != null) {
        Spacer(Modifier.height(4.dp))
        // localDate is cut to its first ten characters, so any longer string keeps only its
        // leading part. A missing localDate or slotHhmm becomes empty text through optString.
        Text(
            text = "Meeting: " +
                meeting.optString("localDate").take(10) +
                " " +
                meeting.optString("slotHhmm"),
            color = SehatColors.green,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The button is enabled only while busyId is null, which blocks a second cancel or
            // reschedule from any row sharing that state. A missing meeting id reads as empty, so
            // the blank check turns the click into a no-op.
            Button(
                onClick = {
                    val mid = meeting.optString("id")
                    if (mid.isNotBlank() && threadId.isNotBlank()) {
                        // The coroutine runs in the scope passed in, so its lifetime follows that
                        // scope rather than this composable.
                        scope.launch {
                            // Only this variant gets rows and scope, so the row list can be
                            // changed after cancelling.
                            cancelMeeting(
                                api,
                                uid,
                                threadId,
                                mid,
                                context,
                                busyId,
                                scope,
                                rows,
                                error,
                            )
                        }
                    }
                },
                enabled = busyId.value == null,
                colors = ButtonDefaults.buttonColors(containerColor = SehatColors.red),
                content = { Text("Cancel meeting") },
            )
            // staffId is read before the blank check, so a row without it throws on click even
            // when the meeting id is blank.
            Button(
                onClick = {
                    val mid = meeting.optString("id")
                    val sid = r.getString("staffId")
                    if (mid.isNotBlank() && threadId.isNotBlank()) {
                        // The staff id was captured before launch, so the coroutine does not read
                        // the row again.
                        scope.launch {
                            // Unlike the plain cancel, this gets onOpen and the staff id but not
                            // rows.
                            rescheduleMeeting(
                                api,
                                uid,
                                threadId,
                                mid,
                                context,
                                onOpen,
                                sid,
                                busyId,
                                error,
                            )
                        }
                    }
                },
                enabled = busyId.value == null,
                colors = ButtonDefaults.buttonColors(containerColor = SehatColors.green),
                content = { Text("Reschedule") },
            )
        }
        // Opens the thread without touching the meeting, and stays enabled while busyId is set.
        TextButton(
            onClick = { onOpen(r.getString("staffId"), false) },
            content = { Text("Open") },
        )
    } else {
        // This has the same callback and arguments as the chat button. Only the label differs.
        Button(
            onClick = { onOpen(r.getString("staffId"), false) },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = SehatColors.green),
            content = { Text("Propose times") },
        )
    }
}
