/*
 * Shows a full-screen alarm over the lock screen. It fills its views from the launching intent's
 * extras: label, id, color, description, scheduled time and snooze flag. It cancels the service's
 * notification, tints the root layout and ticks an HH:mm clock every second through a main-looper
 * Handler that onDestroy clears. The dismiss button and each snooze button follow one order: stop
 * AlarmService, cancel or snooze through a new AlarmScheduler with failures swallowed, clear the
 * repository's active alarm, then finish.
 */
package cloud.valterel.orbit

import android.app.NotificationManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AlarmActivity : AppCompatActivity() {

    /**
     * Bound to the main looper so the clock runnable updates views on the UI thread; onDestroy
     * empties its queue.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Shared by the ticking clock and the snooze note; "HH:mm" gives 24-hour time such as 07:05.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Show over lock screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // These flags are added on every API level, so the display stays lit for as long as the
        // alarm is shown.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        )

        setContentView(R.layout.activity_alarm)

        val label = intent.getStringExtra("label") ?: "Alarm"
        // Defaults to 0 when the extra is missing, and that 0 is still passed to the dismiss and
        // snooze handlers.
        val alarmId = intent.getIntExtra("alarm_id", 0)
        val alarmColor = intent.getStringExtra("color")
        val description = intent.getStringExtra("description")
        // Is 0L when absent; the snooze note below only appears when this value is positive.
        val scheduledTime = intent.getLongExtra("scheduled_time", 0L)
        val isSnoozed = intent.getBooleanExtra("snoozed", false)

        // Dismiss button
        findViewById<MaterialButton>(R.id.dismissButton).setOnClickListener {
            dismissAndFinish(alarmId)
        }

        // Snooze buttons
        setupSnooze(R.id.snooze5, 5, alarmId)
        setupSnooze(R.id.snooze10, 10, alarmId)
        setupSnooze(R.id.snooze15, 15, alarmId)
        setupSnooze(R.id.snooze30, 30, alarmId)

        // Cancel the alarm notification
        try {
            // Removes the ringing notification posted under AlarmService.NOTIFICATION_ID; any
            // exception is ignored so the screen still opens.
            getSystemService(NotificationManager::class.java).cancel(AlarmService.NOTIFICATION_ID)
        } catch (e: Exception) {}

        // Apply color
        if (!alarmColor.isNullOrEmpty()) {
            try {
                // parseColor throws for strings it cannot read, and the catch then leaves the
                // layout's default background.
                val bgColor = Color.parseColor(alarmColor)
                findViewById<LinearLayout>(R.id.alarmRoot).setBackgroundColor(bgColor)
            } catch (e: Exception) {}
        }

        // Current time
        val timeText = findViewById<TextView>(R.id.alarmTime)
        updateTime(timeText)

        // Tick clock
        handler.post(object : Runnable {
            override fun run() {
                updateTime(timeText)
                // Reposts itself every 1000 ms, so a minute change appears within a second; the
                // loop runs until onDestroy removes it.
                handler.postDelayed(this, 1000)
            }
        })

        // Label
        findViewById<TextView>(R.id.alarmLabel).text = label

        // Description
        val descView = findViewById<TextView>(R.id.alarmDescription)
        if (!description.isNullOrEmpty()) {
            descView.text = description
            descView.visibility = View.VISIBLE
        }

        // Snooze info
        val snoozeInfo = findViewById<TextView>(R.id.alarmSnoozeInfo)
        // For example, a snoozed alarm first set for 07:00 shows "Ursprünglich geplant für 07:00";
        // unsnoozed alarms keep the view at its layout visibility.
        if (isSnoozed && scheduledTime > 0) {
            val originalTime = timeFormat.format(Date(scheduledTime))
            snoozeInfo.text = "Ursprünglich geplant für $originalTime"
            snoozeInfo.visibility = View.VISIBLE
        }
    }

    /**
     * The service is stopped before the cancel attempt, so the ringing ends even when cancelAlarm
     * throws.
     */
    private fun dismissAndFinish(alarmId: Int) {
        AlarmService.stopAlarmService(this)
        try {
            AlarmScheduler(this).cancelAlarm(alarmId)
        } catch (e: Exception) {}
        AlarmRepository.getInstance(this).clearActiveAlarm()
        finish()
    }

    /**
     * Each button carries its own fixed minutes (5, 10, 15 or 30) and otherwise repeats the
     * dismiss sequence, with snoozeAlarm in place of cancelAlarm.
     */
    private fun setupSnooze(buttonId: Int, minutes: Int, alarmId: Int) {
        findViewById<MaterialButton>(buttonId).setOnClickListener {
            AlarmService.stopAlarmService(this)
            try {
                AlarmScheduler(this).snoozeAlarm(alarmId, minutes)
            } catch (e: Exception) {}
            AlarmRepository.getInstance(this).clearActiveAlarm()
            finish()
        }
    }

    private fun updateTime(view: TextView) {
        view.text = timeFormat.format(Date())
    }

    override fun onDestroy() {
        // A null token removes every pending callback, including the self-reposting clock, so it
        // stops touching this activity's views.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
