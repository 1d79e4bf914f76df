/*
 * Loads the care notes for uid once per uid and shows each one as a card with its author and
 * creation date. The list state starts as null, so only the header shows while the load runs. An
 * empty array shows the empty text. A failed load keeps the list null and shows only the exception
 * message.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.solmetro.patient.R
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.components.SehatCard
import com.solmetro.patient.ui.theme.SehatColors
import org.json.JSONObject

/** Notes the care team wrote for the patient, in the order the server gives them. */
@Composable
fun CareNotesScreen(api: SehatApi, uid: String, onBack: () -> Unit) {
    var notes by remember { mutableStateOf<List<JSONObject>?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }

    // Keyed on uid, so switching patient reloads the notes. A failure leaves notes as they were
    // and sets only msg.
    LaunchedEffect(uid) {
        try {
            val a = api.careNotes(uid)
            notes = (0 until a.length()).map { a.getJSONObject(it) }
        } catch (e: Exception) {
            msg = e.message
        }
    }

    ScreenScaffold(title = stringResource(R.string.care_notes), onBack = onBack) {
        msg?.let { Text(it, color = SehatColors.mute); Spacer(Modifier.height(8.dp)) }
        // Only a loaded, empty list shows this text; null (still loading or failed) shows nothing.
        if (notes?.isEmpty() == true) Text(stringResource(R.string.care_notes_empty), color = SehatColors.mute)
        notes?.forEach { n ->
            val at = optTextOrEmpty(n, "createdAt")
            SehatCard {
                // Date text that neither ISO parse in formatDisplayDate accepts is shown as
                // written, and a blank createdAt gives an empty date.
                CareNotesCardContent(n, optTextOrEmpty(n, "authorName"), if (at.isBlank()) "" else formatDisplayDate(at))
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}
