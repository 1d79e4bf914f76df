/*
 * Records today's vital readings, and each card posts its own reading through the api. Every save
 * button goes through save, which clears the shared message, runs the card's block on the
 * remembered scope and stores the result paired with that button's label resource id. Msg shows
 * the text only under the button whose id matches, so at most one result is visible at a time.
 * Parsing happens inside each block, so input that fails to parse never reaches the api.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.solmetro.patient.R
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.components.LinkTextButton
import com.solmetro.patient.ui.components.PrimaryButton
import com.solmetro.patient.ui.components.SehatCard
import com.solmetro.patient.ui.theme.FieldShape
import com.solmetro.patient.ui.theme.SehatColors
import kotlinx.coroutines.launch

// Glucose context codes sent as glucoseContext, with their labels.
private val glucoseContexts = listOf(
    "FASTING" to R.string.ctx_fasting,
    "BEFORE_MEAL" to R.string.ctx_before_meal,
    "AFTER_MEAL" to R.string.ctx_after_meal,
    "RANDOM" to R.string.ctx_random,
)

/**
 * Today's check-up: blood pressure (+ optional pulse), glucose with context, weight, SpO2,
 * temperature, activity minutes, or "nothing to record today". Each save parses its fields first,
 * so an empty or non-numeric required field shows the parse error and sends nothing.
 */
@Composable
fun CheckupScreen(api: SehatApi, uid: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Resolved during composition because stringResource cannot be called from the coroutine that
    // writes msg. savedOk is also the success marker that Msg compares against.
    val savedOk = stringResource(R.string.saved_ok)
    val needNumber = stringResource(R.string.checkup_need_number)
    val systolic = remember { mutableStateOf("") }
    val diastolic = remember { mutableStateOf("") }
    val pulse = remember { mutableStateOf("") }
    val glucose = remember { mutableStateOf("") }
    // Defaults to FASTING, the first entry.
    val glucoseCtx = remember { mutableStateOf(glucoseContexts.first().first) }
    val weight = remember { mutableStateOf("") }
    val spo2 = remember { mutableStateOf("") }
    val temperature = remember { mutableStateOf("") }
    val activity = remember { mutableStateOf("") }
    // The message and the save button (by its label) it belongs to.
    var msg by remember { mutableStateOf<Pair<Int, String>?>(null) }

    // Clears msg before launching, so an earlier result disappears while the save runs. Example:
    // "12a" in systolic throws NumberFormatException in toInt, which becomes the need-number text
    // under the blood-pressure button.
    fun save(label: Int, block: suspend () -> Unit) {
        msg = null
        scope.launch {
            msg = try {
                block()
                label to savedOk
            } catch (e: NumberFormatException) {
                label to needNumber
            } catch (e: Exception) {
                // Other failures show the exception message, or toString() when the message is
                // null.
                label to (e.message ?: e.toString())
            }
        }
    }

    @Composable
    fun Msg(label: Int) {
        msg?.takeIf { it.first == label }?.let {
            Spacer(Modifier.height(6.dp))
            // Green only when the text equals the success string; every other result is red.
            Text(it.second, color = if (it.second == savedOk) SehatColors.green else SehatColors.red,
                style = MaterialTheme.typography.bodySmall)
        }
    }

    @Composable
    fun SaveButton(label: Int, block: suspend () -> Unit) {
        Spacer(Modifier.height(10.dp))
        // The label id is both the button text and the key for this button's message.
        PrimaryButton(stringResource(label), onClick = { save(label, block) })
        Msg(label)
    }

    ScreenScaffold(title = stringResource(R.string.start_checkup), onBack = onBack) {
        SehatCard {
            NumberField(systolic, R.string.systolic)
            NumberField(diastolic, R.string.diastolic)
            NumberField(pulse, R.string.pulse)
            SaveButton(R.string.save_bp) {
                // trim allows surrounding spaces, so " 120 " parses as 120. Blank or "120.5"
                // throws NumberFormatException, and then nothing is posted.
                val sys = systolic.value.trim().toInt()
                val dia = diastolic.value.trim().toInt()
                // Pulse is optional: blank sends null, anything else must be a number.
                val p = pulse.value.trim().takeIf { it.isNotEmpty() }?.toInt()
                api.postBp(uid, sys, dia, p)
            }
        }
        Spacer(Modifier.height(12.dp))
        SehatCard {
            NumberField(glucose, R.string.glucose, decimal = true)
            Spacer(Modifier.height(6.dp))
            Text(stringResource(R.string.glucose_context), color = SehatColors.ink)
            glucoseContexts.forEach { (code, label) ->
                // The whole row (radio and label) picks the context.
                Row(Modifier.selectable(glucoseCtx.value == code) { glucoseCtx.value = code }, verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = glucoseCtx.value == code, onClick = { glucoseCtx.value = code })
                    Text(stringResource(label))
                }
            }
            SaveButton(R.string.save_glucose) { postGlucoseReading(api, uid, glucose, glucoseCtx) }
        }
        Spacer(Modifier.height(12.dp))
        SehatCard {
            NumberField(weight, R.string.weight, decimal = true)
            SaveButton(R.string.save_weight) { postWeightReading(api, uid, weight) }
        }
        Spacer(Modifier.height(12.dp))
        SehatCard {
            NumberField(spo2, R.string.spo2, decimal = true)
            SaveButton(R.string.save_spo2) { api.postSpo2(uid, spo2.value.trim().toDouble()) }
        }
        Spacer(Modifier.height(12.dp))
        SehatCard {
            NumberField(temperature, R.string.temperature, decimal = true)
            SaveButton(R.string.save_temp) { api.postTemperature(uid, temperature.value.trim().toDouble()) }
        }
        Spacer(Modifier.height(12.dp))
        SehatCard {
            NumberField(activity, R.string.activity_minutes)
            // Activity minutes must be a whole number; "30.5" fails toInt.
            SaveButton(R.string.save_activity) { api.postActivity(uid, activity.value.trim().toInt()) }
        }
        Spacer(Modifier.height(12.dp))
        // Uses the same save path, keyed by the nothing_today string id, so its result shows only
        // under this link.
        LinkTextButton(stringResource(R.string.nothing_today)) { save(R.string.nothing_today) { api.nothingToRecord(uid) } }
        Msg(R.string.nothing_today)
    }
}

/**
 * The keyboard type is only a hint and any text can still be typed, which is why each save parses
 * its fields and catches NumberFormatException.
 */
@Composable
private fun NumberField(state: MutableState<String>, label: Int, decimal: Boolean = false) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(stringResource(label)) },
        singleLine = true,
        shape = FieldShape,
        keyboardOptions = KeyboardOptions(keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Number),
        modifier = Modifier.fillMaxWidth(),
    )
}
