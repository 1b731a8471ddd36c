package dz.wajed.client

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Full-screen alarm screen shown over the lock screen while a ring is in progress. R has no
 * layouts, so its views are built here.
 */
class WajedAlarmActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showing = this
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        val publicId = intent.getStringExtra("publicId")
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        layout.addView(TextView(this).apply { text = intent.getStringExtra("title"); textSize = 28f })
        layout.addView(TextView(this).apply { text = intent.getStringExtra("body"); textSize = 18f })
        layout.addView(button(R.string.wajed_ring_stop) {})
        layout.addView(button(R.string.wajed_ring_open) { WajedAlerts.openIntent(this, publicId).send() })
        setContentView(layout)
    }

    /**
     * Both buttons end the ring through the service's stop action, which keeps the reminder.
     */
    private fun button(text: Int, action: () -> Unit) =
        Button(this).apply {
            setText(text)
            setOnClickListener {
                try {
                    action()
                } catch (_: Exception) {
                    // The app could not be opened; the ring still ends.
                }
                WajedRingService.dismiss(this@WajedAlarmActivity)
                finish()
            }
        }

    override fun onDestroy() {
        if (showing === this) showing = null
        super.onDestroy()
    }

    companion object {
        /**
         * The screen from onCreate to onDestroy, so the service can close it.
         */
        private var showing: WajedAlarmActivity? = null

        fun intent(context: Context, publicId: String?, title: String, body: String): Intent =
            Intent(context, WajedAlarmActivity::class.java)
                .putExtra("publicId", publicId)
                .putExtra("title", title)
                .putExtra("body", body)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        fun close() {
            showing?.finish()
        }
    }
}
