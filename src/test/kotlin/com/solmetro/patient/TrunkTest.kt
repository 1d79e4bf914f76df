/*
 * Checks where the app opens: the welcome screen when there is no session, the dashboard when one
 * is saved, and the medication log when the launch intent asks for the meds route.
 */
package com.solmetro.patient

import android.content.Intent
import org.junit.Test

class TrunkTest : AppTest() {
    @Test
    fun startWithoutSessionOpensAuthHome() {
        phone.launch()
        phone.see("Welcome to Sehat")
        phone.dontSee("Hello,")
    }

    @Test
    fun startWithSavedSessionOpensDashboard() {
        launchSignedIn("Saved Patient")
        phone.dontSee("Welcome to Sehat")
    }

    @Test
    fun openRouteMedsLandsOnTheMedLogOnceSignedIn() {
        launchSignedIn(intent = Intent().putExtra("sehat_open_route", "meds"))
        phone.see("No doses today.")
        // Back leads to the dashboard the boot page opened first.
        phone.back()
        phone.see("Hello, Test Patient")
    }
}
