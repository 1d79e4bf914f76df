/*
 * Compose screens for the signed-out flow: welcome, e-mail sign-up and sign-in, password reset,
 * and language choice both before and after sign-in. Form screens keep each field in a remembered
 * MutableState, share AuthField, PasswordField and AuthMessage for layout and errors, and launch
 * the SehatApi call on a screen-scoped coroutine when the primary button is pressed. Success goes
 * back through callbacks such as onSubmit, onLogin or onSignIn, while an exception's message lands
 * in msg and shows in red above the button. LanguageScreenContent is the one screen that navigates
 * by itself, popping the back stack.
 */
package com.solmetro.patient.ui.screens

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.solmetro.patient.R
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.SessionStore
import com.solmetro.patient.setLanguageSession
import com.solmetro.patient.ui.components.AuthScreenShell
import com.solmetro.patient.ui.components.LinkTextButton
import com.solmetro.patient.ui.components.PrimaryButton
import com.solmetro.patient.ui.theme.ButtonShape
import com.solmetro.patient.ui.theme.FieldShape
import com.solmetro.patient.ui.theme.SehatColors
import kotlinx.coroutines.launch

/**
 * Text colours for the welcome screen: white or a fixed muted tint on the dark theme, the
 * palette's ink and mute otherwise.
 */
private fun inkColor(dark: Boolean) = if (dark) Color.White else SehatColors.ink
private fun muteColor(dark: Boolean) = if (dark) Color(0xFF9DB3B5) else SehatColors.mute

/**
 * label is a string resource id; the field writes every keystroke back into the caller's state,
 * and the trailing 10dp gap spaces stacked fields evenly.
 */
@Composable
private fun AuthField(state: MutableState<String>, label: Int, keyboard: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(
        value = state.value, onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(label)) },
        singleLine = true, shape = FieldShape, keyboardOptions = KeyboardOptions(keyboardType = keyboard),
    )
    Spacer(Modifier.height(10.dp))
}

@Composable
private fun PasswordField(state: MutableState<String>, label: Int, darkTheme: Boolean) {
    // Each password field remembers its own visibility, starting hidden, so showing one field does
    // not reveal another.
    val visible = remember { mutableStateOf(false) }
    // The trailing icon flips visibility, which swaps between plain text and the masking
    // transformation.
    OutlinedTextField(
        value = state.value, onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(label)) },
        singleLine = true, shape = FieldShape,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        visualTransformation = if (visible.value) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            IconButton(onClick = { visible.value = !visible.value }) { PasswordFieldVisibilityIcon(visible, darkTheme) }
        },
    )
    Spacer(Modifier.height(10.dp))
}

@Composable
private fun AuthMessage(msg: String?) {
    // A null message renders nothing and takes no space, so the form does not shift until an error
    // arrives.
    if (msg != null) {
        Text(msg, color = SehatColors.red, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(vertical = 6.dp))
    }
}

/** Welcome screen: sign in, create a profile, switch theme, check for updates. */
@Composable
fun AuthHomeScreen(
    onSignInClick: () -> Unit,
    onCreateProfileClick: () -> Unit,
    uiDarkTheme: Boolean,
    onThemeToggle: () -> Unit,
    onManualCheck: () -> Unit,
) {
    AuthScreenShell(
        darkTheme = uiDarkTheme,
        trailing = {
            IconButton(onClick = onThemeToggle) {
                // The icon names the mode a tap switches to: the light icon appears while the dark
                // theme is on.
                Icon(
                    if (uiDarkTheme) Icons.Outlined.LightMode else Icons.Outlined.DarkMode,
                    stringResource(R.string.theme_toggle),
                    tint = inkColor(uiDarkTheme),
                )
            }
        },
    ) {
        Spacer(Modifier.height(24.dp))
        // The dark theme picks the night variant of the logo.
        Image(
            painterResource(if (uiDarkTheme) R.drawable.brand_logo_night else R.drawable.brand_logo),
            contentDescription = stringResource(R.string.app_name),
            modifier = Modifier.size(120.dp),
        )
        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.auth_welcome), style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold, color = inkColor(uiDarkTheme), textAlign = TextAlign.Center)
        Text(stringResource(R.string.tagline), color = SehatColors.green, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.auth_welcome_body), color = muteColor(uiDarkTheme), textAlign = TextAlign.Center)
        Spacer(Modifier.height(32.dp))
        PrimaryButton(stringResource(R.string.sign_in), onSignInClick)
        Spacer(Modifier.height(12.dp))
        // Matches PrimaryButton's full width and 52dp height, so the two choices line up.
        OutlinedButton(onClick = onCreateProfileClick, shape = ButtonShape, modifier = Modifier.fillMaxWidth().height(52.dp)) {
            Text(stringResource(R.string.register), color = SehatColors.green, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(16.dp))
        LinkTextButton(stringResource(R.string.check_update), onManualCheck)
    }
}

/** E-mail sign-up; the answer's uid and patientId go to onSubmit. */
@Composable
fun EmailSignupScreen(
    api: SehatApi,
    language: String,
    darkTheme: Boolean,
    onSubmit: (String, String) -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf<String?>(null) }
    AuthScreenShell(title = stringResource(R.string.sign_up), onBack = onBack, darkTheme = darkTheme) {
        Spacer(Modifier.height(16.dp))
        AuthField(name, R.string.name)
        AuthField(email, R.string.email, KeyboardType.Email)
        PasswordField(password, R.string.password, darkTheme)
        AuthMessage(msg.value)
        PrimaryButton(stringResource(R.string.sign_up), {
            // Clearing first removes an old error before the new attempt.
            msg.value = null
            scope.launch {
                try {
                    // Only the name is trimmed; e-mail and password go to the server exactly as
                    // typed.
                    val r = api.emailSignup(email.value, password.value, name.value.trim(), language)
                    // getString throws when uid or patientId is missing from the answer, so
                    // onSubmit runs only with both, and such a failure falls into the catch like a
                    // network error.
                    onSubmit(r.getString("uid"), r.getString("patientId"))
                } catch (e: Exception) {
                    // An exception without a message leaves msg null, so nothing is shown.
                    msg.value = e.message
                }
            }
        })
    }
}

/** First language choice after sign-up. */
@Composable
fun LanguageScreen(onPick: (String) -> Unit) {
    AuthScreenShell(title = stringResource(R.string.choose_language)) {
        Spacer(Modifier.height(24.dp))
        // The codes "en" and "ur" are what onPick receives.
        PrimaryButton(stringResource(R.string.english), { onPick("en") })
        Spacer(Modifier.height(12.dp))
        PrimaryButton(stringResource(R.string.urdu), { onPick("ur") })
    }
}

/** Language choice while signed in: saves it (locally and on the server) and goes back. */
@Composable
fun LanguageScreenContent(api: SehatApi, uid: String, language: String, nav: NavHostController) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Built from the application context, so the remembered store does not hold on to the
    // activity.
    val store = remember { SessionStore(context.applicationContext) }
    ScreenScaffold(title = stringResource(R.string.choose_language), onBack = { nav.popBackStack() }) {
        listOf("en" to R.string.english, "ur" to R.string.urdu).forEach { (code, label) ->
            Row(
                Modifier.fillMaxWidth().clickable {
                    // The toast and popBackStack wait until setLanguageSession returns, so going
                    // back happens only after the choice was stored.
                    scope.launch {
                        setLanguageSession(store, code, api, uid)
                        Toast.makeText(context, context.getString(R.string.language_saved), Toast.LENGTH_SHORT).show()
                        nav.popBackStack()
                    }
                }.padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick null makes the radio display-only, and the row's clickable takes the
                // tap; selection follows the language passed in, not the last tap.
                RadioButton(selected = language == code, onClick = null)
                Text(stringResource(label), color = SehatColors.ink, modifier = Modifier.padding(start = 8.dp))
            }
        }
    }
}

/** E-mail sign-in; the answer's uid and patientId go to onLogin. */
@Composable
fun EmailLoginScreen(
    api: SehatApi,
    language: String?,
    darkTheme: Boolean,
    onLogin: (String, String) -> Unit,
    onForgotPassword: () -> Unit,
    onRegister: () -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf<String?>(null) }
    AuthScreenShell(title = stringResource(R.string.login_welcome_back), onBack = onBack, darkTheme = darkTheme) {
        Spacer(Modifier.height(16.dp))
        AuthField(email, R.string.email, KeyboardType.Email)
        PasswordField(password, R.string.password, darkTheme)
        AuthMessage(msg.value)
        PrimaryButton(stringResource(R.string.sign_in), {
            msg.value = null
            scope.launch {
                try {
                    // Sign-in sends e-mail and password unchanged and expects the same uid and
                    // patientId pair as sign-up.
                    val r = api.emailLogin(email.value, password.value)
                    onLogin(r.getString("uid"), r.getString("patientId"))
                } catch (e: Exception) {
                    msg.value = e.message
                }
            }
        })
        LinkTextButton(stringResource(R.string.forgot_password), onForgotPassword)
        LinkTextButton(stringResource(R.string.login_new_to_sehat), onRegister)
    }
}

/** Password reset: send a code to the e-mail, then set a new password with it. */
@Composable
fun ForgotPasswordScreen(api: SehatApi, onSignIn: () -> Unit, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    // codeSent splits the screen into two phases; once true it stays true here, so the form never
    // returns to the send step.
    val codeSent = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf<String?>(null) }
    AuthScreenShell(title = stringResource(R.string.reset_password), onBack = onBack) {
        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.forgot_password_hint), color = SehatColors.mute)
        Spacer(Modifier.height(12.dp))
        // The e-mail field stays visible in both phases, and its current value is what the confirm
        // step sends, so editing it after the code arrived changes the address sent with the code.
        AuthField(email, R.string.email, KeyboardType.Email)
        if (!codeSent.value) {
            AuthMessage(msg.value)
            PrimaryButton(stringResource(R.string.send_reset_code), {
                msg.value = null
                scope.launch {
                    try {
                        api.forgotPasswordStart(email.value)
                        codeSent.value = true
                    } catch (e: Exception) {
                        msg.value = e.message
                    }
                }
            })
        } else {
            // Number keyboard for the code; the value is still sent as the typed string.
            AuthField(code, R.string.otp_code, KeyboardType.Number)
            PasswordField(newPassword, R.string.new_password, false)
            AuthMessage(msg.value)
            PrimaryButton(stringResource(R.string.reset_password), {
                msg.value = null
                scope.launch {
                    try {
                        // onSignIn is called only after the server accepts code and new password;
                        // on failure the screen stays in the second phase and shows the error.
                        api.forgotPasswordConfirm(email.value, code.value, newPassword.value)
                        onSignIn()
                    } catch (e: Exception) {
                        msg.value = e.message
                    }
                }
            })
        }
    }
}
