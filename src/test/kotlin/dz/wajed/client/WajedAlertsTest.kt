/*
 * Checks how an alert handed on from JavaScript is routed: a loud ring that leaves a quiet ready
 * notification, the plain notification in quiet mode, repeated keys and blank ids, loud mode
 * turned off during a ring, and the status report.
 */
package dz.wajed.client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WajedAlertsTest {
    private val host = WajedHost()

    private fun shown() = host.notifications().map { listOf(it.channelId, it.extras.getString(Notification.EXTRA_TITLE)) }

    @Test
    fun loudAlertRingsThenLeavesAQuietReminder() {
        // alert resolves with whether it alerted, so true here and false for an ignored repeat.
        assertEquals(true, host.call("alert|k1|A-17|Order A-17 is ready|Counter 2"))
        assertEquals(listOf(listOf("wajed-ring", "Order A-17 is ready")), shown())
        host.call("wait|90")
        assertEquals(listOf(listOf("wajed-ready", "Order A-17 is ready")), shown())
        // The quiet reminder carries GROUP_ALERT_SUMMARY, while a ready notification that alerts
        // normally keeps GROUP_ALERT_ALL, as in the quiet-mode case below.
        assertEquals(Notification.GROUP_ALERT_SUMMARY, host.notifications().single().groupAlertBehavior)
        assertEquals(null, host.service)
    }

    @Test
    fun quietModeOnlyPostsTheReadyNotification() {
        host.call("setLoud|false")
        assertEquals(true, host.call("alert|k1|A-17|Order A-17 is ready|Counter 2"))
        assertEquals(listOf(listOf("wajed-ready", "Order A-17 is ready")), shown())
        assertEquals(Notification.GROUP_ALERT_ALL, host.notifications().single().groupAlertBehavior)
        assertEquals(null, host.service)
    }

    @Test
    fun repeatedKeyOrBlankIdAlertsNothing() {
        host.call("setLoud|false")
        // A blank publicId fails validId before the key is stored, so k1 can still alert on the
        // next call.
        assertEquals(false, host.call("alert|k1| |Order is ready|Counter 2"))
        assertEquals(true, host.call("alert|k1|A-17|Order A-17 is ready|Counter 2"))
        // k1 is now the last key, so a different order sent under the same key alerts nothing.
        assertEquals(false, host.call("alert|k1|A-18|Order A-18 is ready|Counter 2"))
        assertEquals(listOf(listOf("wajed-ready", "Order A-17 is ready")), shown())
    }

    @Test
    fun loudOffEndsTheRingWithoutReminderAndIsKept() {
        host.call("alert|k1|A-17|Order A-17 is ready|Counter 2")
        // Turning loud mode off during a ring ends the ring and leaves no reminder behind.
        host.call("setLoud|false")
        assertEquals(emptyList<Any>(), shown())
        assertEquals(null, host.service)
        // A new host in the same test still reads false, so setLoud stored the setting in the
        // app's preferences.
        assertEquals(false, (WajedHost().call("status") as Map<*, *>)["loud"])
    }

    @Test
    fun statusReportsBlockedChannelsAndVolumePercent() {
        val status = host.call("status") as Map<*, *>
        // alarmVolume is the integer percent of 4 out of 7: 4*100/7 = 57.
        assertEquals(listOf(true, 57, true), listOf(status["notifications"], status["alarmVolume"], status["loud"]))
        host.app.getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel("wajed-ready", "Orders ready", NotificationManager.IMPORTANCE_NONE))
        assertEquals(false, (host.call("status") as Map<*, *>)["notifications"])
    }
}
