/*
 * Keeps one instance per process, wrapping an AlarmScheduler built on the application context. It
 * exposes the alarm list and the currently ringing alarm as LiveData. Each mutating call delegates
 * to the scheduler, then refreshAlarms reloads the whole list, and the scheduler's result is
 * returned unchanged. Updates go through postValue, so observers see them later on the main
 * thread, not at once.
 */
package cloud.valterel.orbit

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class AlarmRepository private constructor(context: Context) {

    companion object {
        @Volatile private var instance: AlarmRepository? = null

        fun getInstance(context: Context): AlarmRepository {
            // The volatile read skips the lock once the instance exists; the second check inside
            // the lock stops two threads from each building one. Only the first caller's context
            // is ever used.
            return instance ?: synchronized(this) {
                instance ?: AlarmRepository(context).also { instance = it }
            }
        }
    }

    /**
     * Built on the application context so the long-lived singleton holds no Activity.
     */
    val scheduler = AlarmScheduler(context.applicationContext)

    private val _alarms = MutableLiveData<List<AlarmEntry>>(emptyList())
    val alarms: LiveData<List<AlarmEntry>> = _alarms

    // Currently active (ringing) alarm
    private val _activeAlarm = MutableLiveData<AlarmEntry?>(null)
    val activeAlarm: LiveData<AlarmEntry?> = _activeAlarm

    fun setActiveAlarm(entry: AlarmEntry) {
        // postValue may be called from any thread; if several posts arrive before the main thread
        // runs, observers get only the last.
        _activeAlarm.postValue(entry)
    }

    fun clearActiveAlarm() {
        _activeAlarm.postValue(null)
    }

    /**
     * Property initializers and init blocks run in source order, so _alarms already exists when
     * this first refresh posts to it.
     */
    init {
        refreshAlarms()
    }

    fun refreshAlarms() {
        _alarms.postValue(scheduler.getAlarms())
    }

    fun scheduleAlarm(request: AlarmRequest): Int {
        val id = scheduler.scheduleAlarm(request)
        refreshAlarms()
        return id
    }

    fun editAlarm(id: Int, request: AlarmRequest): Int? {
        val newId = scheduler.editAlarm(id, request)
        refreshAlarms()
        return newId
    }

    fun cancelAlarm(id: Int): Boolean {
        val result = scheduler.cancelAlarm(id)
        refreshAlarms()
        return result
    }

    fun cancelAll() {
        scheduler.cancelAll()
        refreshAlarms()
    }

    fun snoozeAlarm(id: Int, minutes: Int): Int? {
        val newId = scheduler.snoozeAlarm(id, minutes)
        refreshAlarms()
        return newId
    }

    /**
     * Reads straight from the scheduler and leaves the alarms LiveData untouched.
     */
    fun getAlarms(): List<AlarmEntry> = scheduler.getAlarms()
}
