package com.solmetro.patient.data

/** Short list of IANA zones offered for a manual timezone choice, grouped by region. */
object TimezoneCatalog {
    data class Option(val id: String, val label: String, val group: String)

    private val all = listOf(
        Option("Asia/Karachi", "Pakistan (Karachi)", "South Asia"),
        Option("Asia/Kolkata", "India (Kolkata)", "South Asia"),
        Option("Asia/Dhaka", "Bangladesh (Dhaka)", "South Asia"),
        Option("Asia/Dubai", "UAE (Dubai)", "Middle East"),
        Option("Asia/Riyadh", "Saudi Arabia (Riyadh)", "Middle East"),
        Option("Asia/Qatar", "Qatar (Doha)", "Middle East"),
        Option("Europe/London", "United Kingdom (London)", "Europe"),
        Option("Europe/Berlin", "Central Europe (Berlin)", "Europe"),
        Option("America/New_York", "US Eastern (New York)", "Americas"),
        Option("America/Chicago", "US Central (Chicago)", "Americas"),
        Option("America/Los_Angeles", "US Pacific (Los Angeles)", "Americas"),
        Option("America/Toronto", "Canada (Toronto)", "Americas"),
        Option("Australia/Sydney", "Australia (Sydney)", "Oceania"),
    )

    fun options(): List<Option> = all

    /** Region names in list order, each once. */
    fun groupLabels(): List<String> = all.map { it.group }.distinct()

    /** The label for a zone id; a zone outside the list shows its id. */
    fun labelFor(id: String): String = all.firstOrNull { it.id == id }?.label ?: id
}
