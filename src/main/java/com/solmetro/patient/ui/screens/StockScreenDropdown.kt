/*
 * Draws the product picker inside an exposed dropdown box. A read-only field anchored to the menu
 * shows selectedProductName, and the menu lists each (id, name) pair from options. Picking an item
 * writes both the id and the name and then closes the menu. That way the caller's save check sees
 * the id while the field shows the name. Whether the menu is open is held in catalogueExpanded,
 * which the enclosing box also uses.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.solmetro.patient.R
import com.solmetro.patient.ui.theme.SehatColors
import com.solmetro.patient.ui.theme.ButtonShape

/** Content of the catalogue product dropdown: a read-only field and its menu of products. */
@Composable
internal fun ExposedDropdownMenuBoxScope.StockScreenDropdown(
    selectedProductName: MutableState<String>,
    catalogueExpanded: MutableState<Boolean>,
    options: List<Pair<String, String>>,
    selectedProductId: MutableState<String?>,
) {
    // The field ignores typed text, so it changes only through the menu items below; menuAnchor
    // places the menu against this field.
    OutlinedTextField(
        value = selectedProductName.value,
        onValueChange = remember { { _: String -> } },
        readOnly = true,
        label = { Text(stringResource(R.string.stock_product)) },
        trailingIcon = {
            ExposedDropdownMenuDefaults.TrailingIcon(expanded = catalogueExpanded.value)
        },
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = SehatColors.green, unfocusedBorderColor = SehatColors.line),
        shape = ButtonShape,
        modifier = Modifier.menuAnchor().fillMaxWidth(),
    )
    // Dismissing, for example by tapping outside, only closes the menu and keeps the current
    // selection.
    ExposedDropdownMenu(expanded = catalogueExpanded.value, onDismissRequest = remember { { catalogueExpanded.value = false } }) {
        // Two products with the same name show as separate items, and each item sets its own id.
        options.forEach { (id, name) ->
            DropdownMenuItem(
                text = { Text(name) },
                onClick = {
                    selectedProductId.value = id
                    selectedProductName.value = name
                    catalogueExpanded.value = false
                },
            )
        }
    }
}
