/*
 * Holds the route strings of the app's navigation destinations as compile-time constants, so
 * callers can share one value per destination. Each value carries a numbered prefix; related
 * screens share a number with a suffix, such as the two language routes on p01 or the lettered p09
 * group of care notes, carers and chats.
 */
package com.solmetro.patient.nav

object Routes {
    const val Boot = "p00_boot"
    const val Language = "p01_language"
    const val LanguageAfterSignup = "p01_language_after_signup"
    const val AuthHome = "p02_auth_home"
    const val SignIn = "p02_signin"
    const val ForgotPassword = "p02_forgot_password"
    const val Register = "p03_register"
    const val Dashboard = "p04_dashboard"
    const val Checkup = "p05_checkup"
    const val Records = "p06_records"
    const val MedPlan = "p07_med_plan"
    const val MedLog = "p08_med_log"
    const val Guidance = "p09_guidance"
    const val CareNotes = "p09b_care_notes"
    const val AssignedCarers = "p09c_assigned_carers"
    const val ScheduleChat = "p09d_schedule_chat"
    const val ScheduleChatThread = "p09e_schedule_chat_thread"
    const val CareChat = "p09f_care_chat"
    const val CareChatThread = "p09g_care_chat_thread"
    const val Personalized = "p10_personalized"
    const val Stock = "p11_stock"
    const val Shop = "p12_shop"
    const val Cart = "p13_cart"
    const val PaymentPlaceholder = "p14_payment"
    const val Orders = "p15_orders"
    const val Reports = "p16_reports"
    const val Preferences = "p17_preferences"
    const val Profile = "p18_profile"
}
