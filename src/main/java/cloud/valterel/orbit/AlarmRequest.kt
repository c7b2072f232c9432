package cloud.valterel.orbit

/**
 * Data class representing an alarm request with optional date and full customization.
 */
data class AlarmRequest(
    val date: String? = null,
    val hour: Int = 0,
    val minute: Int = 0,
    val label: String? = null,
    val description: String? = null,
    val color: String? = null
)
