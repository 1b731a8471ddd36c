/*
 * Checks the module's bridge methods through WajedHost: registration and constants, a test ring
 * started from JavaScript, stopping an alert's ring, and the settings shortcuts. Each shortcut
 * resolves true after opening the first screen the device has, and false when none of its screens
 * resolves.
 */
package dz.wajed.client

import android.content.ComponentName
import android.media.AudioManager
import android.provider.Settings
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WajedRingerTest {
    private val host = WajedHost()

    private fun volume() = host.audio.getStreamVolume(AudioManager.STREAM_ALARM)

    @Test
    fun packageRegistersTheModuleWithItsConstants() {
        val context = ReactApplicationContext(host.app)
        assertEquals(listOf("WajedRinger"), WajedRingerPackage().createNativeModules(context).map { it.name })
        assertTrue(WajedRingerPackage().createViewManagers(context).isEmpty())
        // ringSeconds reports 90, the cap the next test sees applied to a longer request.
        assertEquals(mapOf("setup" to true, "backgroundRing" to true, "ringSeconds" to 90), host.call("constants"))
    }

    @Test
    fun startRingsAtMostNinetySecondsAndLeavesNoReminder() {
        // A request for 500 seconds still ends after 90: there is one notification at 89 seconds
        // and none at 90.
        assertEquals(true, host.call("start|500"))
        val ring = host.notifications().single()
        assertEquals("wajed-ring", ring.channelId)
        assertEquals(listOf("Stop", "Open"), ring.actions.map { it.title })
        // savedIntent is the intent inside the full-screen PendingIntent, so its class shows that
        // the alarm screen is what the system would show.
        assertEquals(WajedAlarmActivity::class.java.name, shadowOf(ring.fullScreenIntent).savedIntent.component?.className)
        assertEquals(listOf("واجد — تجربة المنبّه", "Wajed · #42"), host.screenTexts())
        assertEquals(7, volume())
        assertTrue(shadowOf(host.app.getSystemService(android.os.Vibrator::class.java)).isVibrating)
        host.call("wait|89")
        assertEquals(1, host.notifications().size)
        host.call("wait|1")
        // A ring started this way leaves no ready reminder and closes its screen when it times
        // out.
        assertEquals(emptyList<Any>(), host.notifications())
        assertEquals(null, host.screen)
        assertEquals(4, volume())
    }

    @Test
    fun stopEndsAnAlertRingWithoutReminder() {
        host.call("alert|k1|A-17|Order A-17 is ready|Counter 2")
        // stop ends the ring and, unlike the Stop button or action, leaves no reminder posted.
        assertEquals(true, host.call("stop"))
        assertEquals(emptyList<Any>(), host.notifications())
        assertEquals(null, host.service)
        assertEquals(4, volume())
    }

    @Test
    fun settingsOpenTheFirstScreenTheDeviceHas() {
        assertEquals(true, host.call("requestBattery"))
        // With no vendor autostart screen installed, openAutostart falls back to the app details
        // screen, which is the second entry expected below.
        assertEquals(true, host.call("openAutostart"))
        assertEquals(true, host.call("openNotificationSettings"))
        assertEquals(true, host.call("openFullScreenSettings"))
        val xiaomi = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        // Once this vendor activity exists, openAutostart opens it instead, and it is recorded by
        // class name because its intent names a component.
        shadowOf(host.app.packageManager).addActivityIfNotPresent(xiaomi)
        assertEquals(true, host.call("openAutostart"))
        val expected = listOf(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            xiaomi.className,
        )
        assertEquals(expected, host.opened)
    }

    @Test
    fun settingsResolveFalseWhenTheDeviceHasNone() {
        for (action in host.settingsScreens) {
            // With every stock settings screen removed, checkActivities makes each start fail, so
            // no shortcut finds a screen to open.
            shadowOf(host.app.packageManager).removeActivity(ComponentName("com.android.settings", action))
        }
        for (call in listOf("requestBattery", "openAutostart", "openNotificationSettings", "openFullScreenSettings")) {
            // The call name is the assertion message, so a failure names the shortcut that failed.
            assertEquals(call, false, host.call(call))
        }
        assertEquals(emptyList<String>(), host.opened)
    }
}
