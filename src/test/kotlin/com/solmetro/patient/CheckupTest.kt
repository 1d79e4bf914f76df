/*
 * Checks the check-up form and the records screen. Each save button posts one reading to the stub,
 * with the numbers parsed from the text fields, and the dashboard counts the day's entries.
 * Invalid input must be refused on screen with nothing sent. The tests prove this by reading the
 * patient's stored readings and activity from the stub under its lock.
 */
package com.solmetro.patient

import com.solmetro.stub.Stub
import com.solmetro.stub.readings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CheckupTest : AppTest() {
    /**
     * Waiting for Saved after each tap makes sure the previous request has finished before the
     * next field is typed.
     */
    private fun save(button: String) {
        phone.tap(button)
        phone.see("Saved")
    }

    @Test
    fun eachSaveReachesTheServerAndTheDashboardCountsToday() {
        val p = launchSignedIn()
        phone.tap("Start check-up")
        phone.type("Systolic", "120")
        // The spaces around the number are trimmed before parsing, as the stored 80 shows.
        phone.type("Diastolic", " 80 ")
        save("Save blood pressure")
        phone.type("Glucose (mg/dL)", "110")
        phone.tap("After meal")
        save("Save glucose")
        phone.type("Weight (kg)", "72.5")
        save("Save weight")
        phone.type("SpO2 (%)", "97")
        save("Save SpO2")
        phone.type("Temperature (°C)", "36.8")
        save("Save temperature")
        phone.type("Activity (minutes)", "30")
        save("Save activity")
        // Each stored reading is copied into a new JSONObject, so the checks run on data taken out
        // while the lock was held.
        val saved = synchronized(Stub) { p.readings().readings.map { JSONObject(it.toString()) } }
        // Activity minutes are kept apart from readings, so the six saves give five readings here
        // and one activity entry below.
        assertEquals(listOf("BP", "GLUCOSE", "WEIGHT", "SPO2", "TEMPERATURE"), saved.map { it.getString("type") })
        assertEquals(120, saved[0].getInt("systolic"))
        assertEquals(80, saved[0].getInt("diastolic"))
        // A blank pulse is sent as null.
        assertTrue(saved[0].isNull("pulse"))
        assertEquals("AFTER_MEAL", saved[1].getString("glucoseContext"))
        assertEquals(72.5, saved[2].getDouble("valueNumeric"), 0.0)
        assertEquals(36.8, saved[4].getDouble("valueNumeric"), 0.0)
        assertEquals(30, synchronized(Stub) { p.readings().activity.single().getInt("minutes") })
        phone.back()
        // The dashboard count of 5 matches the readings list alone, without the activity entry.
        phone.see("Today: 5 entries")
    }

    @Test
    fun emptyOrNonNumberFieldsAreRefusedAndNothingIsSent() {
        val p = launchSignedIn()
        phone.tap("Start check-up")
        phone.type("Diastolic", "80")
        // Systolic is still empty, so the save is refused before anything is sent.
        phone.tap("Save blood pressure")
        phone.see("Enter a number in each field this needs.")
        // The optional pulse, when given, must be a number too.
        phone.type("Systolic", "120")
        phone.type("Pulse", "fast")
        phone.tap("Save blood pressure")
        phone.see("Enter a number in each field this needs.")
        // A comma as the decimal mark is not accepted as a number, so no weight is saved.
        phone.type("Weight (kg)", "72,5")
        phone.tap("Save weight")
        phone.dontSee("Saved")
        synchronized(Stub) {
            assertTrue(p.readings().readings.isEmpty())
            assertTrue(p.readings().activity.isEmpty())
        }
    }

    @Test
    fun recordsListsTheReadingsNewestFirst() {
        val p = launchSignedIn()
        // Date-only times show as given, the same date in every time zone.
        synchronized(Stub) {
            // The readings are put in out of date order, so the screen has to sort them by
            // measuredAt, newest first.
            p.readings().readings += JSONObject("""{"type":"GLUCOSE","valueNumeric":110.0,"unit":"","measuredAt":"2024-05-02"}""")
            p.readings().readings += JSONObject("""{"type":"BP","systolic":120,"diastolic":80,"measuredAt":"2024-05-01"}""")
            p.readings().readings += JSONObject("""{"type":"WEIGHT","valueNumeric":72.5,"unit":"","measuredAt":"2024-05-03"}""")
        }
        phone.tap("Records")
        phone.see("120/80")
        val shown = phone.screen()
        // Keeps only the type labels from the screen text, in the order they are shown.
        assertEquals(listOf("WEIGHT", "GLUCOSE", "BP"), shown.filter { it in setOf("BP", "GLUCOSE", "WEIGHT") })
        // Whole numbers lose their ".0"; the blood pressure carries its unit.
        assertTrue(shown.containsAll(listOf("72.5", "110", "mmHg", "May 3, 2024")))
    }

    @Test
    fun nothingToRecordTodayCompletesTheDashboardCheckup() {
        launchSignedIn()
        phone.see("Record today's readings")
        phone.tap("Start check-up")
        phone.tap("Nothing to record today")
        phone.see("Saved")
        phone.back()
        phone.see("Check-up done")
        // After "Nothing to record today" the dashboard treats the check-up as done even though no
        // reading was saved.
        phone.see("Record again")
        phone.dontSee("Record today's readings")
    }
}
