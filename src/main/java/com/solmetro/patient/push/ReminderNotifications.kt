/*
 * Builds and posts the app's notifications and arms the daily check-up alarm. ensureChannel
 * creates the two channels that show, showMedAlarm and showCareAlert post into, so it has to run
 * before those posts can appear on Android 8 and later. A tap on any notification opens
 * MainActivity through openApp, with an optional route extra. The medication alarm's three buttons
 * instead broadcast to ReminderAlarmReceiver through medAction, carrying the plan, dose and
 * notification id. scheduleDailyCheckup stores its time and on/off flag in the sehat_push
 * preferences before touching AlarmManager, and clearCareAlerts tells care alerts apart from other
 * notifications only by channel.
 */
package com.solmetro.patient.push

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.solmetro.patient.MainActivity
import com.solmetro.patient.R
import com.solmetro.patient.SehatApp

/** Notification channels, reminder and care-alert notifications, and the daily check-up alarm. */
object ReminderNotifications {
    /**
     * Channel for care alerts only; clearCareAlerts picks notifications by this id, so anything
     * posted by show or showMedAlarm on SehatApp.CHANNEL_ID is never removed by it.
     */
    private const val CARE_CHANNEL_ID = "sehat_care_alerts"
    /**
     * Fixed request code for the check-up broadcast; each call of scheduleDailyCheckup must
     * rebuild the same PendingIntent so that am.cancel finds the earlier one.
     */
    private const val REQ_CHECKUP = 5200

    fun ensureChannel(ctx: Context) {
        // Without a NotificationManager no channel is created and the method returns quietly.
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel whose id already exists does not duplicate it; on repeat calls
        // Android only refreshes name and description, and the importance stays as first created.
        nm.createNotificationChannel(
            NotificationChannel(SehatApp.CHANNEL_ID, ctx.getString(R.string.med_alarm_channel_name), NotificationManager.IMPORTANCE_HIGH)
                .apply { description = ctx.getString(R.string.med_alarm_channel_desc) },
        )
        nm.createNotificationChannel(
            NotificationChannel(CARE_CHANNEL_ID, ctx.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_HIGH)
                .apply { description = ctx.getString(R.string.push_channel_desc) },
        )
    }

    /**
     * Posts on the medication channel, not the care channel, so clearCareAlerts leaves these in
     * place; id serves both as notification id and as request code for the tap intent.
     */
    fun show(ctx: Context, title: String, body: String, id: Int, routeHint: String? = null) {
        val n = NotificationCompat.Builder(ctx, SehatApp.CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openApp(ctx, id, routeHint))
            .build()
        // Posting again with the same id replaces the earlier notification instead of adding a
        // second one.
        NotificationManagerCompat.from(ctx).notify(id, n)
    }

    fun showMedAlarm(
        ctx: Context, title: String, body: String, id: Int,
        planId: String, name: String, dose: String, slot: String, eventId: String?,
    ) {
        val b = NotificationCompat.Builder(ctx, SehatApp.CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(true)
            // A tap opens the med log straight away: since Android 12 a receiver that a notification
            // tap reaches may not start an activity.
            .setContentIntent(openApp(ctx, id, "meds"))
            .addAction(0, ctx.getString(R.string.taken), medAction(ctx, "com.solmetro.patient.ACTION_NOTIF_TAKEN", id, planId, name, dose, eventId))
            .addAction(0, ctx.getString(R.string.snooze), medAction(ctx, "com.solmetro.patient.ACTION_NOTIF_SNOOZE", id, planId, name, dose, eventId))
            .addAction(0, ctx.getString(R.string.med_alarm_open), medAction(ctx, "com.solmetro.patient.ACTION_NOTIF_OPEN", id, planId, name, dose, eventId))
        // The subtitle shows the slot time through formatHhmm12; a blank slot or the literal
        // "snooze" leaves the subtitle off, so a snoozed repeat shows no time.
        if (slot.isNotBlank() && slot != "snooze") b.setSubText(ctx.getString(R.string.meds_alarm_slot, formatHhmm12(slot)))
        NotificationManagerCompat.from(ctx).notify(id, b.build())
    }

    fun cancel(ctx: Context, id: Int) {
        // notify(id, n) posts with a null tag, so cancelling by id alone matches what show,
        // showMedAlarm and showCareAlert posted.
        NotificationManagerCompat.from(ctx).cancel(id)
    }

    /**
     * Same shape as show, but posted on the care channel, which is what lets clearCareAlerts find
     * it later.
     */
    fun showCareAlert(context: Context, title: String, body: String, notificationId: Int, routeHint: String?) {
        val n = NotificationCompat.Builder(context, CARE_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openApp(context, notificationId, routeHint))
            .build()
        NotificationManagerCompat.from(context).notify(notificationId, n)
    }

    /** Removes every care alert still in the tray. */
    fun clearCareAlerts(ctx: Context) {
        // activeNotifications lists only this app's notifications that are still showing.
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        for (sbn in nm.activeNotifications) {
            // Cancels by tag and id together, so a care notification posted with a tag is removed
            // as well.
            if (sbn.notification.channelId == CARE_CHANNEL_ID) nm.cancel(sbn.tag, sbn.id)
        }
    }

    /** Arms the daily check-up alarm at hhmm (or cancels it when off); the receiver re-arms it from these prefs. */
    fun scheduleDailyCheckup(ctx: Context, hhmm: String, on: Boolean) {
        // The settings are saved before the AlarmManager lookup, so they persist even when no
        // alarm can be armed here.
        ctx.getSharedPreferences("sehat_push", Context.MODE_PRIVATE).edit()
            .putString("checkup_hhmm", hhmm).putBoolean("push_enabled", on).apply()
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        // Same component, action and request code on every call give the same PendingIntent
        // identity; FLAG_IMMUTABLE, a mutability choice Android 12 and later require, keeps its
        // intent fixed.
        val pi = PendingIntent.getBroadcast(
            ctx,
            REQ_CHECKUP,
            Intent(ctx, ReminderAlarmReceiver::class.java).setAction(ReminderAlarmReceiver.ACTION_CHECKUP),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Cancel always runs first, so a changed time never leaves the old alarm armed beside the
        // new one, and switching off ends right after it.
        am.cancel(pi)
        if (!on) return
        // The preferences accept "7:30" as well as "07:30".
        val atMs = MedDoseAlarms.nextOccurrence(hhmm) ?: return
        MedDoseAlarms.setAlarm(am, atMs, pi)
    }

    private fun openApp(ctx: Context, requestCode: Int, routeHint: String?): PendingIntent {
        // NEW_TASK with CLEAR_TOP reuses a running MainActivity and drops the activities above it;
        // the route extra is null when no screen is hinted.
        val intent = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("sehat_open_route", routeHint)
        // FLAG_UPDATE_CURRENT swaps the newest route into an existing PendingIntent with this
        // request code, e.g. two notifications with id 7 share one tap target carrying the later
        // hint.
        return PendingIntent.getActivity(
            ctx, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Example: id 42 yields three broadcasts with request code 42 whose action strings differ, so
     * intent matching keeps them apart; a later alarm posted as 42 replaces their extras through
     * FLAG_UPDATE_CURRENT.
     */
    private fun medAction(
        ctx: Context, action: String, id: Int, planId: String, name: String, dose: String, eventId: String?,
    ): PendingIntent {
        // The receiver gets the dose details as extras; eventId may be null and is put in as is.
        val intent = Intent(ctx, ReminderAlarmReceiver::class.java)
            .setAction(action)
            .putExtra("planId", planId)
            .putExtra("name", name)
            .putExtra("dose", dose)
            .putExtra("sehat_notification_id", id)
            .putExtra("sehat_event_id", eventId)
        return PendingIntent.getBroadcast(
            ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
