/*
 * Draws the body of one stock card: an icon bubble, the product name, a balance line, a reorder
 * chip when stock is low, and Restock and Adjust buttons. The caller owns all the state, passed in
 * as MutableState holders, and this composable only reads `busy` and hands the holders on to
 * `addOpening` and `adjustStock`. Those two handle the actual restock or adjustment and write any
 * results back into the shared holders. Both read the product from the same `row` JSONObject that
 * supplies the displayed name.
 */
package com.solmetro.patient.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import com.solmetro.patient.ui.components.BubbleVariant
import com.solmetro.patient.ui.components.ChipVariant
import com.solmetro.patient.ui.components.Chip
import com.solmetro.patient.ui.components.IconBubble
import com.solmetro.patient.ui.theme.SehatColors
import com.solmetro.patient.ui.theme.ButtonShape
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/* ============================================================ */
/* Stock card body: balance, low-stock chip, restock / adjust    */
/* ============================================================ */

@Composable
internal fun StockCardContent(
    low: Boolean, row: JSONObject, balLabel: String,
    scope: CoroutineScope, api: SehatApi, uid: String, ctx: Context,
    balance: Double, busy: MutableState<Boolean>,
    selectedProductId: MutableState<String?>, selectedProductName: MutableState<String>,
    qtyText: MutableState<String>, msg: MutableState<String?>,
    items: MutableState<JSONArray?>, error: MutableState<String?>,
) {
    // Top alignment keeps the icon level with the product name while the column beside it grows
    // with the optional chip and the button row.
    Row(verticalAlignment = Alignment.Top) {
        // The `low` flag picks the colour, so a low item shows a red bubble that matches the red
        // reorder chip below, and any other item shows green.
        IconBubble(
            icon = Icons.Outlined.Inventory2,
            variant = if (low) BubbleVariant.Red else BubbleVariant.Green,
            size = 44.dp, iconSize = 22.dp, shape = RoundedCornerShape(14.dp),
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // org.json's `getString` throws a JSONException if `row` has no "name" key, so every
            // row given to this card must carry one.
            Text(row.getString("name"), color = SehatColors.ink, fontWeight = FontWeight.Bold)
            // Only the preformatted `balLabel` is shown here, inserted into the `stock_balance`
            // string resource; the numeric `balance` is used only by the Adjust action.
            Text(stringResource(R.string.stock_balance, balLabel), color = SehatColors.mute,
                style = MaterialTheme.typography.bodySmall)
            // The chip and its 4dp spacer are added only when `low` is true, so cards without low
            // stock are shorter.
            if (low) {
                Spacer(Modifier.height(4.dp))
                Chip(stringResource(R.string.reorder_soon), ChipVariant.Red)
            }
            Spacer(Modifier.height(10.dp))
            // Each button has weight 1f, so the two split the row width equally, with an 8dp gap
            // between them.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = {
                        if (!busy.value) {
                            // The click checks `busy` again, on top of `enabled` below, so a tap
                            // does nothing while `busy` is true. The product id comes from the
                            // row, the quantity is fixed at 1, and the trailing `false` is passed
                            // by position.
                            addOpening(
                                scope = scope, api = api, uid = uid, ctx = ctx,
                                busy = busy, selectedProductId = selectedProductId,
                                selectedProductName = selectedProductName, qtyText = qtyText,
                                msg = msg, items = items, error = error,
                                productId = row.getString("productId"), qty = 1, false,
                            )
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(40.dp),
                    enabled = !busy.value,
                    shape = ButtonShape,
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = SehatColors.green,
                    ),
                    border = BorderStroke(1.dp, SehatColors.green),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                ) {
                    // The null content description leaves the icon out of accessibility; the text
                    // label beside it names the action.
                    Icon(Icons.Outlined.Add, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp))
                    Text(stringResource(R.string.stock_restock))
                }
                // This button does not read `busy`. Each click starts a new coroutine in the
                // caller's `scope`.
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // `adjustStock` gets the row, the current numeric balance and the same
                            // scope, plus the `msg`, `items` and `error` holders. It does not get
                            // `busy`, the selected-product holders or `qtyText`.
                            adjustStock(
                                row = row, api = api, uid = uid, balance = balance,
                                ctx = ctx, msg = msg, scope = scope, items = items, error = error,
                            )
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(40.dp),
                    shape = ButtonShape,
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = SehatColors.ink,
                    ),
                    border = BorderStroke(1.dp, SehatColors.line),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                ) {
                    // A neutral ink colour and the `line` border, in place of green, mark this as
                    // the secondary action next to Restock.
                    Icon(Icons.Outlined.Tune, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp))
                    Text(stringResource(R.string.stock_adjust))
                }
            }
        }
    }
}
