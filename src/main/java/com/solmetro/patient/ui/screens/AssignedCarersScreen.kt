/*
 * Loads the patient's assigned carers as a JSONArray and renders one card per carer with
 * credentials, consent state and a certificate thumbnail, plus a dialog for the full certificate.
 * All screen state lives in remembered MutableStates that are handed down to reloadAssignedCarers
 * and AssignedCarersCardContent, so those helpers and this screen work on the same rows, messages,
 * busy marker and preview URL. The dialog is driven purely by previewCertUrl: any non-blank value
 * opens it.
 */
package com.solmetro.patient.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.solmetro.patient.R
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.components.LinkTextButton
import com.solmetro.patient.ui.components.SehatCard
import com.solmetro.patient.ui.theme.SehatColors
import org.json.JSONArray
import org.json.JSONObject

// Credential keys under "credentials" and their labels; blank ones are left out.
private val credentialKeys = listOf(
    R.string.carer_degree to "degree",
    R.string.carer_specialty to "specialty",
    R.string.carer_experience to "experience",
    R.string.carer_license to "license",
)

/** The carers assigned to the patient, their credentials and certificate, and medicine consent. */
@Composable
fun AssignedCarersScreen(api: SehatApi, uid: String, onBack: () -> Unit) {
    // One scope shared by the load and the card actions; its coroutines are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Null means not loaded yet, which shows neither cards nor the empty message; an empty array
    // shows the empty text.
    val rows = remember { mutableStateOf<JSONArray?>(null) }
    val busyCarerId = remember { mutableStateOf<String?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // An empty string, not null, means no preview is open.
    val previewCertUrl = remember { mutableStateOf("") }

    // Runs once for each uid value, and again if uid changes.
    LaunchedEffect(uid) { reloadAssignedCarers(scope, api, uid, rows, error) }

    ScreenScaffold(title = stringResource(R.string.assigned_carers), onBack = onBack) {
        // msg shows in green and error in red, each followed by an 8dp gap; both can appear at
        // once.
        msg.value?.let { Text(it, color = SehatColors.green); Spacer(Modifier.height(8.dp)) }
        error.value?.let { Text(it, color = SehatColors.red); Spacer(Modifier.height(8.dp)) }
        val list = rows.value
        if (list != null && list.length() == 0) Text(stringResource(R.string.carer_empty), color = SehatColors.mute)
        if (list != null) for (i in 0 until list.length()) {
            val carer = list.getJSONObject(i)
            // A carer without a credentials object gets an empty one, so every credential row
            // comes out blank and is filtered away; e.g. {degree: "X", specialty: ""} gives one
            // row, the degree label with "X".
            val cred = carer.optJSONObject("credentials") ?: JSONObject()
            SehatCard {
                // allowed is true only when medConsent exists and holds boolean true; a missing
                // object or field reads as false. The card receives the screen's own state
                // holders, so its actions can change the list and messages shown here.
                AssignedCarersCardContent(
                    credentialRows = credentialKeys.map { (label, key) -> label to optTextOrEmpty(cred, key) }
                        .filter { it.second.isNotBlank() },
                    assignmentId = optTextOrEmpty(carer, "assignmentId"),
                    allowed = carer.optJSONObject("medConsent")?.optBoolean("allowed") == true,
                    scope = scope,
                    api = api,
                    uid = uid,
                    context = context,
                    cert = optTextOrEmpty(carer, "certificateUrl"),
                    carer = carer,
                    busyCarerId = busyCarerId,
                    msg = msg,
                    rows = rows,
                    error = error,
                    previewCertUrl = previewCertUrl,
                )
            }
            Spacer(Modifier.height(12.dp))
        }
    }

    // The full certificate image; closing clears previewCertUrl.
    if (previewCertUrl.value.isNotBlank()) {
        // Both the dialog's dismiss and the back link reset the URL, which removes the dialog on
        // the next recomposition.
        val close = { previewCertUrl.value = "" }
        Dialog(onDismissRequest = close) {
            Surface(shape = RoundedCornerShape(20.dp), color = SehatColors.card) {
                Column(Modifier.padding(16.dp)) {
                    Text(stringResource(R.string.carer_certificate), style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold, color = SehatColors.ink)
                    Spacer(Modifier.height(10.dp))
                    // Fit with a 480dp height cap scales the whole certificate into view instead
                    // of cropping it, unlike the 140dp cropped thumbnail.
                    AsyncImage(
                        model = ImageRequest.Builder(context).data(previewCertUrl.value).crossfade(true).build(),
                        contentDescription = stringResource(R.string.carer_certificate),
                        modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp).clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Fit,
                    )
                    LinkTextButton(stringResource(R.string.back), close)
                }
            }
        }
    }
}

/** The certificate thumbnail inside the card; tapping the card opens the full preview. */
@Composable
fun CertificatePreviewContent(context: Context, certURL: String) {
    // Fills the card width at a fixed 140dp and crops the image to that box; the green label
    // underneath is plain text with no click of its own.
    Column {
        AsyncImage(
            model = ImageRequest.Builder(context).data(certURL).crossfade(true).build(),
            contentDescription = stringResource(R.string.carer_certificate),
            modifier = Modifier.fillMaxWidth().height(140.dp),
            contentScale = ContentScale.Crop,
        )
        Text(
            stringResource(R.string.carer_view_certificate),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
            color = SehatColors.green,
        )
    }
}

/**
 * Label for the grant action only; the click, and the choice between granting and revoking, belong
 * to the caller.
 */
@Composable
fun GrantConsentLabel() {
    Text(stringResource(R.string.carer_med_allow), fontWeight = FontWeight.SemiBold)
}

/**
 * Counterpart label for revoking consent, again text only.
 */
@Composable
fun RevokeConsentLabel() {
    Text(stringResource(R.string.carer_med_revoke), fontWeight = FontWeight.SemiBold)
}
