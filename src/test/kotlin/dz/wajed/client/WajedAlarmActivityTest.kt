/*
 * Checks the alarm screen through WajedHost: a ring raised by an alert, the screen shown through
 * the ringing notification's full-screen intent, and what the Stop and Open buttons and the ring's
 * timeout each leave behind.
 */
package dz.wajed.client

import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WajedAlarmActivityTest {
    private val host = WajedHost()

    /** The system shows the ringing notification's full-screen intent. */
    private fun ringWithScreen() {
        host.call("alert|k1|A-17|Order A-17 is ready|Counter 2")
        // The host does not show the full-screen intent on its own, so the test sends it, and a
        // zero-second wait runs delivery so the screen gets built.
        host.notifications().single().fullScreenIntent.send()
        host.call("wait|0")
        assertEquals(listOf("Order A-17 is ready", "Counter 2"), host.screenTexts())
    }

    @Test
    fun stopEndsTheRingAndKeepsTheReminder() {
        ringWithScreen()
        host.call("tap|Stop")
        assertEquals(null, host.screen)
        assertEquals(null, host.service)
        assertEquals(listOf("wajed-ready"), host.notifications().map { it.channelId })
    }

    @Test
    fun openOpensTheAppAtTheOrderAndEndsTheRing() {
        ringWithScreen()
        host.call("tap|Open")
        // The launch intent carried the order's publicId, so the opened entry ends with "at A-17".
        assertEquals(listOf("dz.wajed.client.MainActivity at A-17"), host.opened)
        assertEquals(null, host.screen)
        assertEquals(null, host.service)
        assertEquals("Order A-17 is ready", host.notifications().single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun screenClosesWhenTheRingTimesOut() {
        // After start|5 the screen is already up with its title and body, without a full-screen
        // intent being sent.
        host.call("start|5")
        assertEquals(2, host.screenTexts().size)
        host.call("wait|5")
        assertEquals(null, host.screen)
    }
}
