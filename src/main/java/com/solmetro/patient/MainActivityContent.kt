/*
 * Hosts the app's navigation and layers the startup dialogs over it: runtime-permission and
 * exact-alarm prompts, care-alert popups, an update banner and the update, installing and
 * up-to-date dialogs. All dialog visibility lives in remembered MutableState values, which the
 * composable, its private button helpers and the top-level update functions change directly.
 * One-shot LaunchedEffects run the startup checks, care-alert collection and medication alarm sync
 * once. A lifecycle observer repeats the update check on every resume. Update checks flow through
 * doUpdateCheck into the shared state, and startUpdate hands the progress and busy flags to the
 * activity's download.
 */
package com.solmetro.patient

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.solmetro.patient.data.AppUpdateChecker
import com.solmetro.patient.data.AppUpdateInfo
import com.solmetro.patient.data.InAppUpdater
import com.solmetro.patient.data.SehatApi
import com.solmetro.patient.data.SessionStore
import com.solmetro.patient.data.UpdateProgress
import com.solmetro.patient.push.SehatPermissions
import com.solmetro.patient.ui.theme.SehatColors
import kotlinx.coroutines.launch

/** Preference keys recording that the one-time permission prompts were shown. */
private const val PERMISSION_PROMPT_V49 = "runtime_prompted_v49"
private const val EXACT_ALARM_PROMPT = "exact_alarm_prompted"

/**
 * Hides the dialog and saves the prompted flag in a single step, so a dismissal by button, back
 * press or outside tap counts the same as answering it.
 */
private fun dismissPermissionDialog(permPrefs: SharedPreferences, showPerm: androidx.compose.runtime.MutableState<Boolean>) {
    showPerm.value = false
    permPrefs.edit().putBoolean(PERMISSION_PROMPT_V49, true).apply()
}

/**
 * Saves the prompted flag before the system request starts, so the flag is set whatever the user
 * grants. If exact alarms are still unavailable and were never prompted for, the alarm dialog is
 * queued right away. The launcher's result callback repeats the same check. Setting true twice is
 * harmless.
 */
@Composable
private fun PermissionDialogConfirm(
    permPrefs: SharedPreferences,
    activity: MainActivity,
    permissionLauncher: androidx.activity.result.ActivityResultLauncher<Array<String>>,
    showPerm: androidx.compose.runtime.MutableState<Boolean>,
    showExactAlarm: androidx.compose.runtime.MutableState<Boolean>,
) {
    com.solmetro.patient.ui.components.PrimaryButton(androidx.compose.ui.res.stringResource(R.string.perm_allow), onClick = {
        dismissPermissionDialog(permPrefs, showPerm)
        permissionLauncher.launch(SehatPermissions.runtimePermissions().toTypedArray())
        if (!SehatPermissions.canScheduleExactAlarms(activity) && !permPrefs.getBoolean(EXACT_ALARM_PROMPT, false)) {
            showExactAlarm.value = true
        }
    })
}

@Composable
private fun PermissionDialogDismiss(
    permPrefs: SharedPreferences,
    showPerm: androidx.compose.runtime.MutableState<Boolean>,
) {
    GhostButton(androidx.compose.ui.res.stringResource(R.string.perm_not_now), onClick = { dismissPermissionDialog(permPrefs, showPerm) })
}

/**
 * Same pattern as the permission dialog, but for the exact-alarm flag: every way out of the dialog
 * marks it as prompted.
 */
private fun dismissExactAlarmDialog(permPrefs: SharedPreferences, showAlarm: androidx.compose.runtime.MutableState<Boolean>) {
    showAlarm.value = false
    permPrefs.edit().putBoolean(EXACT_ALARM_PROMPT, true).apply()
}

/**
 * The flag is saved before the settings screen opens, so the prompt is not repeated even if the
 * user leaves alarms disabled there.
 */
@Composable
private fun ExactAlarmDialogConfirm(
    permPrefs: SharedPreferences,
    activity: MainActivity,
    showAlarm: androidx.compose.runtime.MutableState<Boolean>,
) {
    com.solmetro.patient.ui.components.PrimaryButton(androidx.compose.ui.res.stringResource(R.string.perm_allow_alarms), onClick = {
        dismissExactAlarmDialog(permPrefs, showAlarm)
        SehatPermissions.openExactAlarmSettings(activity)
    })
}

@Composable
private fun ExactAlarmDialogDismiss(
    permPrefs: SharedPreferences,
    showAlarm: androidx.compose.runtime.MutableState<Boolean>,
) {
    GhostButton(androidx.compose.ui.res.stringResource(R.string.perm_not_now), onClick = { dismissExactAlarmDialog(permPrefs, showAlarm) })
}

@Composable
internal fun MainActivityContent(
    activity: MainActivity,
    api: SehatApi,
    store: SessionStore,
    language: androidx.compose.runtime.State<String>,
    darkTheme: androidx.compose.runtime.State<Boolean>,
    pendingOpenRoute: androidx.compose.runtime.MutableState<String?>,
) {
    val updateInfo = remember { mutableStateOf<AppUpdateInfo?>(null) }
    val showUpdate = remember { mutableStateOf(false) }
    val upToDate = remember { mutableStateOf(false) }
    val updateProgress = remember { mutableStateOf<UpdateProgress?>(null) }
    val updating = remember { mutableStateOf(false) }
    val showPermissionPrompt = remember { mutableStateOf(false) }
    val showExactAlarmPrompt = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    // Permission flags live in their own private preferences file, separate from other app
    // settings.
    val permissionPrefs = remember {
        activity.getSharedPreferences("sehat_perms", Context.MODE_PRIVATE)
    }
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            if (
                !SehatPermissions.canScheduleExactAlarms(activity) &&
                !permissionPrefs.getBoolean(EXACT_ALARM_PROMPT, false)
            ) {
                showExactAlarmPrompt.value = true
            }
        }

    // Keyed on Unit, so the startup checks run once each time this composable enters composition,
    // not on recompositions.
    LaunchedEffect(Unit) {
        startupChecks(
            activity,
            permissionPrefs,
            updateInfo,
            showUpdate,
            upToDate,
            showPermissionPrompt,
            showExactAlarmPrompt,
        )
    }

    // The two prompts are separate states. The alarm dialog can be raised from the permission
    // confirm button or the launcher callback, and it renders after the permission dialog closes.
    if (showPermissionPrompt.value) {
        AlertDialog(
            onDismissRequest = { dismissPermissionDialog(permissionPrefs, showPermissionPrompt) },
            confirmButton = {
                PermissionDialogConfirm(
                    permissionPrefs,
                    activity,
                    permissionLauncher,
                    showPermissionPrompt,
                    showExactAlarmPrompt,
                )
            },
            dismissButton = {
                PermissionDialogDismiss(permissionPrefs, showPermissionPrompt)
            },
            title = { Text(stringResource(R.string.perm_title)) },
            text = { Text(stringResource(R.string.perm_body)) },
        )
    }

    if (showExactAlarmPrompt.value) {
        AlertDialog(
            onDismissRequest = { dismissExactAlarmDialog(permissionPrefs, showExactAlarmPrompt) },
            confirmButton = {
                ExactAlarmDialogConfirm(permissionPrefs, activity, showExactAlarmPrompt)
            },
            dismissButton = {
                ExactAlarmDialogDismiss(permissionPrefs, showExactAlarmPrompt)
            },
            title = { Text(stringResource(R.string.exact_alarm_title)) },
            text = { Text(stringResource(R.string.exact_alarm_body)) },
        )
    }

    // Care alerts raised by the poll while the app is open.
    val carePopup = remember { mutableStateOf<com.solmetro.patient.push.CareAlertUi?>(null) }
    LaunchedEffect(Unit) { collectCareAlerts(carePopup) }
    // Each new alert replaces whatever is in carePopup, so only the latest alert is shown. Alerts
    // whose kind starts with "MEETING" are flagged to the chat button.
    carePopup.value?.let { alert ->
        AlertDialog(
            onDismissRequest = { carePopup.value = null },
            confirmButton = { CareChatButton(activity, alert.kind.startsWith("MEETING"), carePopup) },
            title = { Text(alert.title) },
            text = { Text(alert.body) },
        )
    }

    LaunchedEffect(Unit) { syncMedAlarms(activity, api) }
    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    // Keyed on the lifecycle owner: if the owner changes, the old observer is removed and a new
    // one is added. Removing it on dispose stops resumes from reaching state that is no longer
    // composed.
    DisposableEffect(lifecycleOwner) {
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    // Resume checks are non-manual, so a "no update" result never raises the
                    // up-to-date dialog. Only a found update changes state.
                    refreshUpdate(coroutineScope, updateInfo, showUpdate, upToDate, manual = false)
                    // Skipped while an update download is running.
                    if (!updating.value) coroutineScope.launch { resumeMedSync(activity, api) }
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        SehatNav(
            store,
            api,
            language.value,
            darkTheme.value,
            pendingOpenRoute.value,
            onPendingOpenRouteConsumed = { activity.openRouteState.value = null },
            onManualUpdateCheck = { fetchUpdateInfo() },
            onUpdateFound = { info ->
                if (info != null) {
                    updateInfo.value = info
                    showUpdate.value = true
                    upToDate.value = false
                } else {
                    // A null report raises the up-to-date dialog unless the check failed, as in
                    // doUpdateCheck. An update already found stays in updateInfo.
                    upToDate.value = AppUpdateChecker.lastError == null
                }
            },
        )
        // The banner stays while any update is known, even after the dialog is closed. Tapping it
        // reopens the dialog with the stored info.
        updateInfo.value?.let { info ->
            Text(
                "${stringResource(R.string.update_banner)} (v${info.versionCode})",
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .padding(12.dp)
                    .background(SehatColors.green, RoundedCornerShape(12.dp))
                    .clickable { showUpdate.value = true }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                color = SehatColors.onPrimary,
            )
        }

        if (showUpdate.value) {
            updateInfo.value?.let { info ->
                UpdateDialog(
                    info = info,
                    progress = updateProgress.value,
                    busy = updating.value,
                    onDismiss = {
                        if (!updating.value) {
                            showUpdate.value = false
                            updateProgress.value = null
                        }
                    },
                    onUpdate = { startUpdate(activity, coroutineScope, updating, updateProgress, info) },
                )
            }
        }

        // Shown only after a manual check that found nothing and recorded no error, for example
        // the onUpdateFound null path or doUpdateCheck with manual = true.
        if (upToDate.value) {
            AlertDialog(
                onDismissRequest = { upToDate.value = false },
                confirmButton = {
                    GhostButton(stringResource(R.string.update_ok)) { upToDate.value = false }
                },
                title = { Text(stringResource(R.string.update_up_to_date_title)) },
                text = { Text(stringResource(R.string.update_up_to_date_body)) },
            )
        }
    }
}

@Composable
private fun GhostButton(text: String, onClick: () -> Unit) {
    androidx.compose.material3.TextButton(onClick = onClick) { Text(text) }
}

/**
 * Writes the check result into the shared dialog state. When info is found, it is stored, its
 * dialog opens and any up-to-date dialog closes. A null result only matters for manual checks: the
 * up-to-date dialog shows if lastError is null and stays hidden if the check recorded an error.
 * Automatic checks leave state alone on null or on an exception, so an update found earlier stays
 * visible.
 */
internal suspend fun doUpdateCheck(
    updateInfo: MutableState<AppUpdateInfo?>,
    showUpdate: MutableState<Boolean>,
    upToDate: MutableState<Boolean>,
    manual: Boolean = false,
) {
    try {
        val info = AppUpdateChecker.check()
        if (info != null) {
            updateInfo.value = info
            showUpdate.value = true
            upToDate.value = false
        } else if (manual) {
            upToDate.value = AppUpdateChecker.lastError == null
        }
    } catch (e: Exception) {
        // Exceptions are swallowed. A manual check only ensures the up-to-date dialog is not
        // showing.
        if (manual) upToDate.value = false
    }
}

private fun refreshUpdate(
    scope: kotlinx.coroutines.CoroutineScope,
    updateInfo: MutableState<AppUpdateInfo?>,
    showUpdate: MutableState<Boolean>,
    upToDate: MutableState<Boolean>,
    manual: Boolean = false,
) {
    // Runs in the composition's coroutine scope, so a pending check is cancelled when the content
    // leaves composition.
    scope.launch { doUpdateCheck(updateInfo, showUpdate, upToDate, manual) }
}

private fun startUpdate(
    activity: MainActivity,
    scope: kotlinx.coroutines.CoroutineScope,
    updating: MutableState<Boolean>,
    progress: MutableState<UpdateProgress?>,
    info: AppUpdateInfo,
) {
    // Blocks a second tap from starting a parallel download.
    if (updating.value) return
    // When the app cannot install packages yet, the dialog shows a failure message and the
    // settings screen opens. The updating flag stays false, so the user can tap update again after
    // granting.
    if (InAppUpdater.needsInstallPermission(activity)) {
        progress.value = UpdateProgress.Failed(activity.getString(R.string.update_allow_installs))
        InAppUpdater.openUnknownSourcesSettings(activity)
        return
    }
    // Both flags are set before the launch, so the dialog turns busy and shows 0% at once. The
    // download gets the same states to report progress and to clear the busy flag.
    updating.value = true
    progress.value = UpdateProgress.Downloading(0)
    scope.launch { activity.downloadUpdate(info, progress, updating) }
}
