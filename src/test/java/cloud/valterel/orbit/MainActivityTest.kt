package cloud.valterel.orbit

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsDisconnectedAndOpensPairingOnTap() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Nicht verbunden", activity.findViewById<TextView>(R.id.statusText).text)
        val pairingCard = activity.findViewById<View>(R.id.pairingCard)
        assertEquals(View.GONE, pairingCard.visibility)
        activity.findViewById<View>(R.id.statusCard).performClick()
        assertEquals(View.VISIBLE, pairingCard.visibility)
    }
}
