package dz.wajed.client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Notification channels, the "ready" notification, loud mode and the alerts handed on from
 * JavaScript.
 */
object WajedAlerts {
    private const val READY_ID = 9018

    /**
     * The ring channel has no sound or vibration: the service plays its own. Creating an existing
     * channel again keeps the user's settings.
     */
    fun ensureChannels(context: Context) {
        if (Build.VERSION.SDK_INT < 26) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val ring = NotificationChannel("wajed-ring", "Ringing", NotificationManager.IMPORTANCE_HIGH)
        ring.setSound(null, null)
        ring.enableVibration(false)
        manager.createNotificationChannel(ring)
        manager.createNotificationChannel(
            NotificationChannel("wajed-ready", "Orders ready", NotificationManager.IMPORTANCE_HIGH),
        )
    }

    @Suppress("DEPRECATION")
    fun builder(context: Context, channel: String): Notification.Builder =
        if (Build.VERSION.SDK_INT >= 26) Notification.Builder(context, channel) else Notification.Builder(context)

    /**
     * Opens the app's launcher screen (MAIN, LAUNCHER, this package) at that order. The request
     * code keeps one PendingIntent per publicId, since extras alone don't tell them apart.
     */
    fun openIntent(context: Context, publicId: String?): PendingIntent {
        val intent =
            (context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: Intent(Intent.ACTION_MAIN).setPackage(context.packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("publicId", publicId)
        return PendingIntent.getActivity(
            context,
            publicId.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    fun validId(publicId: String?): Boolean = !publicId.isNullOrBlank()

    /**
     * One notification per publicId, a newer one replacing it. autoShown means the ring has already
     * sounded for it, so it comes quietly.
     */
    fun notifyReady(context: Context, publicId: String?, title: String, body: String, autoShown: Boolean) {
        ensureChannels(context)
        val builder = builder(context, "wajed-ready")
            .setSmallIcon(R.drawable.ic_stat_wajed)
            .setColor(context.getColor(R.color.notification_icon_color))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(openIntent(context, publicId))
            .setAutoCancel(true)
        if (autoShown && Build.VERSION.SDK_INT >= 31) {
            builder.setSilent(true)
        }
        context.getSystemService(NotificationManager::class.java)?.notify(publicId, READY_ID, builder.build())
    }

    fun setLoud(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean("loud", enabled).apply()
    }

    /**
     * On until it is set off.
     */
    fun loudEnabled(context: Context): Boolean = prefs(context).getBoolean("loud", true)

    /**
     * Returns whether it alerted. The same alert can arrive twice, so the last key is kept and a
     * repeat alerts nothing. Falls back to the plain notification when the service can't start.
     */
    fun handle(context: Context, key: String, publicId: String, title: String, body: String): Boolean {
        val prefs = prefs(context)
        if (!validId(publicId) || prefs.getString("lastKey", null) == key) return false
        prefs.edit().putString("lastKey", key).apply()
        if (!loudEnabled(context) || !WajedRingService.start(context, publicId, title, body, 90)) {
            notifyReady(context, publicId, title, body, autoShown = false)
        }
        return true
    }

    private fun prefs(context: Context) = context.getSharedPreferences("wajed", Context.MODE_PRIVATE)
}
