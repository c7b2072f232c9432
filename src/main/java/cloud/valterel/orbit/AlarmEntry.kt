/*
 * Holds one alarm's id, its scheduled and trigger times, optional display fields and its snooze
 * state.
 */
package cloud.valterel.orbit

data class AlarmEntry(
    val id: Int,
    val scheduledTime: Long,
    val triggerTime: Long,

    val label: String? = null,
    val description: String? = null,
    val color: String? = null,
    val snoozed: Boolean = false,
    val snoozeCount: Int = 0
)
