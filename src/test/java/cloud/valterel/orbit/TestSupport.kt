package cloud.valterel.orbit

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Drops the repository singleton, which would otherwise outlive the test's application. */
fun resetRepository() {
    AlarmRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

/** Runs the main looper until the condition holds, while OkHttp's threads answer. */
fun waitFor(what: String, condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what")
}
