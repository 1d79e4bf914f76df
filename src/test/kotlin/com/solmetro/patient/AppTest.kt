package com.solmetro.patient

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.solmetro.run.Phone
import com.solmetro.stub.Patient
import com.solmetro.stub.Stub
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Tests drive the app as the start command does: through Phone, against the stub backend. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    val phone by lazy { Phone(compose) }

    /** A patient who signed up on this phone earlier: the session is saved and the one-time
     *  permission prompts were answered; the app opens on the dashboard (or [intent]'s route). */
    fun launchSignedIn(name: String = "Test Patient", intent: Intent? = null): Patient {
        val patient = Stub.start().register("p${System.nanoTime()}@example.pk", "secret123", name, "en")
        phone.app.getSharedPreferences("sehat_perms", 0).edit()
            .putBoolean("runtime_prompted_v49", true).putBoolean("exact_alarm_prompted", true).commit()
        phone.launch(intent, patient)
        if (intent == null) phone.see("Hello, $name")
        return patient
    }
}
