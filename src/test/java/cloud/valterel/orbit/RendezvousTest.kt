/*
 * Pairs MainActivity with RendezvousStub through a faked QR scan, then starts RendezvousService
 * with the intent the activity asked for and sends it the terminal's commands over the stub's
 * WebSocket. JUnit builds a new instance for each test, so each test gets its own stub on a fresh
 * port and its own MainActivity. The HTTP and socket traffic runs off the main thread, so outcomes
 * are polled with waitFor rather than checked at once.
 */
package cloud.valterel.orbit

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.zxing.client.android.Intents
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class RendezvousTest {

    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * The app keeps the server url and the device token in this file, and the tests read them
     * directly.
     */
    private val settings = context.getSharedPreferences("orbit_settings", Context.MODE_PRIVATE)
    private val stub = RendezvousStub()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private var service: ServiceController<RendezvousService>? = null

    @After
    fun tearDown() {
        // service stays null in tests that never connect.
        service?.destroy()
        stub.stop()
        resetRepository()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Taps "scan" and hands the QR text back as the scanner's result. */
    private fun scan(contents: String) {
        activity.findViewById<View>(R.id.statusCard).performClick()
        activity.findViewById<View>(R.id.pairButton).performClick()
        // The pair button's scanner launch is recorded as a start for result; receiveResult
        // answers it with RESULT_OK and the QR text under the scanner's result key.
        val scanner = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, contents))
    }

    /** Pairs with the stand-in, then starts RendezvousService as the system would. */
    private fun connect() {
        scan(stub.qrText)
        waitFor("pairing") { text(R.id.statusText) == "Verbunden" }
        val started = shadowOf(context).nextStartedService
        assertEquals(RendezvousService::class.java.name, started.component?.className)
        // Built from the recorded start, so the service gets the same intent the activity sent.
        service = Robolectric.buildService(RendezvousService::class.java, started).create().startCommand(0, 1)
    }

    private fun serviceText(): String? = shadowOf(context.getSystemService(NotificationManager::class.java))
        .getNotification(RendezvousService.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TEXT)

    @Test
    fun pairsAndDisconnects() {
        connect()
        assertEquals(stub.url.removePrefix("https://"), text(R.id.statusDetail))
        assertEquals(stub.url, settings.getString("rendezvous_url", null))
        assertTrue(settings.getString("device_token", null) != null)
        // The foreground notification's text changes once the socket to the stub is open.
        waitFor("the socket") { serviceText() == "Verbunden mit Server" }

        activity.findViewById<View>(R.id.statusCard).performClick()
        activity.findViewById<View>(R.id.disconnectButton).performClick()
        assertEquals("Nicht verbunden", text(R.id.statusText))
        assertNull(settings.getString("device_token", null))
        assertEquals(RendezvousService::class.java.name, shadowOf(activity).nextStoppedService.component?.className)

        // A fresh service with no token left has nothing to connect to, and its notification says
        // so.
        Robolectric.buildService(RendezvousService::class.java).create().startCommand(0, 1)
        assertEquals("Nicht konfiguriert", serviceText())
    }

    @Test
    fun refusesBadCodes() {
        scan("kein json")
        // Text that is not JSON is refused before any request is made, so the message is there
        // without waiting.
        assertEquals("Ungültiger QR-Code — führe orbit init aus", text(R.id.pairingStatus))

        // Swaps the code's value for "falsch", so the stub answers ok false and its message
        // appears unchanged.
        scan(stub.qrText.replace(Regex("\"code\":\"[^\"]*\""), "\"code\":\"falsch\""))
        waitFor("the refusal") { text(R.id.pairingStatus) == "Unbekannter Pairing-Code" }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pairButton).visibility)

        // A proxy's error page instead of JSON is a failed pairing, not a crash.
        val proxy = MockWebServer().apply { enqueue(MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>")) }
        // The proxy's url without the trailing slash, in the same JSON shape that the stub hands
        // out.
        scan("{\"url\":\"${proxy.url("/").toString().removeSuffix("/")}\",\"code\":\"c\"}")
        waitFor("the error page") { text(R.id.pairingStatus) == "Pairing fehlgeschlagen" }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pairButton).visibility)
        proxy.shutdown()

        // With the stub shut down, the request cannot connect at all.
        stub.stop()
        scan(stub.qrText)
        waitFor("the failure") { text(R.id.pairingStatus) == "Server nicht erreichbar" }
        assertEquals("Nicht verbunden", text(R.id.statusText))
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun carriesOutTheTerminalsCommands() {
        connect()
        fun ok(type: String, payload: Any? = null): Map<String, Any?> {
            // The stub wraps each reply: the command's result sits under "payload", and the
            // failure message prints the whole reply.
            val reply = stub.command(type, payload)["payload"] as Map<String, Any?>
            assertEquals(reply.toString(), true, reply["ok"])
            return reply
        }
        fun alarms() = ok("list_alarms")["alarms"] as List<Map<String, Any?>>
        // Gson reads numbers in an untyped map as Double, so an id such as 123.0 becomes 123.
        fun id(reply: Map<String, Any?>) = (reply["alarmId"] as Double).toInt()

        val first = id(ok("create_alarm", mapOf("date" to "2030-01-02", "hour" to 8, "minute" to 15,
            "label" to "Zug", "description" to "Gleis 3", "color" to "#00FF00")))
        val second = id(ok("create_alarm", mapOf("date" to "2030-01-01", "hour" to 6, "minute" to 0, "label" to "Früh")))
        val held = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // The created alarm's pending intent is held by AlarmManager, with its id in the extras.
        assertTrue(held.any { shadowOf(it.operation).savedIntent.getIntExtra("alarm_id", 0) == first })
        assertEquals(listOf("Früh", "Zug"), alarms().map { it["label"] })
        assertEquals("Gleis 3", alarms()[1]["description"])

        // Negative hour and minute and absent fields keep what the alarm had.
        val edited = id(ok("edit_alarm", mapOf("id" to first, "alarm" to mapOf("hour" to -1, "minute" to 45))))
        // Editing replaces the alarm with one under a new id.
        assertTrue(edited != first)
        val entry = repositoryAlarm(edited)
        assertEquals(listOf("Zug", "Gleis 3", "#00FF00"), listOf(entry.label, entry.description, entry.color))
        val cal = Calendar.getInstance().apply { timeInMillis = entry.triggerTime }
        // Calendar months count from 0, so this reads 2030-01-02 at 08:45: the day and hour stay,
        // and only the minute changed.
        assertEquals(listOf(2030, 0, 2, 8, 45), listOf(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)))

        val snoozed = id(ok("snooze_alarm", mapOf("id" to second, "minutes" to 10)))
        val snoozedTo = repositoryAlarm(snoozed).triggerTime
        assertTrue(repositoryAlarm(snoozed).snoozed)
        // Editing only the label of a snoozed alarm keeps the minute it is snoozed to.
        val relabelled = id(ok("edit_alarm", mapOf("id" to snoozed, "alarm" to mapOf("hour" to -1, "minute" to -1, "label" to "Später"))))
        // Compares whole minutes (milliseconds divided by 60 000), so seconds are not checked.
        assertEquals(snoozedTo / 60_000, repositoryAlarm(relabelled).triggerTime / 60_000)

        assertEquals("alarm deleted", ok("delete_alarm", mapOf("id" to relabelled))["message"])
        // Id 1 belongs to no alarm, so edit, snooze and delete each answer not found.
        for ((type, payload) in listOf("edit_alarm" to mapOf("id" to 1, "alarm" to emptyMap<String, Any>()),
                "snooze_alarm" to mapOf("id" to 1, "minutes" to 5), "delete_alarm" to mapOf("id" to 1))) {
            assertEquals(mapOf("ok" to false, "message" to "alarm not found"), stub.command(type, payload)["payload"])
        }
        assertEquals(mapOf("ok" to false, "message" to "invalid payload"), stub.command("create_alarm")["payload"])
        // One alarm is left, the edited first one; the second was snoozed, relabelled and then
        // deleted under its new ids.
        assertEquals("1 alarm(s) deleted", ok("delete_all_alarms")["message"])
        assertEquals(emptyList<Any>(), alarms())
        // A ping gets a bare pong, with no requestId or payload.
        assertEquals(mapOf("type" to "pong"), stub.command("ping"))
    }

    private fun repositoryAlarm(id: Int) = AlarmRepository.getInstance(context).getAlarms().single { it.id == id }
}
