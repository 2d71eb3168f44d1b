/*
 * Drives the music plug-in's Do Not Disturb handling through the notification manager's
 * interruption filter. With access, silencing while playing switches to alarms only, and pausing
 * puts the earlier filter back. Without access, the filter stays and a nudge notification leads to
 * settings. A record left in the "truly_music" preferences under "dndBefore" is restored when the
 * plug-in attaches.
 */
package org.renlebex.truly_music

import android.app.NotificationManager.INTERRUPTION_FILTER_ALARMS
import android.app.NotificationManager.INTERRUPTION_FILTER_ALL
import android.app.NotificationManager.INTERRUPTION_FILTER_PRIORITY
import android.content.Context
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.renlebex.host.Host
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DndTest {
    private val host = Host()
    private val song = mapOf("path" to File("example/song.wav").absolutePath)

    @Test
    fun silenceHoldsAlarmsOnlyWhilePlayingWithAccess() {
        host.dndAccess(true)
        // A non-default starting filter makes the later check tell "restored" apart from "reset to
        // everything".
        host.notifications.setInterruptionFilter(INTERRUPTION_FILTER_PRIORITY)
        assertEquals(true, host.music("hasDndAccess"))
        host.music("play", song)
        host.music("notifications", mapOf("silence" to true))
        assertEquals(INTERRUPTION_FILTER_ALARMS, host.notifications.currentInterruptionFilter)
        // The next piece holds again, keeping the filter from before the first hold.
        host.music("play", song)
        // PRIORITY is expected back rather than ALARMS, which is what the second play would have
        // recorded had it overwritten the first.
        host.music("pause")
        assertEquals(INTERRUPTION_FILTER_PRIORITY, host.notifications.currentInterruptionFilter)
    }

    @Test
    fun withoutAccessTheFilterStaysAndTheNudgeLeadsToSettings() {
        host.dndAccess(false)
        assertEquals(false, host.music("hasDndAccess"))
        host.music("notifications", mapOf("silence" to true))
        host.music("play", song)
        assertEquals(INTERRUPTION_FILTER_ALL, host.notifications.currentInterruptionFilter)
        // The nudge is expected under notification id 4, with a content intent that opens the
        // notification-policy access settings.
        val nudge = shadowOf(host.notifications).getNotification(4)
        assertNotNull(nudge)
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(nudge.contentIntent).savedIntent.action)
        // Asking for access is expected to start that same settings screen from the current
        // activity.
        host.music("askDndAccess")
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(host.activity).nextStartedActivity.action)
    }

    @Test
    fun aHoldLeftBehindIsRestoredWhenThePluginAttaches() {
        host.dndAccess(true)
        // commit writes the record before returning. Together with the ALARMS filter, it leaves
        // the state of a hold that was never released.
        host.app.getSharedPreferences("truly_music", Context.MODE_PRIVATE).edit()
            .putInt("dndBefore", INTERRUPTION_FILTER_PRIORITY).commit()
        host.notifications.setInterruptionFilter(INTERRUPTION_FILTER_ALARMS)
        host.start()
        assertEquals(INTERRUPTION_FILTER_PRIORITY, host.notifications.currentInterruptionFilter)
        assertFalse(host.app.getSharedPreferences("truly_music", Context.MODE_PRIVATE).contains("dndBefore"))
        // Our own mode with no record left is put back to everything.
        host.notifications.setInterruptionFilter(INTERRUPTION_FILTER_ALARMS)
        host.restart()
        assertEquals(INTERRUPTION_FILTER_ALL, host.notifications.currentInterruptionFilter)
        // The plug-ins are still registered after the restart.
        assertTrue(host.engine.plugins.all.isNotEmpty())
    }
}
