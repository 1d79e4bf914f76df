/*
 * Lays out the optional-channel controls inside a caller's column: a test-push button and a
 * two-step WhatsApp opt-in. All state is owned by the caller: the phone and code fields write into
 * `waPhone` and `waCode`, and every action reports its outcome through `msg`. Each button launches
 * a coroutine on the caller-supplied `scope`, so the click handler returns at once and the work
 * runs outside composition. The opt-in is meant to be used in order: send a code to the entered
 * phone, then type the code and verify it.
 */
package com.solmetro.patient.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.theme.SehatColors
import com.solmetro.patient.ui.theme.ButtonShape
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Optional channels on [PreferencesScreen] (test push + WhatsApp opt-in). */
@Composable
internal fun ColumnScope.PreferencesColumnContent(
    scope: CoroutineScope,
    context: Context,
    notifPermission: ManagedActivityResultLauncher<String, Boolean>,
    api: SehatApi,
    uid: String,
    solidBtnColors: ButtonColors,
    waPhone: MutableState<String>,
    waCode: MutableState<String>,
    msg: MutableState<String?>,
) {
    Text("Optional channels",
        color = SehatColors.green, fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleSmall)
    Spacer(Modifier.height(8.dp))
    Text("Test push on this device", color = SehatColors.ink,
        style = MaterialTheme.typography.labelLarge)
    Spacer(Modifier.height(6.dp))
    // `enableTestPush` gets the permission launcher and `msg`, so the permission request and any
    // status message are left to that function.
    Button(
        onClick = {
            scope.launch { enableTestPush(api, uid, context, notifPermission, msg) }
        },
        modifier = Modifier.fillMaxWidth().height(48.dp),
        shape = ButtonShape, colors = solidBtnColors,
    ) { Text("Enable push + send test") }

    Spacer(Modifier.height(14.dp))
    HorizontalDivider(color = SehatColors.line)
    Spacer(Modifier.height(12.dp))

    Text("WhatsApp opt-in", color = SehatColors.ink,
        style = MaterialTheme.typography.labelLarge)
    Spacer(Modifier.height(6.dp))
    // Typing goes straight into the caller's `waPhone` state, so the buttons below read whatever
    // is current when pressed. Nothing here checks the number against the E.164 format named in
    // the label.
    OutlinedTextField(
        value = waPhone.value, onValueChange = { waPhone.value = it },
        modifier = Modifier.fillMaxWidth(), label = { Text("Phone (E.164)") },
        singleLine = true, shape = ButtonShape,
    )
    Spacer(Modifier.height(8.dp))
    // The state holders themselves are passed rather than their values, so `startWaOptIn` reads
    // the phone at run time.
    Button(
        onClick = {
            scope.launch { startWaOptIn(api, uid, waPhone, waCode, msg) }
        },
        modifier = Modifier.fillMaxWidth().height(48.dp),
        shape = ButtonShape, colors = solidBtnColors,
    ) { Text("Send WhatsApp code") }
    Spacer(Modifier.height(8.dp))
    // Any entered text is accepted: length and digits are not checked before the verify call uses
    // it.
    OutlinedTextField(
        value = waCode.value, onValueChange = { waCode.value = it },
        modifier = Modifier.fillMaxWidth(), label = { Text("6-digit code") },
        singleLine = true, shape = ButtonShape,
    )
    Spacer(Modifier.height(8.dp))
    Button(
        onClick = {
            scope.launch {
                // Because `waTest` runs only after `waVerify` returns, a failed verification
                // throws before any test is sent. The catch then puts the exception message into
                // `msg`, which may be null since `msg` holds a nullable String.
                try {
                    api.waVerify(uid, waPhone.value, waCode.value)
                    val t = api.waTest(uid)
                    // Reaching this line already means verification succeeded, so the message only
                    // adds the test reply's `ok` flag.
                    msg.value = "WhatsApp verified · test ok=${t.optBoolean("ok")}"
                } catch (e: Exception) { msg.value = e.message }
            }
        },
        modifier = Modifier.fillMaxWidth().height(48.dp),
        shape = ButtonShape, colors = solidBtnColors,
    ) { Text("Verify + send test WhatsApp") }
}
