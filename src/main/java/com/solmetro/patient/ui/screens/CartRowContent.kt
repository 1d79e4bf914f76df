/*
 * Renders one cart line as a composable function object, reading the product id and quantity from
 * the row JSON. A stepper tap launches a coroutine that sends the new absolute quantity through
 * the API. It then refetches the whole cart into cartState, so anything observing that state
 * recomposes. An exception from either call puts its message in errorState instead.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.theme.SehatColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/** Cart line: thumbnail, name, line price and quantity stepper. */
class CartRowContent(
    private val imageUrl: String,
    private val name: String?,
    private val linePkr: Double,
    private val row: JSONObject,
    private val scope: CoroutineScope,
    private val api: SehatApi,
    private val uid: String,
    private val cartState: MutableState<JSONArray>,
    private val errorState: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ProductThumb(imageUrl)
            Spacer(Modifier.width(12.dp))
            // Weight 1 lets the text column take the width left over after the thumbnail and
            // spacer.
            Column(Modifier.weight(1f)) {
                // Requires name to be non-null at render time.
                Text(name!!, fontWeight = FontWeight.Bold, color = SehatColors.ink)
                Text(formatPkr(linePkr), color = SehatColors.green, fontWeight = FontWeight.SemiBold)
                val pid = row.getString("productId")
                val qty = row.getInt("qty")
                // Keyed on qty so the closure is rebuilt after each refresh; with a stale capture,
                // a qty of 3 refreshed to 4 would still send 2.
                val onDecrement = remember(scope, api, uid, pid, qty) {
                    {
                        scope.launch {
                            try {
                                api.setCartItem(uid, pid, qty - 1)
                                // Reloads the full cart rather than editing it locally, so the
                                // shown rows come from getCart.
                                cartState.value = api.getCart(uid)
                            } catch (e: Exception) {
                                errorState.value = e.message
                            }
                        }
                        // Returning Unit makes the lambda a () -> Unit rather than one that
                        // returns the Job.
                        Unit
                    }
                }
                val onIncrement = remember(scope, api, uid, pid, qty) {
                    {
                        scope.launch {
                            try {
                                api.setCartItem(uid, pid, qty + 1)
                                cartState.value = api.getCart(uid)
                            } catch (e: Exception) {
                                errorState.value = e.message
                            }
                        }
                        Unit
                    }
                }
                // canDec turns false at qty 0, while at qty 1 a decrement sends 0.
                QtyStepper(
                    qty = qty,
                    onDec = onDecrement,
                    onInc = onIncrement,
                    canDec = qty > 0,
                )
            }
        }
    }
}
