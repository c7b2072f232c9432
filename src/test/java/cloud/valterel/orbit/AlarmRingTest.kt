/*
 * Drives an alarm end to end as the system would: fire triggers the pending intent AlarmManager
 * holds for one receiver, and ring then starts AlarmService with the intent AlarmReceiver asked
 * for and opens AlarmActivity from the notification's full-screen intent. The tests act on that
 * screen or on MainActivity and check the repository, the stopped service and the views.
 * resetRepository after each test drops the singleton, so the next test builds a new one.
 */
package cloud.valterel.orbit

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AlarmRingTest {

    private val context: Application = RuntimeEnvironment.getApplication()
    private val repository = AlarmRepository.getInstance(context)
    private val alarmManager = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

    @After
    fun tearDown() = resetRepository()

    /** Fires what AlarmManager holds for the receiver, as the system would. */
    private fun fire(receiver: Class<*>) {
        // single fails unless exactly one scheduled alarm targets the receiver, so each call
        // expects exactly one such alarm.
        alarmManager.fireAlarm(alarmManager.scheduledAlarms.single {
            shadowOf(it.operation).savedIntent.component?.className == receiver.name
        })
        // Idling the main looper runs the receiver that the fired alarm reached.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Fires the alarm, starts the service it asks for and opens the full-screen notification. */
    private fun ring(): AlarmActivity {
        fire(AlarmReceiver::class.java)
        // nextStartedService takes the recorded start off the list, so a second ring finds the
        // next one.
        val started = shadowOf(context).nextStartedService
        assertEquals(AlarmService::class.java.name, started.component?.className)
        Robolectric.buildService(AlarmService::class.java, started).create().startCommand(0, 1)
        val notification = notifications.getNotification(AlarmService.NOTIFICATION_ID)
        assertEquals(Notification.CATEGORY_ALARM, notification.category)
        val opened = shadowOf(notification.fullScreenIntent).savedIntent
        // setup runs the lifecycle up to resume, so the activity's views exist for findViewById.
        return Robolectric.buildActivity(AlarmActivity::class.java, opened).setup().get()
    }

    private fun AlarmActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun alarmRingsAndIsDismissed() {
        // A 2030 date keeps the trigger time in the future.
        val id = repository.scheduleAlarm(AlarmRequest("2030-01-01", 7, 0, "Aufstehen"))
        val activity = ring()
        assertEquals("Aufstehen", activity.text(R.id.alarmLabel))
        // Checked through waitFor, which idles the main looper between tries, so a value posted to
        // it is seen.
        waitFor("the active alarm") { repository.activeAlarm.value?.id == id }

        activity.findViewById<View>(R.id.dismissButton).performClick()
        assertEquals(AlarmService::class.java.name, shadowOf(context).nextStoppedService.component?.className)
        assertTrue(activity.isFinishing)
        // Dismissing also removes the alarm from the stored list.
        assertEquals(emptyList<AlarmEntry>(), repository.getAlarms())
        waitFor("no active alarm") { repository.activeAlarm.value == null }
    }

    @Test
    fun snoozedAlarmRingsAgainWithItsOriginalTime() {
        val id = repository.scheduleAlarm(AlarmRequest("2030-01-01", 7, 0, "Aufstehen"))
        val original = repository.getAlarms().single().scheduledTime
        ring().findViewById<View>(R.id.snooze10).performClick()

        val snoozed = repository.getAlarms().single()
        // Snoozing stores a new entry with its own id and the snoozed flag set.
        assertTrue(snoozed.snoozed && snoozed.id != id)
        // 600 000 ms is ten minutes from now, with 5 s of slack for the test's own run time.
        assertTrue(Math.abs(snoozed.triggerTime - System.currentTimeMillis() - 600_000) < 5_000)
        val again = ring()
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.alarmSnoozeInfo).visibility)
        // For the 7:00 alarm this is "07:00": the line shows the original time, not the snoozed
        // one.
        val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(original))
        assertEquals("Ursprünglich geplant für $time", again.text(R.id.alarmSnoozeInfo))
    }

    @Test
    fun reminderRingsFiveMinutesBefore() {
        repository.scheduleAlarm(AlarmRequest("2030-01-01", 7, 0, "Aufstehen"))
        val alarm = repository.getAlarms().single()
        // The reminder is the one scheduled alarm without a show intent, which tells it apart from
        // the alarm itself.
        val reminder = alarmManager.scheduledAlarms.single { it.showIntent == null }
        // 5 * 60_000 = 300 000 ms before the alarm's trigger time.
        assertEquals(alarm.triggerTime - 5 * 60_000, reminder.triggerAtMs)
        fire(UpcomingAlarmReceiver::class.java)
        val posted = notifications.allNotifications.single()
        assertEquals(RendezvousService.UPCOMING_CHANNEL_ID, posted.channelId)
        assertTrue(posted.extras.getString(Notification.EXTRA_TEXT)!!.contains("Aufstehen"))
    }

    @Test
    fun mainScreenStopsTheRingingAlarm() {
        repository.scheduleAlarm(AlarmRequest("2030-01-01", 7, 0, "Aufstehen"))
        ring()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the active card") { main.findViewById<View>(R.id.activeAlarmCard).visibility == View.VISIBLE }
        assertEquals("Aufstehen", main.findViewById<TextView>(R.id.activeAlarmLabel).text.toString())

        main.findViewById<View>(R.id.stopActiveAlarmButton).performClick()
        // The stop is recorded on the activity that asked for it.
        assertEquals(AlarmService::class.java.name, shadowOf(main).nextStoppedService.component?.className)
        assertEquals(emptyList<AlarmEntry>(), repository.getAlarms())
        waitFor("the card to hide") { main.findViewById<View>(R.id.activeAlarmCard).visibility == View.GONE }
    }
}
