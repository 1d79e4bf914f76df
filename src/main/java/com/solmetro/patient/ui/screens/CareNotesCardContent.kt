/*
 * Draws the body of a care-notes card: a fixed-size icon bubble on the left, and beside it the
 * note text taken from the JSON object's "note" field over a muted attribution line. The caller
 * passes the parsed JSON plus the sender name and time text already formatted.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solmetro.patient.R
import com.solmetro.patient.ui.components.IconBubble
import com.solmetro.patient.ui.theme.SehatColors

import org.json.JSONObject

@Composable
internal fun CareNotesCardContent(n: JSONObject, fromName: String, whenText: String) {
    // Top alignment keeps the bubble level with the first line of a note that wraps.
    Row(verticalAlignment = Alignment.Top) {
        IconBubble(
            icon = Icons.Outlined.Description,
            size = 44.dp,
            iconSize = 22.dp,
            shape = RoundedCornerShape(14.dp),
        )
        Spacer(Modifier.width(12.dp))
        // Weight gives the text column whatever width remains after the 44dp bubble and 12dp
        // spacer, so long notes wrap.
        Column(Modifier.weight(1f)) {
            // A missing "note" key gives an empty string from optString, not an exception.
            Text(
                text = n.optString("note"),
                style = MaterialTheme.typography.bodyLarge.copy(fontSize = 17.sp, lineHeight = 24.650002f.sp),
                color = SehatColors.ink,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = buildString {
                    append(stringResource(R.string.care_notes_from, fromName))
                    // A blank whenText drops the separator too, so no dangling " · " is left.
                    if (whenText.isNotBlank()) { append(" · "); append(whenText) }
                },
                color = SehatColors.mute, style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
