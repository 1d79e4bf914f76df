/*
 * Two modes for a care thread screen: chat or schedule.
 */
package com.solmetro.patient.ui.screens

enum class CareThreadMode {
    CHAT,
    SCHEDULE,
}
