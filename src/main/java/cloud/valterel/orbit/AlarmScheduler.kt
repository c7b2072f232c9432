/*
 * Keeps alarms as one JSON map, keyed by the id as a string, in private shared preferences, and
 * registers each alarm with AlarmManager. Each alarm gets an alarm-clock broadcast to
 * AlarmReceiver and, when there is still time, an earlier wakeup broadcast to
 * UpcomingAlarmReceiver. Every public operation loads the whole map, cancels the broadcasts for
 * the old id, changes the map and writes it back. Edit and snooze do not update in place: they
 * store a replacement under a new id. Cancelling rebuilds each PendingIntent from the id alone, so
 * the stored id and the system alarm's request code must stay equal.
 */
package cloud.valterel.orbit

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class AlarmScheduler(private val context: Context) {

    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    /**
     * The whole map lives under the single key "alarm_list", and apply() updates the in-memory
     * copy at once, so a following getAlarmsMap() sees the write.
     */
    private val prefs = context.getSharedPreferences("alarms_v2", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * The same day format is used to parse request dates and to format fallback dates in
     * editAlarm, so an existing day round-trips unchanged.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    fun scheduleAlarm(request: AlarmRequest): Int {
        // The id comes from the wall clock in milliseconds, reduced to fit an Int, and also serves
        // as the PendingIntent request code.
        val id = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()

        val cal = Calendar.getInstance()
        if (!request.date.isNullOrEmpty()) {
            // A parsed date puts cal at midnight of that day, and the hour and minute are then set
            // on it. A null result leaves cal on today.
            dateFormat.parse(request.date)?.let {
                cal.time = it
            }
        }
        // Example: with no date, hour 7 and minute 30 requested at 09:00, cal becomes today 07:30,
        // which has already passed, so the next block moves it to tomorrow 07:30.
        cal.set(Calendar.HOUR_OF_DAY, request.hour)
        cal.set(Calendar.MINUTE, request.minute)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)

        // If no explicit date was provided and the time has already passed, roll to tomorrow
        if (request.date.isNullOrEmpty() && cal.timeInMillis <= System.currentTimeMillis()) {
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }

        // scheduledTime and triggerTime start out equal; only snoozing moves triggerTime apart.
        val entry = AlarmEntry(
            id = id,
            scheduledTime = cal.timeInMillis,
            triggerTime = cal.timeInMillis,
            label = request.label,
            description = request.description,
            color = request.color,
            snoozed = false,
            snoozeCount = 0
        )

        scheduleSystemAlarm(id, cal.timeInMillis, entry)
        scheduleUpcomingNotification(id, cal.timeInMillis, request.label ?: "Alarm")
        saveAlarm(entry)

        return id
    }

    fun editAlarm(id: Int, request: AlarmRequest): Int? {
        val alarms = getAlarmsMap()
        // An unknown id returns null and cancels nothing.
        val existing = alarms[id.toString()] ?: return null

        // Cancel the existing system + upcoming alarms
        cancelSystemAlarm(id)
        cancelUpcomingNotification(id)
        alarms.remove(id.toString())

        // Build a complete AlarmRequest, falling back to existing values
        // when the caller passes negative or null/empty values. The time falls back to when the
        // alarm fires next, which for a snoozed alarm is its snooze time.
        val finalHour = if (request.hour >= 0) request.hour else
            Calendar.getInstance().also { it.timeInMillis = existing.triggerTime }
                .get(Calendar.HOUR_OF_DAY)
        // A negative hour or minute keeps that part of the current trigger time. For example, hour
        // -1 with an alarm at 06:45 keeps hour 6.
        val finalMinute = if (request.minute >= 0) request.minute else
            Calendar.getInstance().also { it.timeInMillis = existing.triggerTime }
                .get(Calendar.MINUTE)
        // A null and an empty string both keep the old value, so a label, description or color
        // cannot be cleared through an edit.
        val finalLabel = if (!request.label.isNullOrEmpty()) request.label else existing.label
        val finalDescription = if (!request.description.isNullOrEmpty()) request.description else existing.description
        val finalColor = if (!request.color.isNullOrEmpty()) request.color else existing.color
        // finalDate is never empty here, so scheduleAlarm does not roll edited alarms to tomorrow.
        // Because scheduleAlarm builds a fresh entry, the snoozed flag and snoozeCount also reset.
        val finalDate = if (!request.date.isNullOrEmpty()) request.date else {
            // Use the date the existing alarm fires on
            val cal = Calendar.getInstance().also { it.timeInMillis = existing.triggerTime }
            dateFormat.format(cal.time)
        }

        val finalRequest = AlarmRequest(
            date = finalDate,
            hour = finalHour,
            minute = finalMinute,
            label = finalLabel,
            description = finalDescription,
            color = finalColor
        )

        // Persist the removal before scheduleAlarm saves the new entry
        prefs.edit().putString("alarm_list", gson.toJson(alarms)).apply()
        // The edited alarm comes back under a new id from scheduleAlarm, and the old id no longer
        // exists.
        return scheduleAlarm(finalRequest)
    }

    /**
     * Snooze an alarm by a fixed number of minutes from now.
     */
    fun snoozeAlarm(id: Int, minutes: Int): Int? {
        val alarms = getAlarmsMap()
        val existing = alarms[id.toString()] ?: return null

        // Cancel the current system + upcoming alarms
        cancelSystemAlarm(id)
        cancelUpcomingNotification(id)
        alarms.remove(id.toString())

        // No upcoming notification is scheduled for a snooze, and scheduledTime keeps the original
        // time.
        val newId = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        // minutes * 60 stays an Int, and multiplying by 1000L makes the result a Long; for
        // example, 10 minutes adds 600000 ms.
        val triggerMillis = System.currentTimeMillis() + minutes * 60 * 1000L

        val entry = AlarmEntry(
            id = newId,
            scheduledTime = existing.scheduledTime,
            triggerTime = triggerMillis,
            label = existing.label,
            description = existing.description,
            color = existing.color,
            snoozed = true,
            snoozeCount = existing.snoozeCount + 1
        )

        scheduleSystemAlarm(newId, triggerMillis, entry)
        // The map already lacks the old id, so it is written directly rather than through
        // saveAlarm, which would reload it from storage.
        alarms[newId.toString()] = entry
        prefs.edit().putString("alarm_list", gson.toJson(alarms)).apply()
        return newId
    }

    fun cancelAlarm(id: Int): Boolean {
        val alarms = getAlarmsMap()
        // An unknown id returns false without touching AlarmManager.
        if (!alarms.containsKey(id.toString())) return false

        cancelSystemAlarm(id)
        cancelUpcomingNotification(id)
        alarms.remove(id.toString())
        prefs.edit().putString("alarm_list", gson.toJson(alarms)).apply()
        return true
    }

    fun cancelAll() {
        getAlarmsMap().keys.forEach { key ->
            val id = key.toInt()
            cancelSystemAlarm(id)
            cancelUpcomingNotification(id)
        }
        // The system alarms are cancelled first, and only then is the stored map reset to empty.
        prefs.edit().putString("alarm_list", "{}").apply()
    }

    fun getAlarms(): List<AlarmEntry> {
        // Sorting by triggerTime lists snoozed alarms by their snooze time, not by their original
        // time.
        return getAlarmsMap().values.toList().sortedBy { it.triggerTime }
    }

    /**
     * Schedule the system alarm via setAlarmClock.
     */
    private fun scheduleSystemAlarm(id: Int, triggerTime: Long, entry: AlarmEntry) {
        val intent = Intent(context, AlarmReceiver::class.java).apply {
            putExtra("alarm_id", id)
            putExtra("label", entry.label ?: "Alarm")
            putExtra("description", entry.description)
            putExtra("color", entry.color)
            putExtra("scheduled_time", entry.scheduledTime)
            putExtra("snoozed", entry.snoozed)
        }

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the same
        // request code.
        val pendingIntent = PendingIntent.getBroadcast(
            context, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        alarmManager.setAlarmClock(
            AlarmManager.AlarmClockInfo(triggerTime, pendingIntent),
            pendingIntent
        )
    }

    private fun cancelSystemAlarm(id: Int) {
        val intent = Intent(context, AlarmReceiver::class.java)
        // PendingIntent matching ignores extras, so a bare intent for the same receiver with the
        // same request code finds the alarm that scheduleSystemAlarm set.
        val pendingIntent = PendingIntent.getBroadcast(
            context, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.cancel(pendingIntent)
    }

    /**
     * Schedule a notification 5 minutes before the alarm fires.
     * Alerts the user that an alarm is upcoming.
     */
    private fun scheduleUpcomingNotification(alarmId: Int, triggerTimeMillis: Long, label: String) {
        // 300000 ms earlier. For example, an alarm due in 3 minutes gets no upcoming notification.
        val fiveMinutesBefore = triggerTimeMillis - (5 * 60 * 1000L)

        // Don't schedule if the upcoming notification time already passed
        if (fiveMinutesBefore <= System.currentTimeMillis()) return

        val intent = Intent(context, UpcomingAlarmReceiver::class.java).apply {
            putExtra("alarm_id", alarmId)
            putExtra("label", label)
        }

        // The offset request code and the separate receiver class keep this intent distinct from
        // the alarm's own broadcast under the same id.
        val pendingIntent = PendingIntent.getBroadcast(
            context, alarmId + 1_000_000, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Unlike setAlarmClock, set() may deliver the broadcast later than requested.
        alarmManager.set(
            AlarmManager.RTC_WAKEUP,
            fiveMinutesBefore,
            pendingIntent
        )
    }

    private fun cancelUpcomingNotification(alarmId: Int) {
        val intent = Intent(context, UpcomingAlarmReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(
            context, alarmId + 1_000_000, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.cancel(pendingIntent)
    }

    private fun getAlarmsMap(): MutableMap<String, AlarmEntry> {
        // A missing key falls back to "{}", which parses to an empty map.
        val json = prefs.getString("alarm_list", "{}") ?: "{}"
        val type = object : TypeToken<MutableMap<String, AlarmEntry>>() {}.type
        return gson.fromJson(json, type)
    }

    /**
     * The map is reloaded from storage, so any removal not yet written is undone; this is why
     * editAlarm writes its removal before calling scheduleAlarm.
     */
    private fun saveAlarm(entry: AlarmEntry) {
        val alarms = getAlarmsMap()
        alarms[entry.id.toString()] = entry
        prefs.edit().putString("alarm_list", gson.toJson(alarms)).apply()
    }
}
