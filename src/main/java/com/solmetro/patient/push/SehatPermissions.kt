/*
 * Reports which runtime permissions the app still lacks and whether exact alarms may be set, and
 * sends the user to the system page for exact-alarm access; each check branches on the SDK level,
 * so older releases report no need.
 */
package com.solmetro.patient.push

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat

/** Runtime permissions (notifications, microphone) and the exact-alarm special access. */
object SehatPermissions {

    fun runtimePermissions(): List<String> = buildList {
        // Notification posting only became a runtime grant in API 33.
        if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        add(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * An empty array means everything is already granted.
     */
    fun missingRuntime(ctx: Context): Array<String> =
        runtimePermissions().filter {
            ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()

    /**
     * Below API 31 there is no exact-alarm special access, so the answer is simply true.
     */
    fun canScheduleExactAlarms(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 31 ||
            (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()

    fun openExactAlarmSettings(activity: Activity) {
        if (Build.VERSION.SDK_INT < 31) return
        activity.startActivity(
            Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${activity.packageName}"))
        )
    }

    fun micGranted(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
}
