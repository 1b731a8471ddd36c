/*
 * Drives the WajedRinger module under Robolectric the way React Native and Android would. call()
 * invokes the module's annotated methods by reflection with a Promise that records its value, and
 * deliver() then runs whatever services and activities those calls started or stopped. The init
 * block sets up the device before any call, so every instance starts with the alarm volume at 4 of
 * 7, a playable bundled sound, and the launcher and settings screens installed. service, screen
 * and opened carry state from one call to the next, and tests read them to see what a call left
 * behind.
 */
package dz.wajed.client

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Example host: does React Native's and Android's part for the WajedRinger module, under Robolectric.
 * mvn -q test -Dtest=WajedHost -Dcalls='alert|k1|A-17|Order A-17 is ready|Counter 2;wait|90;status'
 * Calls are split by ';', a call's name and arguments by '|'. Besides the module's methods:
 * constants, wait|SECONDS and tap|TEXT (the alarm screen's button or the notification's action).
 */
@RunWith(RobolectricTestRunner::class)
class WajedHost {
    val app = RuntimeEnvironment.getApplication()
    val audio = app.getSystemService(AudioManager::class.java)!!
    /**
     * The same data source the tests pass to ShadowMediaPlayer.addException to make the bundled
     * sound fail.
     */
    val bundledSound = DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/${R.raw.wajed_alarm}"))
    /**
     * Taken from the package rather than built directly, so the package's registration under the
     * name WajedRinger is exercised; first throws if no module has that name.
     */
    private val module = WajedRingerPackage().createNativeModules(ReactApplicationContext(app)).first { it.name == "WajedRinger" }
    /**
     * The running ring service, or null; deliver() creates it on the first start and destroys and
     * clears it when it is stopped, which is how tests see that a ring ended.
     */
    var service: ServiceController<WajedRingService>? = null
    var screen: ActivityController<WajedAlarmActivity>? = null
    /**
     * Other activities that were started, recorded by class name or else by action, plus " at
     * <publicId>" when the intent carried one.
     */
    val opened = mutableListOf<String>()
    val settingsScreens = listOf(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
        Settings.ACTION_APP_NOTIFICATION_SETTINGS,
        Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
    )

    init {
        // The device: its alarm volume is at 4 of 7, the bundled sound plays, an activity it lacks
        // fails to start, and it has the app's launcher screen and the stock settings screens.
        // Robolectric's player doubles its events at each loop, so the loop is one long play.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 4, 0)
        // Int.MAX_VALUE milliseconds of duration and no preparation delay, so no wait in a test
        // reaches the end of the sound.
        ShadowMediaPlayer.addMediaInfo(bundledSound, ShadowMediaPlayer.MediaInfo(Int.MAX_VALUE, 0))
        shadowOf(app).checkActivities(true)
        install(ComponentName(app.packageName, "${app.packageName}.MainActivity"), Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER)
        for (action in settingsScreens) {
            install(ComponentName("com.android.settings", action), action, Intent.CATEGORY_DEFAULT)
        }
    }

    private fun install(component: ComponentName, action: String, category: String) {
        val packages = shadowOf(app.packageManager)
        packages.addActivityIfNotPresent(component)
        // A filter with no data scheme matches only intents without data, so the second filter
        // lets intents carrying a package: Uri resolve to the same activity.
        packages.addIntentFilterForActivity(component, IntentFilter(action).apply { addCategory(category) })
        val withPackage = IntentFilter(action).apply { addCategory(category); addDataScheme("package") }
        packages.addIntentFilterForActivity(component, withPackage)
    }

    /**
     * Makes one call as React Native or the user would, lets Android deliver what it started, and
     * returns what the Promise was given.
     */
    fun call(line: String): Any? {
        // A line with fewer parts than the method takes fails with an IndexOutOfBoundsException
        // when its arguments are read.
        val parts = line.split("|")
        var result: Any? = null
        when (parts[0]) {
            "constants" -> result = (module as ReactContextBaseJavaModule).constants.also { println("constants -> $it") }
            "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(parts[1].toLong()))
            "tap" -> tap(parts[1])
            else -> {
                // Matches on the name only, so of several annotated overloads the first in
                // reflection order is used; an unknown name throws NoSuchElementException.
                val method = module.javaClass.methods.first {
                    it.name == parts[0] && it.isAnnotationPresent(ReactMethod::class.java)
                }
                // The last parameter is the Promise, so it is dropped, and each remaining
                // parameter takes the next part: an int parameter turns "5" into 5, and a String
                // keeps the text as it is, spaces included.
                val args = method.parameterTypes.dropLast(1).mapIndexed { i, type ->
                    when (type) {
                        Int::class.javaPrimitiveType -> parts[i + 1].toInt()
                        // toBooleanStrict accepts only "true" or "false" and throws on anything
                        // else, such as "False".
                        Boolean::class.javaPrimitiveType -> parts[i + 1].toBooleanStrict()
                        else -> parts[i + 1]
                    }
                }
                // A rejection stores the Throwable in result, so a caller receives the error
                // object in place of a resolved value.
                val promise = object : Promise {
                    override fun resolve(value: Any?) {
                        result = value
                        println("${parts[0]} -> $value")
                    }

                    override fun reject(code: String, error: Throwable) {
                        result = error
                        println("${parts[0]} rejected $code: ${error.message}")
                    }
                }
                // If the module settles the Promise later on the main looper, deliver() below runs
                // that settlement before result is returned.
                method.invoke(module, *args.toTypedArray(), promise)
            }
        }
        // Runs after every kind of call, wait and tap included, so all the starts and stops that
        // follow from a call have happened before a test asserts.
        deliver()
        return result
    }

    /**
     * Android's part: runs the services and activities that were started or stopped.
     */
    private fun deliver() {
        // Handling one event can start or stop more, so after each one the looper is idled again
        // and the checks start over until a pass finds nothing to do.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // A service counts as stopped after stopService or stopSelf; it is destroyed before
            // any pending start is taken, so a stop followed by a start gives a new instance.
            if (shadowOf(app).nextStoppedService != null || service?.let { shadowOf(it.get()).isStoppedBySelf } == true) {
                service?.destroy()
                service = null
                continue
            }
            val started = shadowOf(app).nextStartedService
            if (started != null) {
                // A start while the service runs reuses the same instance and only delivers
                // another onStartCommand; startId is always 1 here.
                service = (service ?: Robolectric.buildService(WajedRingService::class.java).create())
                    .withIntent(started)
                    .startCommand(0, 1)
                continue
            }
            if (screen?.get()?.isFinishing == true) {
                screen?.pause()?.stop()?.destroy()
                screen = null
            }
            // Returns once no service event is pending and no activity has been started.
            val activity = shadowOf(app).nextStartedActivity ?: return
            if (activity.component?.className == WajedAlarmActivity::class.java.name) {
                // setup() takes the screen through create, start and resume with the started
                // intent and its extras.
                screen = Robolectric.buildActivity(WajedAlarmActivity::class.java, activity).setup()
            } else {
                // For example, an intent to MainActivity with publicId A-17 is recorded as
                // dz.wajed.client.MainActivity at A-17.
                val order = activity.getStringExtra("publicId")?.let { " at $it" }.orEmpty()
                opened += (activity.component?.className ?: activity.action.orEmpty()) + order
            }
        }
    }

    fun notifications(): List<Notification> =
        app.getSystemService(NotificationManager::class.java)!!.activeNotifications.map { it.notification }

    /**
     * Depth first, each view before its children, so texts come out in layout order.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } }
            ?: emptyList())

    private fun screenViews() = screen?.get()?.let { views(it.window.decorView) }.orEmpty()

    /**
     * The alarm screen's title and body while it shows.
     */
    fun screenTexts(): List<String> =
        screenViews().filter { it is TextView && it !is Button }.map { (it as TextView).text.toString() }

    /**
     * The screen's buttons take precedence; only when none carries that text is the first
     * notification action with that title sent, and first throws if neither exists.
     */
    private fun tap(text: String) {
        val button = screenViews().firstOrNull { it is Button && it.text == text }
        button?.performClick()
            ?: notifications().flatMap { it.actions.orEmpty().toList() }.first { it.title == text }.actionIntent.send()
    }

    /**
     * What the device shows.
     */
    fun show() = buildString {
        for (n in notifications()) {
            append("  notification ${n.channelId}: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}")
            append(" | ${n.extras.getCharSequence(Notification.EXTRA_TEXT)} ${n.actions.orEmpty().map { it.title }}\n")
        }
        if (screen != null) append("  alarm screen: ${screenTexts().joinToString(" | ")}\n")
        // Integer percent: 4 of 7 gives 4*100/7 = 57, and 7 gives 100.
        val volume = audio.getStreamVolume(AudioManager.STREAM_ALARM) * 100 / audio.getStreamMaxVolume(AudioManager.STREAM_ALARM)
        val vibrating = shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating
        append("  alarm volume $volume%${if (vibrating) ", vibrating" else ""}\n")
        opened.forEach { append("  opened $it\n") }
        // Cleared here, so each report lists only the screens opened since the previous one.
        opened.clear()
    }

    @Test
    fun run() {
        // Without the calls property, the run only reports the constants.
        for (line in System.getProperty("calls", "constants").split(";")) {
            println("> ${line.trim()}")
            call(line.trim())
            print(show())
        }
    }
}
