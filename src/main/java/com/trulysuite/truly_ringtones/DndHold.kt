package com.trulysuite.truly_ringtones

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings

/**
 * Holds Do Not Disturb for a suite app: the interruption filter from before the hold is kept in
 * the shared preferences [name] under [keyBefore], so it can be put back even after a restart.
 * Without notification-policy access nothing changes, and a nudge notification ([nudgeId]) leads
 * to the settings page where access is granted.
 */
class DndHold(private val name: String, private val keyBefore: String, private val nudgeId: Int) {
    companion object {
        private const val CHANNEL_ID = "dnd"

        private fun manager(ctx: Context) =
            ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        /** Whether the current filter is the one [hold] sets. */
        fun ownModeOnly(ctx: Context): Boolean =
            manager(ctx).currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALARMS
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(name, Context.MODE_PRIVATE)

    /** Alarms and media only: notifications and calls are silenced. */
    fun hold(ctx: Context) {
        val nm = manager(ctx)
        if (!nm.isNotificationPolicyAccessGranted) { nudge(ctx, nm); return }
        // A second hold keeps the filter from before the first.
        if (!holding(ctx)) prefs(ctx).edit().putInt(keyBefore, nm.currentInterruptionFilter).apply()
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS)
    }

    fun holding(ctx: Context): Boolean = prefs(ctx).contains(keyBefore)

    /** Puts back the filter from before the hold (everything, when none is remembered). */
    fun restore(ctx: Context) {
        val nm = manager(ctx)
        val before = prefs(ctx).getInt(keyBefore, NotificationManager.INTERRUPTION_FILTER_ALL)
        if (nm.isNotificationPolicyAccessGranted) nm.setInterruptionFilter(before)
        prefs(ctx).edit().remove(keyBefore).apply()
        nm.cancel(nudgeId)
    }

    private fun nudge(ctx: Context, nm: NotificationManager) {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (nm.getNotificationChannel(CHANNEL_ID) == null) nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Do Not Disturb", NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(ctx, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(ctx)
        }
        val open = PendingIntent.getActivity(ctx, nudgeId,
            Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        nm.notify(nudgeId, builder.setSmallIcon(android.R.drawable.ic_lock_silent_mode)
            .setContentTitle("Allow Do Not Disturb access")
            .setContentText("Tap to let notifications be silenced while music plays")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build())
    }
}
