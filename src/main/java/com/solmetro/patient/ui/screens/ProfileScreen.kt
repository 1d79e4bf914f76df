/*
 * Draws the profile page and keeps all of its editable state local. On entry, and whenever uid
 * changes, a LaunchedEffect loads the account JSON through api.me, which fills the email row and
 * pre-fills the name field. Saving the name runs api.updateProfile in a coroutine guarded by busy.
 * A doctor code is handed to onCodeSubmit, and the card shows whatever Result
 * DoctorOverlay.outcome holds. Load errors and save results share the one msg line at the top.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solmetro.patient.BuildConfig
import com.solmetro.patient.DoctorOverlay
import com.solmetro.patient.R
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.components.LinkTextButton
import com.solmetro.patient.ui.components.PrimaryButton
import com.solmetro.patient.ui.components.SehatCard
import com.solmetro.patient.ui.theme.FieldShape
import com.solmetro.patient.ui.theme.SehatColors
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Profile: account details from /patient/me, name edit, doctor code, build and update check, sign out. */
@Composable
fun ProfileScreen(
    api: SehatApi,
    uid: String,
    onCodeSubmit: (String) -> Unit,
    onCheckForUpdates: () -> Unit,
    onSignOut: () -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Resolved during composition because stringResource cannot be called inside the save
    // coroutine.
    val savedOk = stringResource(R.string.saved_ok)
    var me by remember { mutableStateOf<JSONObject?>(null) }
    var name by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(uid) {
        // The outcome of a code entered on an earlier visit is not shown again.
        DoctorOverlay.outcome.value = null
        try {
            val m = api.me(uid)
            me = m
            // optString gives "" when "name" is absent, which keeps Save disabled until a name is
            // typed.
            name = m.optString("name")
        } catch (e: Exception) {
            // A null exception message leaves the msg line undrawn.
            msg = e.message
        }
    }

    ScreenScaffold(title = stringResource(R.string.profile), onBack = onBack) {
        msg?.let { Text(it, color = SehatColors.mute); Spacer(Modifier.height(8.dp)) }
        SehatCard {
            // The email row appears only once me has loaded and its email is non-blank.
            me?.optString("email")?.takeIf { it.isNotBlank() }?.let {
                Text(stringResource(R.string.email), color = SehatColors.mute)
                Text(it, color = SehatColors.ink, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
            }
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(stringResource(R.string.name)) },
                singleLine = true,
                shape = FieldShape,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(10.dp))
            // busy blocks a second save while one is running, and whitespace-only names are
            // refused. Only the trimmed name is sent, while the field keeps what was typed. msg is
            // cleared first so an older error or success line does not sit beside the new attempt.
            PrimaryButton(stringResource(R.string.save), enabled = !busy && name.isNotBlank(), onClick = {
                busy = true; msg = null
                scope.launch {
                    try {
                        api.updateProfile(uid, name.trim())
                        msg = savedOk
                    } catch (e: Exception) {
                        msg = e.message
                    } finally {
                        // Runs whether updateProfile succeeds or throws, so busy is reset either
                        // way.
                        busy = false
                    }
                }
            })
        }
        Spacer(Modifier.height(12.dp))
        SehatCard {
            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                label = { Text(stringResource(R.string.otp_code)) },
                singleLine = true,
                shape = FieldShape,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(10.dp))
            // The field empties as soon as the code is handed off, whatever the outcome turns out
            // to be.
            PrimaryButton(stringResource(R.string.btn_continue), enabled = code.isNotBlank(), onClick = {
                onCodeSubmit(code)
                code = ""
            })
            DoctorOverlay.outcome.value?.let {
                // A failed Result shows its exception message in red; a successful one shows the
                // saved_ok text in green.
                Text(it.exceptionOrNull()?.message ?: stringResource(R.string.saved_ok), color = if (it.isSuccess) SehatColors.green else SehatColors.red)
            }
        }
        Spacer(Modifier.height(12.dp))
        SehatCard {
            // VERSION_NAME is formatted into the build_label string.
            Text(stringResource(R.string.build_label, BuildConfig.VERSION_NAME), color = SehatColors.mute)
            LinkTextButton(stringResource(R.string.check_update), onCheckForUpdates)
        }
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = onSignOut, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.sign_out), color = SehatColors.red)
        }
    }
}
