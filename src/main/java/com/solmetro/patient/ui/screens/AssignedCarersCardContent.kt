/*
 * Renders the body of one carer's card inside the caller's Column: a header with icon, name, role
 * chip and medication-permission status, then an optional box of credential rows, a consent button
 * and a certificate section. What appears depends on the JSON carer record and the `allowed`,
 * `assignmentId` and `cert` values passed in. All mutable state comes from the caller as
 * MutableState holders. The grant and revoke buttons launch `grantCarerConsent` or
 * `revokeCarerConsent` on the caller's scope and pass along `busyCarerId`, `msg`, `rows` and
 * `error` for those calls to update. Tapping an image certificate only writes its URL into
 * `previewCertUrl`, leaving the preview itself to whoever observes that state.
 */
package com.solmetro.patient.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solmetro.patient.R
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.components.ChipVariant
import com.solmetro.patient.ui.components.Chip
import com.solmetro.patient.ui.components.IconBubble
import com.solmetro.patient.ui.theme.SehatColors
import com.solmetro.patient.ui.theme.ButtonShape
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * As a ColumnScope extension, every top-level element here is emitted directly as a sibling child
 * of the caller's Column, so the spacers between sections set the vertical rhythm of the whole
 * card.
 */
@Composable
internal fun ColumnScope.AssignedCarersCardContent(
    credentialRows: List<Pair<Int, String>>,
    assignmentId: String,
    allowed: Boolean,
    scope: CoroutineScope,
    api: SehatApi,
    uid: String,
    context: Context,
    cert: String,
    carer: JSONObject,
    busyCarerId: MutableState<String?>,
    msg: MutableState<String?>,
    rows: MutableState<JSONArray?>,
    error: MutableState<String?>,
    previewCertUrl: MutableState<String>,
) {
    // Top alignment keeps the icon bubble pinned to the first line when the name or status text
    // wraps onto several lines.
    Row(verticalAlignment = Alignment.Top) {
        IconBubble(
            icon = Icons.Outlined.Badge,
            size = 44.dp,
            iconSize = 22.dp,
            shape = RoundedCornerShape(14.dp),
        )
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives this column all the width left after the 44dp bubble and 12dp spacer, so
        // long text wraps instead of overflowing the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // org.json's optString yields an empty string for a missing key, so a record
                // without a name renders a blank title rather than throwing.
                Text(
                    text = carer.optString("name"),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    color = SehatColors.ink,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(8.dp))
                // A role that is missing or only whitespace falls back to the label "CARE".
                Chip(carer.optString("role").ifBlank { "CARE" }, ChipVariant.Green)
            }
            Spacer(Modifier.height(4.dp))
            // The same `allowed` flag picks both the message and its colour: green for allowed,
            // muted for blocked.
            Text(
                text = stringResource(
                    if (allowed) R.string.carer_med_allowed else R.string.carer_med_blocked,
                ),
                style = MaterialTheme.typography.bodySmall,
                color = if (allowed) SehatColors.green else SehatColors.mute,
            )
        }
    }

    // When there are no credentials the whole block is skipped, including its leading spacer, so
    // no empty bordered box appears.
    if (credentialRows.isNotEmpty()) {
        Spacer(Modifier.height(12.dp))
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = SehatColors.background,
            border = BorderStroke(1.dp, SehatColors.line),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
                // Gaps go only between rows. With three rows, lastIndex is 2, so spacers follow i
                // = 0 and 1 and none trails the last row.
                credentialRows.forEachIndexed { i, (label, value) ->
                    AssignedCarersCredentialRowContent(label, value)
                    if (i < credentialRows.lastIndex) {
                        Spacer(Modifier.height(10.dp))
                    }
                }
            }
        }
    }

    // The consent button is shown only for a non-blank assignment id, because both consent calls
    // are keyed by it and it is also what `busyCarerId` is compared against.
    if (assignmentId.isNotBlank()) {
        Spacer(Modifier.height(12.dp))
        // Disable the consent button while a request for this assignment is in flight
        val consentBusy = busyCarerId.value == assignmentId
        // Allowed carers get an outlined revoke button; blocked ones get a filled grant button.
        // Both pass the same state holders and scope.
        if (allowed) {
            OutlinedButton(
                onClick = {
                    scope.launch {
                        revokeCarerConsent(
                            assignmentId = assignmentId,
                            api = api,
                            uid = uid,
                            context = context,
                            busyId = busyCarerId,
                            msg = msg,
                            scope = scope,
                            rows = rows,
                            error = error,
                        )
                    }
                },
                enabled = !consentBusy,
                shape = ButtonShape,
                border = BorderStroke(1.5.dp, SehatColors.greenDark),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = SehatColors.green,
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
            ) {
                RevokeConsentLabel()
            }
        } else {
            Button(
                onClick = {
                    scope.launch {
                        grantCarerConsent(
                            assignmentId = assignmentId,
                            api = api,
                            uid = uid,
                            context = context,
                            busyCarerId = busyCarerId,
                            msg = msg,
                            scope = scope,
                            rows = rows,
                            error = error,
                        )
                    }
                },
                enabled = !consentBusy,
                shape = ButtonShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = SehatColors.green,
                    contentColor = SehatColors.onPrimary,
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
            ) {
                GrantConsentLabel()
            }
        }
    }

    // The certificate section, with its divider and heading, appears only when a certificate
    // string is present.
    if (cert.isNotBlank()) {
        Spacer(Modifier.height(14.dp))
        HorizontalDivider(color = SehatColors.line)
        Spacer(Modifier.height(12.dp))
        Text(
            text = stringResource(R.string.carer_certificate),
            style = MaterialTheme.typography.titleSmall,
            color = SehatColors.ink,
        )
        Spacer(Modifier.height(8.dp))
        // The match is a case-insensitive substring test anywhere in the string, so "file.PDF" or
        // "a.pdf?x=1" both get the on-file note instead of an image preview. Everything else is
        // treated as an image.
        if (cert.contains(".pdf", ignoreCase = true)) {
            Text(
                text = stringResource(R.string.carer_certificate_on_file),
                style = MaterialTheme.typography.bodySmall,
                color = SehatColors.mute,
            )
        } else {
            // Tapping the card opens the certificate image preview
            Surface(
                onClick = { previewCertUrl.value = cert },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = SehatColors.card,
                shadowElevation = 2.dp,
                border = BorderStroke(1.dp, SehatColors.line),
            ) {
                // The card's size and content come from CertificatePreviewContent, given the same
                // certificate string that a tap stores in `previewCertUrl`.
                CertificatePreviewContent(context = context, certURL = cert)
            }
        }
    }
}
