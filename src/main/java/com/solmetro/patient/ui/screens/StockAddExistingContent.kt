/*
 * Shows the "add existing product" block of a stock screen: a title and a hint, then a product
 * picker, a quantity field and a save button. Every piece of state comes from the caller as
 * MutableState holders. The dropdown writes selectedProductId and selectedProductName, the field
 * writes qtyText, and the button reads both at click time. The button either puts a prompt in msg
 * or passes the input to addOpening, together with busy, msg, items, error and the selection
 * holders.
 */
package com.solmetro.patient.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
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

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.StockAddExistingContent(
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
    Text(
        stringResource(R.string.stock_add_existing),
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
    )
    Spacer(Modifier.height(4.dp))
    Text(
        stringResource(R.string.stock_add_existing_hint),
        style = MaterialTheme.typography.bodySmall,
        color = SehatColors.mute,
    )
    Spacer(Modifier.height(10.dp))
    // A null catalogue shows a spinner in place of the picker. An empty array still shows the
    // dropdown, but with no options.
    val cat = catalogue.value
    if (cat == null) {
        CircularProgressIndicator(Modifier.size(28.dp), color = SehatColors.green, strokeWidth = 3.dp)
    } else {
        // Bundles are left out; the SKU stands in for a blank name.
        val options = buildList {
            for (i in 0 until cat.length()) {
                val p = cat.getJSONObject(i)
                // A product with no "kind" key counts as SIMPLE, so it stays in the list.
                if (p.optString("kind", "SIMPLE") == "BUNDLE") continue
                // For example, {"id":"7","name":"","sku":"A-1"} becomes ("7", "A-1"). A missing id
                // gives an empty string, and the blank check in the click handler rejects that.
                add(p.optString("id") to p.optString("name").ifBlank { p.optString("sku") })
            }
        }
        ExposedDropdownMenuBox(
            expanded = catalogueExpanded.value,
            onExpandedChange = { catalogueExpanded.value = it },
        ) {
            StockCatalogueDropdownContent(
                selectedProductName = selectedProductName,
                catalogueExpanded = catalogueExpanded,
                options = options,
                selectedProductId = selectedProductId,
            )
        }
    }
    Spacer(Modifier.height(8.dp))
    // Digits only, at most four.
    OutlinedTextField(
        value = qtyText.value,
        onValueChange = { v -> qtyText.value = v.filter { it.isDigit() }.take(4) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        shape = ButtonShape,
        label = { Text(stringResource(R.string.stock_field_qty)) },
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = SehatColors.green,
            unfocusedBorderColor = SehatColors.line,
        ),
    )
    Spacer(Modifier.height(10.dp))
    // The lambda is remembered only across context, scope, api and uid. It reads the holders'
    // .value when it is clicked, so it always sees the latest selection and quantity.
    val onAddExisting = remember(context, scope, api, uid) {
        {
            val pid = selectedProductId.value
            // An empty field fails to parse and becomes 0. The field holds at most four digits, so
            // q is never above 9999 and cannot overflow.
            val q = qtyText.value.toIntOrNull() ?: 0
            // No product picked, or a quantity of 0, such as "0" or "000", only sets the prompt
            // message. addOpening is not called.
            if (pid.isNullOrBlank() || q < 1) {
                msg.value = context.getString(R.string.stock_need_product_qty)
            } else {
                addOpening(
                    scope, api, uid, context, busy, selectedProductId, selectedProductName,
                    qtyText, msg, items, error, pid, q,
                )
            }
        }
    }
    // While busy is true the button is disabled, so a second save cannot start from here.
    PrimaryButton(stringResource(R.string.stock_save_opening), onAddExisting, enabled = !busy.value)
}
