/*
 * Checks the ring service's sound sources, the replacement of a ring in progress and the
 * notification's Stop action through WajedHost. Every shadow media player created is collected, so
 * a test can see which players reached STARTED and from which source. A source is made to fail by
 * registering an IOException for it, and made playable by registering media info the way WajedHost
 * does for the bundled sound.
 */
package dz.wajed.client

import android.app.Notification
import android.media.AudioManager
import android.media.RingtoneManager
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class WajedRingServiceTest {
    private val host = WajedHost()
    private val players = mutableListOf<ShadowMediaPlayer>()

    init {
        // The listener is static on ShadowMediaPlayer and is set again for each test instance, so
        // every player the service creates lands in this list.
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
    }

    private fun volume() = host.audio.getStreamVolume(AudioManager.STREAM_ALARM)

    private fun shown() = host.notifications().map { listOf(it.channelId, it.extras.getString(Notification.EXTRA_TITLE)) }

    @Test
    fun noPlayableSourceGivesThePlainReadyNotification() {
        // With the only registered source failing, the alert falls back to the plain ready
        // notification, no service is left running, and the alarm volume stays at 4.
        ShadowMediaPlayer.addException(host.bundledSound, IOException("unreadable"))
        host.call("alert|k1|A-17|Order A-17 is ready|Counter 2")
        assertEquals(listOf(listOf("wajed-ready", "Order A-17 is ready")), shown())
        assertEquals(Notification.GROUP_ALERT_ALL, host.notifications().single().groupAlertBehavior)
        assertEquals(4, volume())
        assertEquals(null, host.service)
    }

    @Test
    fun unreadableSourceIsSkippedForTheNext() {
        ShadowMediaPlayer.addException(host.bundledSound, IOException("unreadable"))
        // The default alarm ringtone is made playable, and the test expects it to be the source
        // that plays once the bundled sound fails.
        val alarm = DataSource.toDataSource(host.app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
        ShadowMediaPlayer.addMediaInfo(alarm, ShadowMediaPlayer.MediaInfo(Int.MAX_VALUE, 0))
        host.call("start|30")
        val playing = players.filter { it.state == ShadowMediaPlayer.State.STARTED }
        assertEquals(listOf(alarm), playing.map { it.dataSource })
        // 7 is the stream's maximum, so a playing ring has the alarm volume at full.
        assertEquals(7, volume())
    }

    @Test
    fun newStartReplacesTheRingInProgress() {
        host.call("start|30")
        host.call("wait|20")
        // The alert arrives 20 seconds into a 30-second ring and replaces it: only one player is
        // left started, and the new ring runs its own 90 seconds, so it still shows at 89 and
        // gives way to the ready notification at 90.
        host.call("alert|k1|A-17|Order A-17 is ready|Counter 2")
        assertEquals(1, players.count { it.state == ShadowMediaPlayer.State.STARTED })
        host.call("wait|89")
        assertEquals(listOf(listOf("wajed-ring", "Order A-17 is ready")), shown())
        host.call("wait|1")
        assertEquals(listOf(listOf("wajed-ready", "Order A-17 is ready")), shown())
        assertEquals(4, volume())
    }

    @Test
    fun notificationStopEndsTheRingAndKeepsTheReminder() {
        host.call("alert|k1|A-17|Order A-17 is ready|Counter 2")
        // No screen is up, so "Stop" here is the ringing notification's action.
        host.call("tap|Stop")
        assertEquals(listOf(listOf("wajed-ready", "Order A-17 is ready")), shown())
        assertEquals(null, host.service)
        assertEquals(4, volume())
    }
}
