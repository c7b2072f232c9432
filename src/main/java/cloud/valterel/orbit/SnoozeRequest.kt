/*
 * Holds a snooze duration in minutes, five when none is given.
 */
package cloud.valterel.orbit

data class SnoozeRequest(val minutes: Int = 5)
