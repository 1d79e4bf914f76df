/*
 * Covers the care screens for a signed-in patient: health guidance search, care notes, assigned
 * carers with medicine consent and certificates, and the personalized plan. Content from the care
 * team comes from named steps kept in Stub.steps, run under the Stub lock between visits to a
 * screen. Each visit loads afresh, so a test leaves the screen with Back and opens it again to see
 * the change.
 */
package com.solmetro.patient

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import com.solmetro.stub.Assignment
import com.solmetro.stub.Stub
import com.solmetro.stub.carers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CareTest : AppTest() {
    /**
     * Looks up a named staff action in Stub.steps and runs it with the text; the !! makes an
     * unknown step name fail the test at once.
     */
    private fun staff(step: String, text: String) = synchronized(Stub) { Stub.steps[step]!!(text) }

    @Test
    fun guidanceSearchFindsOneOrNoneAndOpensAnArticle() {
        launchSignedIn()
        phone.tap("Health guidance")
        phone.see("Measuring your blood pressure at home")
        // The list shows a 160-character preview, the article the whole body.
        phone.see("record both.…")
        // This sentence lies past the preview cut, so its absence shows the list holds only the
        // preview.
        phone.dontSee("Avoid tea, coffee")
        phone.type("Search guidance", "CHAPATI")
        phone.see("Eating well with diabetes")
        phone.gone("Measuring your blood pressure at home")
        phone.dontSee("A daily walk")
        phone.type("Search guidance", "insulin pump")
        phone.see("No articles found.")
        // Clearing the query brings the full list back, so an article from it can be opened.
        phone.type("Search guidance", "")
        phone.tap("Measuring your blood pressure at home")
        phone.see("Avoid tea, coffee and smoking for thirty minutes before measuring")
        phone.see("General information, not medical advice.")
    }

    @Test
    fun careNoteWrittenByTheCarerIsShown() {
        launchSignedIn()
        phone.tap("Care notes")
        phone.see("No care notes yet.")
        phone.back()
        // The note is written while the notes screen is closed; opening it again is what loads the
        // note.
        staff("staff-note", "Keep walking after dinner.")
        phone.tap("Care notes")
        phone.see("Keep walking after dinner.")
        phone.see("From Dr. Sana Malik")
        phone.dontSee("No care notes yet.")
    }

    @Test
    fun carerCredentialsConsentAndCertificates() {
        val p = launchSignedIn()
        // A second carer whose certificate is a PDF: no picture, only the line saying it is on file.
        synchronized(Stub) { p.carers() += Assignment(Stub.nextId("a"), Stub.seed.getJSONArray("carers").getJSONObject(1)) }
        phone.tap("Assigned carers")
        phone.see("Dr. Sana Malik")
        phone.see("PMDC 48213-P")
        phone.see("12 years")
        phone.see("Certificate on file (PDF)")
        // Only one carer has a picture certificate, so exactly one View certificate button is
        // expected.
        assertEquals(1, compose.onAllNodesWithText("View certificate").fetchSemanticsNodes().size)
        phone.tap("Allow to manage medicines")
        phone.see("Consent updated")
        phone.see("May manage medicines")
        // Consent is stored on the server as the first assignment's medsAllowed flag.
        assertTrue(synchronized(Stub) { p.carers()[0].medsAllowed })
        phone.tap("Revoke medicine access")
        phone.gone("Revoke medicine access")
        assertFalse(synchronized(Stub) { p.carers()[0].medsAllowed })
        // The certificate opens full size in a dialog, which Back closes.
        val pictures = { compose.onAllNodesWithContentDescription("Certificate").fetchSemanticsNodes().size }
        assertEquals(1, pictures())
        phone.tap("View certificate")
        // Opening the dialog adds a second node with the same description, the full-size copy;
        // after Back only the inline one is left.
        assertEquals(2, pictures())
        phone.tap("Back")
        assertEquals(1, pictures())
    }

    @Test
    fun personalizedPlanIsEmptyUntilTheCareTeamPublishesOne() {
        launchSignedIn()
        phone.tap("Personalized guidance")
        phone.see("No personalized plan yet")
        phone.see("Check back later")
        phone.back()
        // Same pattern as the notes: the plan is published while its screen is closed and shows
        // when it is opened again.
        staff("staff-personalize", "Walk 20 minutes after lunch.")
        phone.tap("Personalized guidance")
        phone.see("Walk 20 minutes after lunch.")
        phone.see("From Dr. Sana Malik")
        phone.dontSee("No personalized plan yet")
    }
}
