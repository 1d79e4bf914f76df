/*
 * Fills an ExposedDropdownMenuBox with a read-only field that shows the selected product name, and
 * a menu built from (id, display name) pairs. Picking an item writes both the id and the name into
 * the caller's holders, then closes the menu. Dismissing the menu only closes it and leaves the
 * current selection as it was. The function extends the box scope because menuAnchor and
 * ExposedDropdownMenu need that scope to tie the field to the menu.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.solmetro.patient.R
import com.solmetro.patient.ui.theme.SehatColors
import com.solmetro.patient.ui.theme.ButtonShape

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.StockCatalogueDropdownContent(
    selectedProductName: MutableState<String>,
    catalogueExpanded: MutableState<Boolean>,
    options: List<Pair<String, String>>,
    selectedProductId: MutableState<String?>,
) {
    // Read-only anchor field; the value changes only through the menu below.
    OutlinedTextField(
        value = selectedProductName.value,
        onValueChange = { },
        modifier = Modifier.menuAnchor().fillMaxWidth(),
        readOnly = true,
        label = { Text(stringResource(R.string.stock_field_product)) },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = catalogueExpanded.value) },
        shape = ButtonShape,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = SehatColors.green,
            unfocusedBorderColor = SehatColors.line,
        ),
    )
    // The open state comes from the same catalogueExpanded holder that the enclosing box's
    // onExpandedChange sets, so the field and the menu stay in step.
    ExposedDropdownMenu(
        expanded = catalogueExpanded.value,
        onDismissRequest = { catalogueExpanded.value = false },
    ) {
        // Items are listed in the given order. Two products with the same name appear as separate
        // entries, told apart only by their ids. An empty list opens a menu with no items.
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
