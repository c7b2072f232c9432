/*
 * Posts one notification per broadcast on the upcoming channel, creating the channel first, with a
 * tap that opens MainActivity and clears the notification.
 */
package cloud.valterel.orbit

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/**
 * Set by AlarmScheduler five minutes before an alarm: tells that the alarm rings soon.
 */
class UpcomingAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The alarm id doubles as the notification id, so a repeat for the same alarm replaces the
        // earlier reminder; a missing id gives 0.
        val alarmId = intent.getIntExtra("alarm_id", 0)
        val label = intent.getStringExtra("label") ?: "Alarm"

        val nm = context.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(
                RendezvousService.UPCOMING_CHANNEL_ID,
                context.getString(R.string.upcoming_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
        // Always the same request code and a plain intent, so every reminder opens the main screen
        // in the same way.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(context, RendezvousService.UPCOMING_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Alarm in 5 Minuten")
            .setContentText("$label klingelt in 5 Minuten")
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        nm.notify(alarmId, notification)
    }
}
