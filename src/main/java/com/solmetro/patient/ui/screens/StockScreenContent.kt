/*
 * Builds the opening-stock card: a heading and hint, a product picker built from the catalogue
 * JSON array, a quantity field and a save button. The caller owns all the state and passes it in
 * as MutableState holders. The picker writes selectedProductId and selectedProductName, and the
 * quantity field writes qtyText. The button reads those holders when it is clicked and, if they
 * pass its check, hands them to addOpening together with scope, api, uid and the busy, msg, items
 * and error holders.
 */
package com.solmetro.patient.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solmetro.patient.R
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.components.PrimaryButton
import com.solmetro.patient.ui.theme.SehatColors
import com.solmetro.patient.ui.theme.ButtonShape
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray

/** Content for the "existing catalogue product" opening-stock card. */
@Composable
internal fun ColumnScope.StockScreenContent(
    context: Context,
    scope: CoroutineScope,
    api: SehatApi,
    uid: String,
    catalogue: MutableState<JSONArray?>,
    catalogueExpanded: MutableState<Boolean>,
    selectedProductName: MutableState<String>,
    selectedProductId: MutableState<String?>,
    qtyText: MutableState<String>,
    busy: MutableState<Boolean>,
    msg: MutableState<String?>,
    items: MutableState<JSONArray?>,
    error: MutableState<String?>,
) {
    Text(stringResource(R.string.stock_add_existing), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(4.dp))
    Text(stringResource(R.string.stock_add_existing_hint), style = MaterialTheme.typography.bodySmall, color = SehatColors.mute)
    Spacer(Modifier.height(10.dp))
    val cat = catalogue.value
    // A null catalogue means it is not loaded yet, so a spinner takes the picker's place; an empty
    // array gives a dropdown with no items.
    if (cat == null) {
        CircularProgressIndicator(Modifier.size(28.dp), color = SehatColors.green, strokeWidth = 3.dp)
    } else {
        // Bundles are left out; only simple products are offered.
        val options = buildList {
            for (i in 0 until cat.length()) {
                val p = cat.getJSONObject(i)
                // Entries with no kind count as SIMPLE and are kept.
                if (p.optString("kind", "SIMPLE") == "BUNDLE") continue
                // The label falls back to the sku when the name is blank, so name "" with sku
                // "A-7" shows "A-7". A missing id becomes "", which the save check rejects as
                // blank.
                add(p.optString("id") to p.optString("name").ifBlank { p.optString("sku") })
            }
        }
        // The box and the dropdown both read catalogueExpanded, so a change from either side opens
        // or closes the same menu.
        ExposedDropdownMenuBox(
            expanded = catalogueExpanded.value,
            onExpandedChange = remember { { expanded: Boolean -> catalogueExpanded.value = expanded } },
            content = { StockScreenDropdown(selectedProductName, catalogueExpanded, options, selectedProductId) },
        )
    }
    Spacer(Modifier.height(8.dp))
    // Non-digits are dropped before the length is cut, so pasting "12a345" keeps "1234"; the
    // largest quantity is therefore 9999.
    OutlinedTextField(
        value = qtyText.value,
        // Digits only, at most four of them.
        onValueChange = remember {
            { v: String -> qtyText.value = v.filter(Char::isDigit).take(4) }
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.field_qty)) },
        singleLine = true,
        shape = ButtonShape,
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = SehatColors.green, unfocusedBorderColor = SehatColors.line),
    )
    Spacer(Modifier.height(10.dp))
    PrimaryButton(stringResource(R.string.stock_save_opening),
        enabled = !busy.value,
        onClick = remember(context, scope, api, uid) { {
            val pid = selectedProductId.value
            // Empty text becomes 0, and "0000" also parses to 0, so both fail the check below.
            val qty = qtyText.value.toIntOrNull() ?: 0
            // Both a product and a quantity of at least 1 are required; otherwise only a message
            // is set and nothing is sent.
            if (pid.isNullOrBlank() || qty < 1) {
                msg.value = context.getString(R.string.stock_need_product_qty)
            } else {
                // The button is disabled while busy is true, which blocks a second submit during a
                // running save.
                addOpening(scope, api, uid, context, busy, selectedProductId, selectedProductName, qtyText, msg, items, error, pid, qty)
            }
        } })
}
