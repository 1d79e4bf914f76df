/*
 * Searches guidance articles for uid and shows either the result list or one opened article. The
 * query q keys an effect that refetches items once typing pauses. Tapping a result stores it in
 * open, which swaps the list for the article view. Both the system back and the top-bar back first
 * clear open, and they leave the screen only when no article is shown.
 */
package com.solmetro.patient.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.components.Chip
import com.solmetro.patient.ui.components.ChipVariant
import com.solmetro.patient.ui.theme.FieldShape
import com.solmetro.patient.ui.theme.SehatColors
import kotlinx.coroutines.delay
import org.json.JSONObject

/** Health guidance articles with a search field; tapping an article opens it in full. */
@Composable
fun GuidanceScreen(api: SehatApi, uid: String, onBack: () -> Unit) {
    var q by remember { mutableStateOf("") }
    var items by remember { mutableStateOf<List<JSONObject>?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }
    var open by remember { mutableStateOf<JSONObject?>(null) }

    // Restarted on every keystroke, so the short delay sends only the settled query.
    LaunchedEffect(uid, q) {
        // A blank query is fetched at once, which covers the first load. Typed text waits 300 ms,
        // and the next keystroke cancels the wait, so typing "diab" quickly sends only "diab".
        if (q.isNotBlank()) delay(300)
        try {
            // Surrounding spaces are trimmed, so "  diet " and "diet" request the same results.
            val a = api.guidance(uid, q.trim())
            items = (0 until a.length()).map { a.getJSONObject(it) }
            msg = null
        } catch (e: Exception) {
            // items keeps the last successful list, so old results stay below the error text.
            msg = e.message
        }
    }

    // Back (the arrow or the phone's) closes an open article first.
    BackHandler(enabled = open != null) { open = null }
    ScreenScaffold(title = stringResource(R.string.guidance), onBack = { if (open != null) open = null else onBack() }) {
        Text(stringResource(R.string.guidance_disclaimer), color = SehatColors.mute, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(10.dp))
        val article = open
        // Copied into a local val so the null check smart-casts; the delegated state itself cannot
        // be smart-cast.
        if (article != null) GuidanceArticle(article) else GuidanceList(q, { q = it }, items, msg) { open = it }
    }
}

@Composable
private fun GuidanceList(q: String, onQ: (String) -> Unit, items: List<JSONObject>?, msg: String?, onOpen: (JSONObject) -> Unit) {
    OutlinedTextField(
        value = q,
        onValueChange = onQ,
        label = { Text(stringResource(R.string.guidance_search)) },
        singleLine = true,
        shape = FieldShape,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(12.dp))
    msg?.let { Text(it, color = SehatColors.mute); Spacer(Modifier.height(8.dp)) }
    // Only a loaded, empty list shows the empty text; before the first response items is null and
    // nothing is listed.
    if (items?.isEmpty() == true) Text(stringResource(R.string.guidance_empty), color = SehatColors.mute)
    items?.forEach { g ->
        Surface(
            onClick = { onOpen(g) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = SehatColors.card,
            border = BorderStroke(1.dp, SehatColors.line),
        ) {
            GuidanceItemContent(
                thumb = optTextOrEmpty(g, "thumbnailUrl").ifBlank { null },
                categoryLabel = optTextOrEmpty(g, "category").ifBlank { null },
                json = g,
                preview = optTextOrEmpty(g, "body"),
            )
        }
        Spacer(Modifier.height(12.dp))
    }
}

/** One article in full: picture, category, title and the whole body. */
@Composable
private fun GuidanceArticle(g: JSONObject) {
    val thumb = optTextOrEmpty(g, "thumbnailUrl")
    // No image is requested when the article has no thumbnail URL.
    if (thumb.isNotBlank()) {
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current).data(thumb).crossfade(true).build(),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(12.dp)),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.height(12.dp))
    }
    optTextOrEmpty(g, "category").takeIf { it.isNotBlank() }?.let { Chip(it, ChipVariant.Green); Spacer(Modifier.height(8.dp)) }
    Text(g.optString("title"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = SehatColors.ink)
    Spacer(Modifier.height(10.dp))
    Text(optTextOrEmpty(g, "body"), style = MaterialTheme.typography.bodyLarge, color = SehatColors.ink)
}
