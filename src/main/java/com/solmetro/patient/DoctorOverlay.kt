package com.solmetro.patient

import androidx.compose.runtime.mutableStateOf
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.SessionStore

/** Doctor code entered on the profile screen: links the patient to that doctor/carer. */
object DoctorOverlay {
    /** Outcome of the last code, shown over the profile: success, or the server's refusal. */
    val outcome = mutableStateOf<Result<Unit>?>(null)

    suspend fun submitCode(store: SessionStore, code: String, api: SehatApi, uid: String) {
        outcome.value = runCatching { api.linkCarer(uid, code); Unit }
    }
}
