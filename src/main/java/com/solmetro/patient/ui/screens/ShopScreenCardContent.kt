/*
 * Draws one product card from a JSON product object: a thumbnail, the name, the sku and kind, the
 * price and the stock, followed by a row of quantity controls. When inCart is above zero, a cart
 * stepper launches decrementCartQty or incrementCartQty on the given scope. Otherwise, a local
 * pick stepper edits pickQty, and an add button launches addPickToCart with the chosen amount. The
 * MutableState holders busyId, cartQty, msg and error are handed to those helpers, and each button
 * is disabled while busyId holds this card's id.
 */
package com.solmetro.patient.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.components.Chip
import com.solmetro.patient.ui.components.ChipVariant
import com.solmetro.patient.ui.theme.SehatColors
import com.solmetro.patient.ui.theme.ButtonShape
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Implements the composable type (ColumnScope) -> Unit, so an instance can be passed wherever
 * column content is expected. Every value is fixed at construction, and only the MutableState
 * holders can change between recompositions.
 */
internal class ShopScreenCardContent(
    private val inCart: Int,
    private val p: JSONObject,
    private val name: String,
    private val available: Int,
    private val scope: CoroutineScope,
    private val id: String,
    private val api: SehatApi,
    private val uid: String,
    private val context: Context,
    private val busyId: MutableState<String?>,
    private val cartQty: MutableState<Map<String, Int>>,
    private val msg: MutableState<String?>,
    private val error: MutableState<String?>,
    private val pick: Int,
    private val pickQty: MutableState<Map<String, Int>>,
    ) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Row(verticalAlignment = Alignment.Top) {
            // A blank or literal "null" image URL means there is no image.
            ProductThumb(p.optString("imageUrl").let { if (it.isBlank() || it == "null") null else it }, size = 72.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column whatever width is left after the 72dp thumbnail and
            // the 12dp spacer, so long names wrap instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                Text(name, color = SehatColors.ink, fontWeight = FontWeight.Bold)
                // getString throws a JSONException when sku or kind is missing, unlike the
                // optString and optDouble lookups used for the image and the price.
                Text(
                    "${p.getString("sku")} · ${p.getString("kind")}",
                    color = SehatColors.mute,
                    style = MaterialTheme.typography.bodySmall,
                )
                // pricePkr is used when present, else pricePaisa / 100.0 (25050 paisa gives
                // 250.5).
                Text(
                    formatPkr(p.optDouble("pricePkr", p.optInt("pricePaisa") / 100.0)),
                    color = SehatColors.green,
                    fontWeight = FontWeight.SemiBold,
                )
                // A stock of zero or below shows the red chip in place of the available count. The
                // same test disables the pick stepper and the add button further down.
                if (available <= 0) {
                    Spacer(Modifier.height(4.dp))
                    Chip("Out of stock", ChipVariant.Red)
                } else {
                    Text(
                        stringResource(com.solmetro.patient.R.string.available_qty, available),
                        color = SehatColors.mute,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        // The card is in one of two modes. With units already in the cart it shows the cart
        // stepper, and otherwise it shows the pick stepper and the add button.
        if (inCart > 0) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The remember keys include inCart, so the lambda is rebuilt with the current
                // count whenever it changes. The state holders are passed as objects rather than
                // values, so the helper can read and write their current contents without a
                // rebuild.
                val onDecrease = remember<() -> Unit>(scope, id, inCart, api, uid, context) {
                    {
                        scope.launch {
                            decrementCartQty(
                                id,
                                inCart,
                                api,
                                uid,
                                context,
                                busyId,
                                cartQty,
                                msg,
                                error,
                            )
                        }
                    }
                }
                // available is a key here as well as inCart, so the increment helper always
                // receives the current stock bound.
                val onIncrease = remember<() -> Unit>(scope, available, inCart, id, api, uid, context) {
                    {
                        scope.launch {
                            incrementCartQty(
                                available,
                                inCart,
                                id,
                                api,
                                uid,
                                context,
                                error,
                                busyId,
                                cartQty,
                                msg,
                            )
                        }
                    }
                }
                // Both buttons are off while this product's update runs. The cart stepper stops at
                // available, so an item out of stock can't be raised.
                QtyStepper(
                    qty = inCart,
                    onDec = onDecrease,
                    onInc = onIncrease,
                    canDec = busyId.value != id,
                    canInc = busyId.value != id && inCart < available,
                )
                // Repeats the cart count as a label beside the stepper.
                Text(
                    stringResource(com.solmetro.patient.R.string.in_cart_qty, inCart),
                    color = SehatColors.green,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        } else {
            // Before anything is added, the quantity lives only in pickQty, and no request is made
            // until the add button is pressed.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Lowering never goes below 1: a pick of 1 stays at 1. Adding the pair to the map
                // replaces only this id's entry, and assigning a new map to pickQty.value is what
                // triggers recomposition.
                val onDecrease = remember(id, pick) {
                    {
                        pickQty.value = pickQty.value + (id to (pick - 1).coerceAtLeast(1))
                    }
                }
                val onIncrease = remember(available, id, pick) {
                    {
                        // Flooring max at 1 keeps the pick from being pushed to 0 when stock is
                        // zero or negative. For example, with available 0 and pick 1, the result
                        // is min(2, 1) = 1. With available 3 and pick 3, the pick stays at 3.
                        val max = available.coerceAtLeast(1)
                        pickQty.value = pickQty.value + (id to (pick + 1).coerceAtMost(max))
                    }
                }
                // Both directions are disabled when the product is out of stock. Otherwise the
                // pick is held between 1 and available.
                QtyStepper(
                    qty = pick,
                    onDec = onDecrease,
                    onInc = onIncrease,
                    canDec = available > 0 && pick > 1,
                    canInc = available > 0 && pick < available,
                )
                // pick is a key, so the lambda captures the amount currently shown in the stepper
                // and sends that amount to addPickToCart.
                val onAdd = remember<() -> Unit>(scope, id, pick, available, api, uid, context, name) {
                    {
                        scope.launch {
                            addPickToCart(
                                id,
                                pick,
                                available,
                                api,
                                uid,
                                context,
                                name,
                                busyId,
                                cartQty,
                                msg,
                                error,
                            )
                        }
                    }
                }
                // Enabled only while no update for this id is running and stock is above zero. The
                // disabled colors come from SehatColors.line and SehatColors.mute.
                Button(
                    onClick = onAdd,
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp),
                    enabled = busyId.value != id && available > 0,
                    shape = ButtonShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = SehatColors.green,
                        contentColor = SehatColors.onPrimary,
                        disabledContainerColor = SehatColors.line,
                        disabledContentColor = SehatColors.mute,
                    ),
                    contentPadding = PaddingValues(12.dp, 8.dp),
                    content = ShopScreenButtonLabel(available),
                )
            }
        }
    }
}
