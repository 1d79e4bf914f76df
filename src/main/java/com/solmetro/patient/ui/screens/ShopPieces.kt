/*
 * Formats prices and draws small shop widgets. formatPkr always uses Locale.US, so grouping uses
 * commas and the decimal separator is a point on any device. It prints two decimals whenever the
 * amount has any fraction, so 1999.999 becomes "PKR 2,000.00" rather than "PKR 2,000".
 * ProductThumb draws a rounded square image or placeholder, and QtyStepper is a stateless
 * minus/count/plus row that only reports clicks.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.solmetro.patient.R
import com.solmetro.patient.ui.theme.SehatColors
import java.util.Locale

/** Rupees as "PKR 1,234", with paisa shown only when there are any ("PKR 250.50"). */
internal fun formatPkr(amount: Double): String =
    if (amount % 1.0 == 0.0) String.format(Locale.US, "PKR %,.0f", amount)
    else String.format(Locale.US, "PKR %,.2f", amount)

/** Square product image; a plain box when there is no URL. */
@Composable
internal fun ProductThumb(url: String?, size: Dp = 56.dp) {
    val shape = RoundedCornerShape(12.dp)
    // A blank string counts as no URL, the same as null.
    if (url.isNullOrBlank()) {
        Box(Modifier.size(size).clip(shape).background(SehatColors.greenLight), contentAlignment = Alignment.Center) {
            // The icon is half the tile, e.g. 28.dp in the default 56.dp box.
            Icon(Icons.Outlined.Inventory2, contentDescription = null, tint = SehatColors.green, modifier = Modifier.size(size / 2))
        }
    } else {
        // The light background under the clipped image fills the tile until the image is drawn.
        // Crop fills the square and trims the longer side of a non-square picture.
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current).data(url).crossfade(true).build(),
            contentDescription = null,
            modifier = Modifier.size(size).clip(shape).background(SehatColors.greenLight),
            contentScale = ContentScale.Crop,
        )
    }
}

/** − qty + control. */
@Composable
internal fun QtyStepper(
    qty: Int,
    onDec: () -> Unit,
    onInc: () -> Unit,
    canDec: Boolean = true,
    canInc: Boolean = true,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Disabled buttons switch to the line colour. The count is never clamped here, so the
        // caller decides limits through canDec and canInc.
        IconButton(onClick = onDec, enabled = canDec) {
            Icon(Icons.Outlined.Remove, stringResource(R.string.qty_minus), tint = if (canDec) SehatColors.green else SehatColors.line)
        }
        // A minimum width keeps the buttons from shifting when the count changes length.
        Text(qty.toString(), Modifier.widthIn(min = 24.dp), color = SehatColors.ink, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        IconButton(onClick = onInc, enabled = canInc) {
            Icon(Icons.Outlined.Add, stringResource(R.string.qty_plus), tint = if (canInc) SehatColors.green else SehatColors.line)
        }
    }
}
