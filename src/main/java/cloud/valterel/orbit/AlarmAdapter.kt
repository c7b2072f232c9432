/*
 * Binds a header row at position 0 and one row per alarm after it, so every alarm index is the
 * adapter position minus one. The expanded flag is the state both parts share: getItemCount reads
 * it to drop every alarm row, and the header's click flips it and rebinds the whole list.
 * updateAlarms swaps the list and rebinds everything the same way, so no per-item change notices
 * are ever sent.
 */
package cloud.valterel.orbit

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The main screen's list: a header that folds the rows away and back, then one row per alarm in
 * the order given. The delete button hands its alarm to onDelete.
 */
class AlarmAdapter(
    private var alarms: List<AlarmEntry>,
    private val onDelete: (AlarmEntry) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    /**
     * Times follow the device locale, while the date pattern is fixed to German, so the weekday
     * abbreviation stays German on any device.
     */
    private val dateFormat = SimpleDateFormat("EE, dd.MM.yyyy", Locale.GERMANY)
    private var expanded = true

    fun updateAlarms(list: List<AlarmEntry>) {
        alarms = list
        notifyDataSetChanged()
    }

    /**
     * Two alarms give 3 items while expanded and 1 when folded; an empty list still shows the
     * header.
     */
    override fun getItemCount(): Int = if (expanded) alarms.size + 1 else 1

    // The layout doubles as the view type: the header sits at position 0.
    override fun getItemViewType(position: Int): Int =
        if (position == 0) R.layout.item_alarm_header else R.layout.item_alarm

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        // The holder carries nothing of its own; each bind looks its views up by id again.
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        if (position == 0) {
            // The count shows every alarm, even while the rows are folded away.
            view.findViewById<TextView>(R.id.headerCount).text = alarms.size.toString()
            view.findViewById<TextView>(R.id.headerArrow).text = if (expanded) "▾" else "▸"
            view.setOnClickListener {
                expanded = !expanded
                notifyDataSetChanged()
            }
            return
        }
        // Position 1 shows alarms[0], position 2 shows alarms[1].
        val alarm = alarms[position - 1]
        view.findViewById<TextView>(R.id.alarmTime).text = timeFormat.format(Date(alarm.triggerTime))
        view.findViewById<TextView>(R.id.alarmDate).text = dateFormat.format(Date(alarm.triggerTime))
        // A null, empty or blank label such as "  " shows "Alarm".
        view.findViewById<TextView>(R.id.alarmLabel).text = alarm.label?.takeIf { it.isNotBlank() } ?: "Alarm"
        view.findViewById<TextView>(R.id.alarmDescription).apply {
            text = alarm.description
            visibility = if (alarm.description.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        view.findViewById<TextView>(R.id.alarmSnoozeInfo).apply {
            // Uses scheduledTime, while the row's own time and date above use triggerTime.
            text = "Ursprünglich geplant für ${timeFormat.format(Date(alarm.scheduledTime))}"
            visibility = if (alarm.snoozed) View.VISIBLE else View.GONE
        }
        // Rows are recycled, so an alarm without a valid color gets the default bar back.
        val colorBar = view.findViewById<View>(R.id.colorBar)
        try {
            // A null color becomes the empty string, which parseColor rejects like any unknown
            // text, so it lands in the catch as well; "#FF0000" parses to red.
            colorBar.setBackgroundColor(Color.parseColor(alarm.color ?: ""))
        } catch (e: Exception) {
            colorBar.setBackgroundResource(R.drawable.accent_bar)
        }
        view.findViewById<MaterialButton>(R.id.deleteButton).setOnClickListener { onDelete(alarm) }
    }
}
