package com.solmetro.patient.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmetro.patient.ui.theme.SehatColors
import java.util.Locale

// Time slot picker: period chips, a grid of 15-minute slot chips and a summary line.
@Composable
internal fun MeetingTimeSlotPicker(
    catalog: List<Pair<String, String>>,
    selected: MutableList<String>,
    maxSlots: Int = 3,
) {
    // Index into periods; 0 selects "Morning".
    var period by remember { mutableStateOf(0) }
    val periods = listOf("Morning", "Afternoon", "Evening", "Night")
    Text("Tap times to select (exactly $maxSlots)", color = SehatColors.mute, fontSize = 12.sp)
    Spacer(Modifier.height(6.dp))
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        periods.forEachIndexed { i, p ->
            FilterChip(
                selected = period == i,
                onClick = { period = i },
                label = { Text(p, fontSize = 11.sp) }
            )
        }
    }
    Spacer(Modifier.height(6.dp))
    // Only the slots that fall into the chosen period of the day
    val slots = catalog.filter { meetingTimeSlotPickerInPeriod(it.first, period) }
    Column(
        Modifier.fillMaxWidth().heightIn(max = 220.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        slots.chunked(3).forEach { row ->
            Row(
                Modifier.fillMaxWidth().padding(bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { (hhmm, label) ->
                    val sel = selected.contains(hhmm)
                    // Unselected chips are disabled once maxSlots are picked, but selected chips
                    // stay enabled so they can be tapped to free a place.
                    val enab = sel || selected.size < maxSlots
                    FilterChip(
                        selected = sel,
                        onClick = {
                            if (sel) {
                                selected.remove(hhmm)
                            } else if (selected.size < maxSlots) {
                                selected.add(hhmm)
                            }
                        },
                        label = { Text(label, fontSize = 12.sp) },
                        modifier = Modifier.weight(1f),
                        enabled = enab
                    )
                }
                // Pads a short last row with weighted spacers so its chips keep the width of chips
                // in full rows; for example, two slots get one spacer.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
    // Shows "none" when nothing is selected, and turns green only at exactly maxSlots.
    Text(
        "Selected ${selected.size}/$maxSlots: ${selected.joinToString { slotLabel12h(it, catalog) }.ifBlank { "none" }}",
        color = if (selected.size == maxSlots) SehatColors.green else SehatColors.mute,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Builds 96 slots (24 hours × 4) in time order, pairing each "HH:mm" key with its 12-hour label.
 */
internal fun fifteenMinSlots(): List<Pair<String, String>> =
    buildList {
        for (h in 0 until 24) {
            for (m in listOf(0, 15, 30, 45)) {
                // Locale.US keeps the digits ASCII, so keys are always zero-padded "HH:mm" strings
                // such as "09:15" on any device.
                val hhmm = String.format(Locale.US, "%02d:%02d", h, m)
                // Hour 0 shows as 12 AM and hour 12 stays 12 PM; for example, 13:45 becomes "1:45
                // PM".
                val h12 = when {
                    h == 0 -> 12
                    h > 12 -> h - 12
                    else -> h
                }
                val ap = if (h < 12) "AM" else "PM"
                val label = String.format(Locale.US, "%d:%02d %s", h12, m, ap)
                add(hhmm to label)
            }
        }
    }

/**
 * Falls back to the raw key when the catalog has no matching entry.
 */
internal fun slotLabel12h(hhmm: String, catalog: List<Pair<String, String>>): String =
    catalog.find { it.first == hhmm }?.second ?: hhmm
