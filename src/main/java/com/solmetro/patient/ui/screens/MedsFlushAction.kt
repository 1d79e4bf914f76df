package com.solmetro.patient.ui.screens

import android.content.Context
import com.solmetro.patient.push.PendingMedActions

/** Flushes any pending med actions. */
fun flushMedActions(context: Context) {
    // This only passes the context on; any flushing happens inside PendingMedActions.
    PendingMedActions.flushAsync(context)
}
