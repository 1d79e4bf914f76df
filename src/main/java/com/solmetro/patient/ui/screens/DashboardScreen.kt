/*
 * Builds the home screen from one dashboard JSON object fetched for uid. Until a load succeeds,
 * the code reads from an empty object, so every count is 0 and the greeting falls back to the
 * plain title. A failed load also shows the offline line. The counts set the check-up card text
 * and colour the medication and stock tiles. Each tile reports a fixed route string through
 * onPick, and theme toggling and sign-out go straight to the caller's callbacks.
 */
package com.solmetro.patient.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solmetro.patient.R
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.ui.components.PrimaryButton
import com.solmetro.patient.ui.components.SehatCard
import com.solmetro.patient.ui.components.TileVariant
import com.solmetro.patient.ui.theme.CardShape
import com.solmetro.patient.ui.theme.SehatColors
import org.json.JSONObject

/** Home screen: greeting, today's check-up status and one tile per destination handled by onPick. */
@Composable
fun DashboardScreen(
    api: SehatApi,
    uid: String,
    onPick: (String) -> Unit,
    onLogout: () -> Unit,
    darkTheme: Boolean,
    onToggleTheme: () -> Unit,
) {
    var dash by remember { mutableStateOf<JSONObject?>(null) }
    var offline by remember { mutableStateOf(false) }
    // Re-runs each time the dashboard enters composition, e.g. on return from the check-up.
    LaunchedEffect(uid) {
        try {
            dash = api.dashboard(uid)
            // Cleared after a successful load, so a later success hides the offline line.
            offline = false
        } catch (e: Exception) {
            // dash keeps its previous value, so data from an earlier load in this composition
            // stays on screen next to the offline line.
            offline = true
        }
    }
    // Missing keys read as defaults: "" for name, 0 for the counts and false for nothingToRecord.
    val d = dash ?: JSONObject()
    val name = d.optString("name")
    val todayCount = d.optInt("todayReadings", 0)
    val nothingToday = d.optBoolean("nothingToRecord", false)
    val dosesDue = d.optInt("dosesDue", 0)
    val lowStock = d.optInt("lowStock", 0)
    val cartCount = d.optInt("cartCount", 0)

    Column(
        Modifier.fillMaxSize().background(SehatColors.background)
            .verticalScroll(rememberScrollState()).padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (name.isNotBlank()) stringResource(R.string.hello_name, name) else stringResource(R.string.dashboard),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = SehatColors.ink,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = onToggleTheme) {
                Icon(
                    if (darkTheme) Icons.Outlined.LightMode else Icons.Outlined.DarkMode,
                    stringResource(R.string.theme_toggle),
                    tint = SehatColors.ink,
                )
            }
        }
        if (offline) Text(stringResource(R.string.offline), color = SehatColors.red)
        Spacer(Modifier.height(12.dp))

        SehatCard {
            // Done once any reading was saved today or the patient marked nothing to record.
            val done = todayCount > 0 || nothingToday
            Text(
                stringResource(if (done) R.string.checkup_complete else R.string.start_checkup),
                fontWeight = FontWeight.Bold,
            )
            Text(
                stringResource(
                    when {
                        todayCount > 0 -> R.string.checkup_complete_sub
                        nothingToday -> R.string.nothing_today
                        else -> R.string.checkup_start_sub
                    },
                ),
                color = SehatColors.mute,
            )
            if (todayCount > 0) Text(stringResource(R.string.today_entries, todayCount), color = SehatColors.mute)
            Spacer(Modifier.height(10.dp))
            // Both states open the same route; only the label changes to recheck once done.
            PrimaryButton(stringResource(if (done) R.string.recheck else R.string.start_checkup), { onPick("checkup") })
        }

        DashSection(stringResource(R.string.section_care))
        // When dosesDue is above 0 the tile is red with the count, so 2 gives the due text
        // followed by ": 2". Otherwise it is green with the no-due text.
        DashTile(
            stringResource(R.string.medications),
            if (dosesDue > 0) "${stringResource(R.string.meds_due_today)}: $dosesDue" else stringResource(R.string.meds_no_due),
            if (dosesDue > 0) TileVariant.Red else TileVariant.Green,
        ) { onPick("meds") }
        DashTile(stringResource(R.string.records)) { onPick("records") }
        DashTile(stringResource(R.string.reports)) { onPick("reports") }
        DashTile(stringResource(R.string.care_notes)) { onPick("care_notes") }
        DashTile(stringResource(R.string.assigned_carers)) { onPick("assigned_carers") }

        DashSection(stringResource(R.string.section_shop))
        // With lowStock 0 the subtitle is null, so the tile shows only its title.
        DashTile(
            stringResource(R.string.my_stock),
            if (lowStock > 0) stringResource(R.string.stock_home_low) else null,
            if (lowStock > 0) TileVariant.Red else TileVariant.Green,
        ) { onPick("stock") }
        DashTile(stringResource(R.string.shop)) { onPick("shop") }
        DashTile(
            if (cartCount > 0) stringResource(R.string.cart_with_count, cartCount) else stringResource(R.string.cart),
        ) { onPick("cart") }
        DashTile(stringResource(R.string.orders)) { onPick("orders") }

        DashSection(stringResource(R.string.section_optional))
        DashTile(stringResource(R.string.guidance)) { onPick("guidance") }
        DashTile(stringResource(R.string.personalized)) { onPick("personalized") }

        DashSection(stringResource(R.string.section_account))
        DashTile(stringResource(R.string.profile)) { onPick("profile") }
        DashTile(stringResource(R.string.preferences)) { onPick("preferences") }
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.sign_out), color = SehatColors.red)
        }
    }
}

@Composable
private fun DashSection(title: String) {
    Text(
        title,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
        color = SehatColors.ink,
        modifier = Modifier.padding(top = 18.dp, bottom = 6.dp),
    )
}

/**
 * Colours come from the variant: light green with dark green text, or light red with red text.
 */
@Composable
private fun DashTile(title: String, sub: String? = null, variant: TileVariant = TileVariant.Green, onClick: () -> Unit) {
    val (bg, fg) = when (variant) {
        TileVariant.Green -> SehatColors.greenLight to SehatColors.greenDark
        TileVariant.Red -> SehatColors.redLight to SehatColors.red
    }
    // The outer vertical padding comes before background and clickable, so the 4 dp gaps between
    // tiles are neither coloured nor tappable. The inner padding sits inside the tappable area.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).background(bg, CardShape)
            .clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Text(title, color = fg, fontWeight = FontWeight.SemiBold)
        sub?.let { Text(it, color = fg, style = MaterialTheme.typography.bodySmall) }
    }
}
