/*
 * Plays an alarm sound in a foreground service until it is stopped, swiped away or times out, and
 * then leaves a plain reminder notification behind. A start request saves the alert's id, title
 * and body in fields. It then posts the ringing notification as the foreground notification,
 * starts a looping player at maximum alarm volume, starts vibration, briefly wakes the screen and
 * schedules a timeout. All stop paths go through finish or onDestroy, which release the player and
 * restore the saved volume. A non-empty title is how finish tells that a ring is in progress.
 */
package dz.wajed.client

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Only the companion functions start this service, and the ringing notification's stop and delete
 * intents reach it; there are no bound clients.
 */
class WajedRingService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * When the ring time runs out, ringing stops and the auto-shown reminder is posted.
     */
    private val timeout = Runnable { finish(true) }
    private var player: MediaPlayer? = null
    /**
     * -1 means no volume is saved; any other value is the alarm volume to put back.
     */
    private var previousVolume = -1
    private var publicId: String? = null
    /**
     * Cleared by finish, so a non-empty title also marks a ring in progress.
     */
    private var title = ""
    private var body = ""

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any other action, including ACTION_STOP from the notification and a null intent, ends
        // ringing and keeps a reminder.
        if (intent?.action != ACTION_START) {
            finish(true)
            return START_NOT_STICKY
        }

        publicId = intent.getStringExtra("publicId")
        title = intent.getStringExtra("title").orEmpty()
        body = intent.getStringExtra("body").orEmpty()
        // Clamped to 1..90, so 0 becomes 1 (a 1000 ms timeout) and 200 becomes 90 (90000 ms).
        val seconds = intent.getIntExtra("seconds", 90).coerceIn(1, 90)

        WajedAlerts.ensureChannels(this)
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // After startForegroundService the service has to enter the foreground quickly, so
                // this runs before any audio setup.
                startForeground(
                    FOREGROUND_ID,
                    ringingNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
                )
            } else {
                @Suppress("DEPRECATION")
                startForeground(FOREGROUND_ID, ringingNotification())
            }
        } catch (error: Exception) {
            // If the foreground start is refused, only the reminder is shown and the service stops
            // without ringing.
            WajedAlerts.notifyReady(this, publicId, title, body, autoShown = false)
            stopSelf()
            return START_NOT_STICKY
        }
        // A second start while ringing drops the old player and timer, so the new alert rings for
        // its own full duration.
        releasePlayer()
        handler.removeCallbacks(timeout)

        // Release first so finish(false) tears down quietly, then post the non-auto reminder
        // itself, with the title that finish clears.
        if (!play()) {
            // Saved locally because finish clears the title field before the reminder is posted.
            val title = title
            finish(false)
            WajedAlerts.notifyReady(this, publicId, title, body, autoShown = false)
            return START_NOT_STICKY
        }

        vibrate()
        wakeScreen()
        // The timeout is scheduled only after playback has started, so a failed start never leaves
        // a pending finish.
        handler.postDelayed(timeout, seconds * 1000L)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Tries each sound source in order and keeps the first that prepares and starts. Returns false
     * only when every source fails.
     */
    private fun play(): Boolean {
        val attributes =
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

        // The order is the bundled sound, then the user's alarm tone, the default alarm and the
        // default notification sound; listOfNotNull drops a null user tone.
        for (uri in listOfNotNull(
            Uri.parse("android.resource://$packageName/${R.raw.wajed_alarm}"),
            RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM),
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
        )) {
            var candidate: MediaPlayer? = null
            try {
                candidate = MediaPlayer()
                candidate.setAudioAttributes(attributes)
                candidate.setDataSource(this, uri)
                // Keeps the CPU awake while the looping sound plays with the screen off.
                candidate.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK)
                candidate.isLooping = true
                candidate.prepare()
                // Raised after prepare succeeds and before start, so the first sound is at full
                // volume.
                raiseVolume()
                candidate.start()
                player = candidate
                return true
            } catch (_: Exception) {
                try {
                    candidate?.release()
                } catch (_: Exception) {
                    // Try the next sound source.
                }
                // Cleared so a failed candidate is never left as the active player.
                player = null
            }
        }
        // A candidate may have raised the volume and then failed in start, so the saved level is
        // put back before reporting failure.
        restoreVolume()
        return false
    }

    private fun raiseVolume() {
        // Put the alarm stream at maximum, remembering the user's previous
        // level so it can be restored afterwards.
        try {
            val audio = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
            // Saved only once per ring, so retrying candidates does not record the raised maximum
            // as the user's level.
            if (previousVolume < 0) {
                previousVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM)
            }
            audio.setStreamVolume(
                AudioManager.STREAM_ALARM,
                audio.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                0,
            )
        } catch (_: Exception) {
            // Volume changes may be denied; keep ringing anyway.
        }
    }

    private fun restoreVolume() {
        // Does nothing unless raiseVolume saved a level; resetting to -1 lets repeated calls run
        // safely.
        if (previousVolume < 0) return
        try {
            val audio = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            audio?.setStreamVolume(AudioManager.STREAM_ALARM, previousVolume, 0)
        } catch (_: Exception) {
            // Nothing else to do.
        }
        previousVolume = -1
    }

    private fun wakeScreen() {
        // Briefly light the screen when the device is not interactive.
        try {
            val power = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
            if (!power.isInteractive) {
                // The 8000 ms timeout releases the lock by itself; the code never releases it
                // directly.
                power.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
                        PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "wajed:ring-screen",
                ).acquire(8000)
            }
        } catch (_: Exception) {
            // The screen simply stays off.
        }
    }

    @Suppress("DEPRECATION")
    private fun vibrate() {
        // Vibrate with alarm usage, repeating the pattern while ringing.
        try {
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
            // Off 0, on 900, off 250, on 900, off 250, on 900, off 700 ms, so one cycle takes 3900
            // ms. Repeat index 0 loops it until releasePlayer cancels the vibrator.
            val pattern = longArrayOf(0, 900, 250, 900, 250, 900, 700)
            if (Build.VERSION.SDK_INT >= 33) {
                vibrator.vibrate(
                    VibrationEffect.createWaveform(pattern, 0),
                    VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM),
                )
            } else if (Build.VERSION.SDK_INT >= 26) {
                vibrator.vibrate(
                    VibrationEffect.createWaveform(pattern, 0),
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build(),
                )
            } else {
                vibrator.vibrate(pattern, 0)
            }
        } catch (_: Exception) {
            // Ringing continues without vibration.
        }
    }

    private fun ringingNotification(): Notification {
        // Sends ACTION_STOP back to this service, which onStartCommand treats as a stop with the
        // reminder kept.
        val stop =
            PendingIntent.getService(
                this,
                1,
                Intent(this, WajedRingService::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        // Also used for the Open action button.
        val open = WajedAlerts.openIntent(this, publicId)
        val builder = WajedAlerts.builder(this, "wajed-ring")
            .setSmallIcon(R.drawable.ic_stat_wajed)
            .setColor(getColor(R.color.notification_icon_color))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(open)
            // Swiping the notification away stops the ringing.
            .setDeleteIntent(stop)
            .setOngoing(true)
            .setFullScreenIntent(
                PendingIntent.getActivity(
                    this,
                    7,
                    WajedAlarmActivity.intent(this, publicId, title, body),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
                true,
            )
            .setCategory(Notification.CATEGORY_ALARM)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .addAction(
                Notification.Action.Builder(
                    null,
                    getString(R.string.wajed_ring_stop),
                    stop,
                ).build(),
            )
            .addAction(
                Notification.Action.Builder(
                    null,
                    getString(R.string.wajed_ring_open),
                    open,
                ).build(),
            )
        // Shows the notification at once instead of letting the system delay a foreground service
        // notice.
        if (Build.VERSION.SDK_INT >= 31) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        }
        return builder.build()
    }

    /**
     * Stop and release are in separate tries, so a failing stop still reaches release. Safe to
     * call repeatedly; it also restores volume and cancels vibration.
     */
    private fun releasePlayer() {
        try {
            player?.stop()
        } catch (_: Exception) {
            // Already released.
        }
        try {
            player?.release()
        } catch (_: Exception) {
            // Nothing left to release.
        }
        player = null
        restoreVolume()
        try {
            (getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.cancel()
        } catch (_: Exception) {
            // Nothing left to stop.
        }
    }

    /**
     * Removes the timeout first so it cannot run finish a second time.
     */
    private fun finish(keepReminder: Boolean) {
        handler.removeCallbacks(timeout)
        WajedAlarmActivity.close()
        // Read before releasePlayer and before the title is cleared, since both are needed to
        // decide on the reminder.
        val wasRinging = title.isNotEmpty()
        releasePlayer()
        try {
            // Removes the ringing notification so the reminder posted below replaces it.
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) {
            // Not in the foreground.
        }
        // A reminder is posted only for a real ring whose id passes validId. finish(false) and a
        // second finish after the title is cleared post nothing.
        if (keepReminder && wasRinging && WajedAlerts.validId(publicId)) {
            WajedAlerts.notifyReady(this, publicId, title, body, autoShown = true)
        }
        title = ""
        stopSelf()
    }

    /**
     * Runs after stopService or stopSelf. It cleans up without posting a reminder.
     */
    override fun onDestroy() {
        handler.removeCallbacks(timeout)
        releasePlayer()
        WajedAlarmActivity.close()
        super.onDestroy()
    }

    companion object {
        private const val ACTION_START = "dz.wajed.client.RING_START"
        private const val ACTION_STOP = "dz.wajed.client.RING_STOP"
        private const val FOREGROUND_ID = 9017

        /**
         * Returns false when the system refuses the start, so callers can skip follow-up steps
         * such as opening the alarm screen.
         */
        fun start(
            context: Context,
            publicId: String?,
            title: String,
            body: String,
            seconds: Int,
        ): Boolean {
            val intent =
                Intent(context, WajedRingService::class.java)
                    .setAction(ACTION_START)
                    .putExtra("publicId", publicId)
                    .putExtra("title", title)
                    .putExtra("body", body)
                    .putExtra("seconds", seconds)
            return try {
                if (Build.VERSION.SDK_INT >= 26) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
                true
            } catch (_: Exception) {
                // Starting the service may be denied, e.g. from the background.
                false
            }
        }

        /**
         * Goes through ACTION_STOP so finish(true) keeps a reminder. If that start is refused, it
         * falls back to stopService, which posts none.
         */
        fun dismiss(context: Context) {
            try {
                context.startService(
                    Intent(context, WajedRingService::class.java).setAction(ACTION_STOP),
                )
            } catch (_: Exception) {
                stop(context)
            }
        }

        /**
         * Stopping this way goes straight to onDestroy, so no reminder is posted.
         */
        fun stop(context: Context) {
            try {
                context.stopService(Intent(context, WajedRingService::class.java))
            } catch (_: Exception) {
                // Nothing is running.
            }
        }
    }
}
