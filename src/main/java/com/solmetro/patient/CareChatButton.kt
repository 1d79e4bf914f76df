package com.solmetro.patient

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.solmetro.patient.push.CareAlertUi

/** Confirm button of the care alert popup: clears the popup and opens the matching chat route. */
@Composable
fun CareChatButton(
    activity: MainActivity,
    isMeeting: Boolean,
    carePopup: MutableState<CareAlertUi?>
) {
    // The click handler is rebuilt only when activity or isMeeting changes.
    val onClick = remember(activity, isMeeting) {
        {
            // Clears the popup before routing, so it does not stay up over the chat. Route names
            // must match the navigation graph.
            carePopup.value = null
            activity.openRouteState.value =
                if (isMeeting) "schedule_chat" else "care_chat"
        }
    }
    TextButton(onClick = onClick, content = {
        Text(text = "Open chat")
    })
}
