/*
 * Relays an alarm broadcast to AlarmService, copying each extra under the same key that
 * AlarmActivity later reads.
 */
package cloud.valterel.orbit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Starts the foreground AlarmService with the alarm data from the received intent.
 */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val serviceIntent = Intent(context, AlarmService::class.java).apply {
            // A missing label becomes "Alarm" here, before the service sees it.
            putExtra("label", intent.getStringExtra("label") ?: "Alarm")
            putExtra("alarm_id", intent.getIntExtra("alarm_id", 0))
            putExtra("color", intent.getStringExtra("color"))
            putExtra("description", intent.getStringExtra("description"))
            putExtra("scheduled_time", intent.getLongExtra("scheduled_time", 0L))
            putExtra("snoozed", intent.getBooleanExtra("snoozed", false))
        }
        // This call needs API 26 or later, and the started service must call startForeground soon
        // or the system stops it.
        context.startForegroundService(serviceIntent)
    }
}
