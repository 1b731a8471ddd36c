/*
 * Exposes ringing control and alarm-readiness checks to JavaScript as a React Native native
 * module. Ringing calls pass through to WajedRingService and WajedAlerts. Each method resolves its
 * promise with a boolean or a status map, and rejects only where it catches an error. The settings
 * openers build a list of candidate screens and try them in order; the first that launches wins,
 * and the app details page comes last as the fallback.
 */
package dz.wajed.client

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class WajedRinger(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    override fun getName(): String = "WajedRinger"

    /**
     * ringSeconds matches the 1..90 clamp applied in start and in the service.
     */
    override fun getConstants(): MutableMap<String, Any> =
        hashMapOf(
            "setup" to true,
            "backgroundRing" to true,
            "ringSeconds" to 90,
        )

    @ReactMethod
    fun start(seconds: Int, promise: Promise) {
        try {
            WajedAlerts.ensureChannels(context)
            val title = "واجد — تجربة المنبّه"
            val body = "Wajed · #42"
            val started = WajedRingService.start(context, null, title, body, seconds.coerceIn(1, 90))
            if (started) {
                try {
                    context.startActivity(WajedAlarmActivity.intent(context, null, title, body))
                } catch (_: Exception) {
                    // The activity may not be allowed to start; the service keeps ringing.
                }
            }
            promise.resolve(started)
        } catch (error: Exception) {
            promise.reject("ring_unavailable", error)
        }
    }

    @ReactMethod
    fun alert(key: String, publicId: String, title: String, body: String, promise: Promise) {
        try {
            promise.resolve(WajedAlerts.handle(context, key, publicId, title, body))
        } catch (error: Exception) {
            promise.reject("alert_failed", error)
        }
    }

    @ReactMethod
    fun setLoud(enabled: Boolean, promise: Promise) {
        WajedAlerts.setLoud(context, enabled)
        // Turning loud mode off also ends any ring in progress, through stopService, so no
        // reminder is posted.
        if (!enabled) WajedRingService.stop(context)
        promise.resolve(true)
    }

    @ReactMethod
    fun stop(promise: Promise) {
        WajedRingService.stop(context)
        promise.resolve(true)
    }

    @ReactMethod
    fun status(promise: Promise) {
        try {
            val data = Arguments.createMap()
            val manager = context.getSystemService(NotificationManager::class.java)
            // Creates the channels before they are looked up, so a missing channel is not read as
            // a blocked one.
            WajedAlerts.ensureChannels(context)
            // False when the manager is unavailable or notifications are off for the app. Either
            // channel set to IMPORTANCE_NONE also makes it false.
            var notifications = manager?.areNotificationsEnabled() ?: false
            if (notifications && Build.VERSION.SDK_INT >= 26) {
                listOf("wajed-ready", "wajed-ring").forEach {
                    if (manager?.getNotificationChannel(it)?.importance == NotificationManager.IMPORTANCE_NONE) {
                        notifications = false
                    }
                }
            }
            data.putBoolean("notifications", notifications)
            val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            // A missing PowerManager reports false.
            data.putBoolean("battery", power?.isIgnoringBatteryOptimizations(context.packageName) ?: false)
            data.putBoolean(
                "fullScreen",
                if (Build.VERSION.SDK_INT >= 34) manager?.canUseFullScreenIntent() ?: false else true,
            )
            val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            val maxVolume = audio?.getStreamMaxVolume(AudioManager.STREAM_ALARM) ?: 0
            // Whole-percent integer division: 5 of 7 gives 500 / 7 = 71. A zero maximum gives 0
            // and avoids dividing by zero.
            val percent = if (maxVolume > 0) {
                (audio?.getStreamVolume(AudioManager.STREAM_ALARM) ?: 0) * 100 / maxVolume
            } else {
                0
            }
            data.putInt("alarmVolume", percent)
            data.putString("maker", Build.MANUFACTURER.orEmpty().lowercase())
            // True if at least one of the vendor auto-start screens resolves on this device.
            data.putBoolean("autostart", autostartIntents().any { canOpen(it) })
            data.putBoolean("loud", WajedAlerts.loudEnabled(context))
            promise.resolve(data)
        } catch (error: Exception) {
            promise.reject("status_failed", error)
        }
    }

    @ReactMethod
    fun requestBattery(promise: Promise) {
        // Tries the direct exemption prompt first, then the general optimization list, then the
        // app details page.
        val intents = listOfNotNull(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}")),
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            appDetails(),
        )
        promise.resolve(open(intents))
    }

    @ReactMethod
    fun openAutostart(promise: Promise) {
        promise.resolve(open(autostartIntents() + appDetails()))
    }

    @ReactMethod
    fun openNotificationSettings(promise: Promise) {
        // Below API 26 the first entry is null and is dropped, so only the app details page is
        // tried.
        val intents = listOfNotNull(
            if (Build.VERSION.SDK_INT >= 26) {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            } else null,
            appDetails(),
        )
        promise.resolve(open(intents))
    }

    @ReactMethod
    fun openFullScreenSettings(promise: Promise) {
        val intents = listOfNotNull(
            if (Build.VERSION.SDK_INT >= 34) {
                Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:${context.packageName}"))
            } else null,
            appDetails(),
        )
        promise.resolve(open(intents))
    }

    private fun appDetails() =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))

    private fun component(pkg: String, cls: String) =
        Intent().setComponent(ComponentName(pkg, cls))

    /**
     * Explicit components for vendor auto-start and battery-management screens. Most are absent on
     * any one device, and open skips those that fail to launch.
     */
    private fun autostartIntents() = listOf(
        component("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        component("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        component("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
        component("com.oplus.safecenter", "com.oplus.safecenter.permission.startup.StartupAppListActivity"),
        component("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
        component("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        component("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
        component("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        component("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
        component("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        component("com.transsion.phonemaster", "com.cyin.himgr.autostart.AutoStartActivity"),
        component("com.transsion.phonemanager", "com.itel.autobootmanager.activity.AutoBootMgrActivity"),
        component("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"),
        component("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
        component("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"),
        component("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"),
        component("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
    )

    /**
     * A non-null resolution means the component exists on the device; a lookup error counts as not
     * openable.
     */
    private fun canOpen(intent: Intent): Boolean =
        try {
            context.packageManager.resolveActivity(intent, 0) != null
        } catch (_: Exception) {
            false
        }

    private fun open(intents: List<Intent>): Boolean {
        for (intent in intents) {
            try {
                // Needed when the call falls back to the application context, which has no task of
                // its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Prefers the current activity when one is attached. An unresolvable component
                // throws here, and the loop moves to the next intent.
                context.currentActivity?.startActivity(intent) ?: context.startActivity(intent)
                return true
            } catch (_: Exception) {
                // Try the next attached/installed screen.
            }
        }
        // False only when every candidate screen failed to open.
        return false
    }
}
