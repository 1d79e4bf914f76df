/*
 * Fetches this patient's personalized guidance in English or Urdu and shows it in one card. The
 * language follows the default locale, so if the screen recomposes under a different language, the
 * effect's key changes and the guidance is fetched again. PersonalizedContent chooses between the
 * written guidance and an empty state. The written guidance has an optional title and an
 * author-and-date line, and the empty state is used whenever the body is blank. A load failure
 * shows its message and draws no card.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solmetro.patient.R
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.components.SehatCard
import com.solmetro.patient.ui.theme.SehatColors
import java.util.Locale
import org.json.JSONObject

/** The guidance the care team wrote for this patient, in the app's language, or an empty state. */
@Composable
fun PersonalizedShellScreen(api: SehatApi, uid: String, onBack: () -> Unit) {
    // The app applies its language to the default locale.
    val lang = if (Locale.getDefault().language == "ur") "ur" else "en"
    // Stays null until the reply arrives. No card is drawn before then, nor after a first failure.
    var g by remember { mutableStateOf<JSONObject?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }

    // Keyed on uid and lang, so a change to either restarts the fetch.
    LaunchedEffect(uid, lang) {
        try {
            g = api.personalizedGuidance(uid, lang)
        } catch (e: Exception) {
            // A failed refetch leaves any earlier guidance in place and shows the message above
            // it.
            msg = e.message
        }
    }

    ScreenScaffold(title = stringResource(R.string.personalized), onBack = onBack) {
        msg?.let { Text(it, color = SehatColors.mute); Spacer(Modifier.height(8.dp)) }
        g?.let { PersonalizedContent(it) }
    }
}

/** The plan with its author and date, or the empty state when it has no body. */
@Composable
private fun PersonalizedContent(p: JSONObject) {
    // A blank or missing body selects the empty state, even when a title is present.
    val body = optTextOrEmpty(p, "body")
    SehatCard {
        if (body.isBlank()) {
            Text(stringResource(R.string.personalized_empty_title), style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold, color = SehatColors.ink)
            Spacer(Modifier.height(6.dp))
            Text(stringResource(R.string.personalized_empty_body), color = SehatColors.mute)
            Spacer(Modifier.height(6.dp))
            Text(stringResource(R.string.personalized_later), color = SehatColors.mute, style = MaterialTheme.typography.bodySmall)
        } else {
            // The title and its spacing appear only when the title is non-blank.
            optTextOrEmpty(p, "title").takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = SehatColors.ink)
                Spacer(Modifier.height(8.dp))
            }
            Text(body, style = MaterialTheme.typography.bodyLarge, color = SehatColors.ink)
            Spacer(Modifier.height(10.dp))
            val at = optTextOrEmpty(p, "updatedAt")
            // The author name is always included, as an empty string when it is missing. The date
            // follows only when updatedAt is present.
            Text(
                stringResource(R.string.personalized_from, optTextOrEmpty(p, "authorName")) +
                    if (at.isBlank()) "" else " · " + formatDisplayDate(at),
                color = SehatColors.mute, style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(6.dp))
            Text(stringResource(R.string.personalized_disclaimer), color = SehatColors.mute, style = MaterialTheme.typography.bodySmall)
        }
    }
}
