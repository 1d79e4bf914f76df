/*
 * Keeps the app's language, theme flag and cached sign-in identifiers in one preferences
 * DataStore. Each getter is a Flow mapped from the store's data and fills in its own default,
 * while each setter is a suspending edit that commits as a single transaction.
 */
package com.solmetro.patient.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The one preferences DataStore of the app (file "sehat_session"). */
private val Context.dataStore by preferencesDataStore(name = "sehat_session")

/**
 * Persists the selected language, the theme choice and the cached auth state
 * (firebase_uid and patient_id).
 */
class SessionStore(private val context: Context) {

    private val langKey = stringPreferencesKey("language")
    private val uidKey = stringPreferencesKey("firebase_uid")
    private val patientIdKey = stringPreferencesKey("patient_id")
    private val darkKey = booleanPreferencesKey("dark_theme")

    // With no saved language, collectors get "en".
    val language: Flow<String> = context.dataStore.data.map { it[langKey] ?: "en" }
    val firebaseUid: Flow<String?> = context.dataStore.data.map { it[uidKey] }
    val patientId: Flow<String?> = context.dataStore.data.map { it[patientIdKey] }
    // An unset flag reads as false.
    val darkTheme: Flow<Boolean> = context.dataStore.data.map { it[darkKey] ?: false }

    suspend fun setLanguage(code: String) {
        context.dataStore.edit { it[langKey] = code }
    }

    suspend fun setDarkTheme(dark: Boolean) {
        context.dataStore.edit { it[darkKey] = dark }
    }

    suspend fun setAuth(uid: String, patientId: String?) {
        // Uid and patient id change in one edit, so observers never see a new uid beside the
        // previous patient id.
        context.dataStore.edit {
            it[uidKey] = uid
            // A null patientId deletes any stored id rather than keeping the previous one.
            if (patientId != null) it[patientIdKey] = patientId
            else it.remove(patientIdKey)
        }
    }

    suspend fun clear() {
        // Every key is removed, so language and theme also fall back to "en" and false.
        context.dataStore.edit { it.clear() }
    }
}
