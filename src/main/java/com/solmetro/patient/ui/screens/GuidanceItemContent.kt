/*
 * Renders the body of one guidance card as a vertical stack: an optional cropped thumbnail, an
 * optional green category chip, a bold title read from the JSON object, a shortened preview, a
 * divider and a localized "open" label with an arrow. Each optional part brings its own spacer, so
 * a missing thumbnail or category leaves no gap. Reading the title can throw, and the preview must
 * not be null.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage
import coil.request.ImageRequest

import com.solmetro.patient.R
import com.solmetro.patient.ui.components.Chip
import com.solmetro.patient.ui.components.ChipVariant
import com.solmetro.patient.ui.theme.SehatColors

import org.json.JSONObject

@Composable
internal fun GuidanceItemContent(
    thumb: String?,
    categoryLabel: String?,
    json: JSONObject,
    preview: String?,
) = Column(Modifier.padding(12.dp)) {
    // The image and its spacer appear only when thumb is non-null; a null contentDescription tells
    // accessibility services to skip the image.
    thumb?.let {
        val ctx = LocalContext.current
        AsyncImage(
            model = ImageRequest.Builder(ctx).data(it).crossfade(true).build(),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().height(156.dp).clip(RoundedCornerShape(12.dp)),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.height(10.dp))
    }
    categoryLabel?.let {
        Chip(it, ChipVariant.Green)
        Spacer(Modifier.height(8.dp))
    }
    // JSONObject.getString throws a JSONException when "title" is absent, so every item passed
    // here needs that key.
    Text(json.getString("title"), style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.Bold, color = SehatColors.ink)
    Spacer(Modifier.height(8.dp))
    // Preview is cut to 160 characters, with an ellipsis when longer
    val body = preview!!.take(160) + if (preview.length > 160) "…" else ""
    Text(body, style = MaterialTheme.typography.bodySmall, color = SehatColors.mute)
    Spacer(Modifier.height(12.dp))
    HorizontalDivider(color = SehatColors.line)
    Spacer(Modifier.height(10.dp))
    // This composable attaches no click handling of its own; the label only reads as a call to
    // action.
    Text(
        "${stringResource(R.string.guidance_open)} →",
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.SemiBold,
        color = SehatColors.green,
    )
}
