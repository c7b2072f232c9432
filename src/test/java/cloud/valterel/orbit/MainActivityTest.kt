/*
 * Checks the main screen in Robolectric. The status card starts disconnected and opens the pairing
 * card on a tap, and the alarm list shows the repository's alarms in trigger order, folds, and
 * deletes one alarm or all of them. Each test ends by dropping the repository singleton.
 */
package cloud.valterel.orbit

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @After
    fun tearDown() = resetRepository()

    @Test
    fun startsDisconnectedAndOpensPairingOnTap() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Nicht verbunden", activity.findViewById<TextView>(R.id.statusText).text)
        val pairingCard = activity.findViewById<View>(R.id.pairingCard)
        assertEquals(View.GONE, pairingCard.visibility)
        activity.findViewById<View>(R.id.statusCard).performClick()
        assertEquals(View.VISIBLE, pairingCard.visibility)
    }

    @Test
    fun listsAlarmsInFiringOrderAndDeletesThem() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val repository = AlarmRepository.getInstance(activity)
        val list = activity.findViewById<RecyclerView>(R.id.alarmRecyclerView)
        fun rows(): List<View> {
            // rows() runs pending main-looper work, then measures and lays out the list at
            // 1080×1920 so its children match the adapter's latest data.
            shadowOf(Looper.getMainLooper()).idle()
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            return (0 until list.childCount).map { list.getChildAt(it) }
        }
        fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

        // The later alarm is scheduled first, so the expected order comes from the trigger times
        // and not from the insert order.
        val later = repository.scheduleAlarm(AlarmRequest("2030-01-02", 9, 30, "Später", "Müll", "#FF0000"))
        Thread.sleep(2) // ids come from the clock's milliseconds
        repository.scheduleAlarm(AlarmRequest("2030-01-01", 7, 5, "Früher"))

        var rows = rows()
        assertEquals(3, rows.size)
        // Row 0 is the header, counting both alarms.
        assertEquals("2", rows[0].text(R.id.headerCount))
        assertEquals(listOf("Früher", "Später"), rows.drop(1).map { it.text(R.id.alarmLabel) })
        assertEquals(listOf("07:05", "09:30"), rows.drop(1).map { it.text(R.id.alarmTime) })
        // "Früher" has no description, so its line is hidden.
        assertEquals(View.GONE, rows[1].findViewById<View>(R.id.alarmDescription).visibility)
        assertEquals("Müll", rows[2].text(R.id.alarmDescription))

        // The header folds the rows away and back.
        rows[0].performClick()
        // Folded, only the header remains; the next click unfolds the list again.
        assertEquals(1, rows().size)
        rows()[0].performClick()

        // Row 2 is "Später", the second alarm after the header.
        rows()[2].findViewById<View>(R.id.deleteButton).performClick()
        assertEquals(listOf("Früher"), repository.getAlarms().map { it.label })
        rows = rows()
        assertEquals(listOf("1", "Früher"), listOf(rows[0].text(R.id.headerCount), rows[1].text(R.id.alarmLabel)))
        assertEquals(null, repository.getAlarms().find { it.id == later })

        activity.findViewById<View>(R.id.deleteAllButton).performClick()
        // Polled with waitFor, since the empty state shows only after main-looper work runs.
        waitFor("the empty list") { activity.findViewById<View>(R.id.emptyText).visibility == View.VISIBLE }
        assertEquals(View.GONE, list.visibility)
        assertEquals(emptyList<AlarmEntry>(), repository.getAlarms())
    }
}
