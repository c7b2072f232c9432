/*
 * Turns each start request into a ringing alarm: onStartCommand reads the label, description and
 * other extras, builds the notification, goes foreground, starts sound and vibration, and then
 * records the alarm as the repository's active alarm. ring and stopRinging share the two fields
 * holding the playing ringtone and the vibrator. stopAlarmService ends the service, and onDestroy
 * silences both.
 */
package cloud.valterel.orbit

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.NotificationCompat

/**
 * Rings the alarm that AlarmReceiver hands it: a full-screen notification opening AlarmActivity,
 * the default alarm sound and vibration, both looping until the service is stopped.
 */
class AlarmService : Service() {

    companion object {
        /**
         * Every start posts under this one id, so a newer alarm replaces the shown notification;
         * the tests look it up by this id.
         */
        const val NOTIFICATION_ID = 100

        fun stopAlarmService(context: Context) {
            context.stopService(Intent(context, AlarmService::class.java))
        }
    }

    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent becomes an empty one, so the label falls back to "Alarm", the id and times
        // to 0 and snoozed to false.
        val extras = intent ?: Intent()
        val label = extras.getStringExtra("label") ?: "Alarm"
        val description = extras.getStringExtra("description")

        // AlarmActivity reads the same extras under the same keys.
        val activityIntent = Intent(this, AlarmActivity::class.java).apply {
            putExtras(extras)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras with the latest alarm's.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, activityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val nm = getSystemService(NotificationManager::class.java)
        // Runs on every start; creating a channel whose id already exists does not add a second
        // one.
        nm.createNotificationChannel(
            NotificationChannel(
                RendezvousService.ALARM_CHANNEL_ID, getString(R.string.alarm_channel_name),
                NotificationManager.IMPORTANCE_HIGH
            ).apply { setBypassDnd(true) }
        )
        val notification = NotificationCompat.Builder(this, RendezvousService.ALARM_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(label)
            .setContentText(description)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setFullScreenIntent(pendingIntent, true)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)

        ring()

        // triggerTime records when the alarm actually rang, which is now; scheduledTime keeps the
        // time from the extras, or 0 when none was sent.
        AlarmRepository.getInstance(this).setActiveAlarm(
            AlarmEntry(
                id = extras.getIntExtra("alarm_id", 0),
                scheduledTime = extras.getLongExtra("scheduled_time", 0L),
                triggerTime = System.currentTimeMillis(),
                label = label,
                description = description,
                color = extras.getStringExtra("color"),
                snoozed = extras.getBooleanExtra("snoozed", false)
            )
        )
        // Not sticky: if the process is killed, the system does not restart the service on its
        // own.
        return START_NOT_STICKY
    }

    /**
     * A second alarm while one rings replaces the sound rather than adding to it.
     */
    private fun ring() {
        stopRinging()
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        // getRingtone can give null; there is then no sound, but the vibration below still runs.
        ringtone = RingtoneManager.getRingtone(this, uri)?.apply {
            audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            isLooping = true
            play()
        }
        vibrator = getSystemService(Vibrator::class.java)?.apply {
            // Pattern: wait 0 ms, vibrate 800 ms, pause 600 ms; repeat index 0 loops it from the
            // start, one cycle every 1400 ms.
            vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 600), 0))
        }
    }

    private fun stopRinging() {
        ringtone?.stop()
        ringtone = null
        vibrator?.cancel()
        vibrator = null
    }

    override fun onDestroy() {
        stopRinging()
        super.onDestroy()
    }
}
