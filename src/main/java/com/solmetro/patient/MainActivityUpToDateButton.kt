/*
 * OK button that dismisses the up-to-date notice by setting its shared flag to false, and does
 * nothing else.
 */
package com.solmetro.patient

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun UpToDateButton(upToDate: MutableState<Boolean>) {
    TextButton(onClick = { upToDate.value = false }) { Text(androidx.compose.ui.res.stringResource(R.string.btn_ok)) }
}
