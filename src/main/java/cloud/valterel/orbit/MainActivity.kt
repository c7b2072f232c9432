/*
 * Main screen that lists scheduled alarms, shows a ringing alarm with a stop button, and pairs the
 * phone with a server through a scanned QR code. Alarm data arrives from AlarmRepository LiveData
 * observers, while connection state lives only in SharedPreferences, which isConnected reads and
 * which completePairing, disconnect and getOrCreateDeviceId write. Pairing flows from the scan
 * launcher into handleQrResult, which extracts url and code, then completePairing posts them and,
 * on success, stores the token and starts RendezvousService. updateUI and togglePanel derive card
 * visibility from the stored state each time they run.
 */
package cloud.valterel.orbit

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.IOException
import java.util.UUID
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Shows the active alarm (if ringing) and the list of scheduled alarms.
 * Connection status in a compact panel at the top.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var repository: AlarmRepository
    /**
     * Settings store holding rendezvous_enabled, device_token, rendezvous_url and device_id, the
     * only connection state this screen keeps between runs.
     */
    private lateinit var prefs: SharedPreferences
    private val gson = Gson()
    /**
     * One client shared by every pairing request rather than built per call.
     */
    private val httpClient = OkHttpClient()

    private lateinit var statusCard: LinearLayout
    private lateinit var statusDot: View
    private lateinit var statusText: TextView
    private lateinit var statusDetail: TextView
    private lateinit var pairingCard: LinearLayout
    private lateinit var disconnectCard: LinearLayout
    private lateinit var pairingStatus: TextView
    private lateinit var activeAlarmCard: LinearLayout
    private lateinit var activeAlarmLabel: TextView
    private lateinit var stopActiveAlarmButton: MaterialButton
    private lateinit var deleteAllButton: MaterialButton
    private lateinit var emptyText: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var alarmAdapter: AlarmAdapter

    /**
     * Registered as a property initializer so registration happens before the activity starts; a
     * cancelled scan yields null contents and is ignored.
     */
    private val qrScanLauncher = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let { handleQrResult(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        repository = AlarmRepository.getInstance(this)
        prefs = getSharedPreferences("orbit_settings", Context.MODE_PRIVATE)

        // Notification permission (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 is not handled anywhere on this screen, so a denial only means
                // notifications stay blocked.
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1
                )
            }
        }

        // USE_FULL_SCREEN_INTENT (Android 14+): user must enable manually, no runtime dialog
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val nm = getSystemService(NotificationManager::class.java)
            // Runs on every onCreate, so the settings page reopens each launch until the user
            // allows full-screen intents.
            if (!nm.canUseFullScreenIntent()) {
                val intent = Intent(
                    Settings.ACTION_APP_NOTIFICATION_SETTINGS
                ).apply { putExtra(Settings.EXTRA_APP_PACKAGE, packageName) }
                startActivity(intent)
            }
        }

        // Bind views
        statusCard = findViewById(R.id.statusCard)
        statusDot = findViewById(R.id.statusDot)
        statusText = findViewById(R.id.statusText)
        statusDetail = findViewById(R.id.statusDetail)
        pairingCard = findViewById(R.id.pairingCard)
        disconnectCard = findViewById(R.id.disconnectCard)
        pairingStatus = findViewById(R.id.pairingStatus)
        activeAlarmCard = findViewById(R.id.activeAlarmCard)
        activeAlarmLabel = findViewById(R.id.activeAlarmLabel)
        stopActiveAlarmButton = findViewById(R.id.stopActiveAlarmButton)
        deleteAllButton = findViewById(R.id.deleteAllButton)
        emptyText = findViewById(R.id.emptyText)
        recyclerView = findViewById(R.id.alarmRecyclerView)

        // Alarm list
        alarmAdapter = AlarmAdapter(emptyList()) { alarm ->
            repository.cancelAlarm(alarm.id)
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = alarmAdapter

        deleteAllButton.setOnClickListener { repository.cancelAll() }

        // Observe alarm list
        repository.alarms.observe(this) { list ->
            alarmAdapter.updateAlarms(list)
            // An empty list hides both the list and the delete-all button and shows the
            // placeholder text instead.
            if (list.isEmpty()) {
                recyclerView.visibility = View.GONE
                emptyText.visibility = View.VISIBLE
                deleteAllButton.visibility = View.GONE
            } else {
                recyclerView.visibility = View.VISIBLE
                emptyText.visibility = View.GONE
                deleteAllButton.visibility = View.VISIBLE
            }
        }

        // Observe active alarm
        repository.activeAlarm.observe(this) { alarm ->
            if (alarm != null) {
                activeAlarmCard.visibility = View.VISIBLE
                // A null or blank label, such as "  ", falls back to the generic title.
                activeAlarmLabel.text = alarm.label?.takeIf { it.isNotBlank() } ?: "Alarm"
            } else {
                activeAlarmCard.visibility = View.GONE
            }
        }

        // Active alarm stop
        stopActiveAlarmButton.setOnClickListener { stopActiveAlarm() }

        // Status panel toggle
        statusCard.setOnClickListener { togglePanel() }

        // Pairing
        findViewById<MaterialButton>(R.id.pairButton).setOnClickListener {
            qrScanLauncher.launch(ScanOptions().apply {
                setDesiredBarcodeFormats("QR_CODE")
                setPrompt("QR-Code vom Terminal scannen")
                setBeepEnabled(false)
                setOrientationLocked(true)
            })
        }

        // Disconnect
        findViewById<MaterialButton>(R.id.disconnectButton).setOnClickListener { disconnect() }

        updateUI()
    }

    override fun onResume() {
        super.onResume()
        // Reloads alarms and recomputes connection state, since both may have changed while the
        // screen was in the background.
        repository.refreshAlarms()
        updateUI()
    }

    // ─── Connection state ─────────────────────────────────────

    private fun isConnected(): Boolean {
        // Both conditions are required: after disconnect the flag is false and the token is gone,
        // and a stored token with the flag off still reads as disconnected.
        return prefs.getBoolean("rendezvous_enabled", false) &&
                prefs.getString("device_token", null) != null
    }

    private fun updateUI() {
        if (isConnected()) {
            val url = prefs.getString("rendezvous_url", "") ?: ""
            statusText.text = "Verbunden"
            // Only the https scheme is stripped for display; a URL with any other scheme is shown
            // unchanged.
            statusDetail.text = url.removePrefix("https://")
            statusDetail.visibility = View.VISIBLE
            setDotColor(statusDot, Color.parseColor("#4CAF50"))
            pairingCard.visibility = View.GONE
            disconnectCard.visibility = View.GONE
            // Runs on every updateUI call while connected, including each onResume, so the service
            // receives a start request each time the screen returns.
            startForegroundService(Intent(this, RendezvousService::class.java))
        } else {
            statusText.text = "Nicht verbunden"
            statusDetail.text = "Antippen zum Verbinden"
            statusDetail.visibility = View.VISIBLE
            setDotColor(statusDot, Color.parseColor("#FF9800"))
            // The pairing card is left as it was, so a panel the user opened stays open while
            // disconnected.
            disconnectCard.visibility = View.GONE
        }
    }

    /**
     * Tapping the status card shows the card matching the current state, disconnect when connected
     * and pairing otherwise, and a second tap hides it; the other card is always hidden first.
     */
    private fun togglePanel() {
        if (isConnected()) {
            if (disconnectCard.visibility == View.VISIBLE) {
                disconnectCard.visibility = View.GONE
            } else {
                pairingCard.visibility = View.GONE
                disconnectCard.visibility = View.VISIBLE
            }
        } else {
            if (pairingCard.visibility == View.VISIBLE) {
                pairingCard.visibility = View.GONE
            } else {
                disconnectCard.visibility = View.GONE
                pairingCard.visibility = View.VISIBLE
            }
        }
    }

    // ─── Pairing ──────────────────────────────────────────────

    @Suppress("UNCHECKED_CAST")
    private fun handleQrResult(contents: String) {
        try {
            // Non-JSON text or a JSON array throws here and falls through to the invalid-code
            // message below.
            val data = gson.fromJson(contents, Map::class.java) as Map<String, Any?>
            val url = data["url"] as? String
            val code = data["code"] as? String
            // Both values must be JSON strings; for example a numeric code such as 123 casts to
            // null and the QR code counts as invalid.
            if (url != null && code != null) {
                pairingCard.visibility = View.VISIBLE
                completePairing(url, code)
                return
            }
        } catch (_: Exception) {}
        pairingStatus.text = "Ungültiger QR-Code — führe orbit init aus"
        // completePairing may have hidden it before an unusable url threw.
        findViewById<MaterialButton>(R.id.pairButton).visibility = View.VISIBLE
    }

    @Suppress("UNCHECKED_CAST")
    private fun completePairing(url: String, code: String) {
        val pairButton = findViewById<MaterialButton>(R.id.pairButton)
        pairingStatus.text = "Verbinde mit $url ..."
        pairButton.visibility = View.GONE

        val deviceId = getOrCreateDeviceId()
        // The device id stays the same across repeated pairings because it is created once and
        // then read back from settings.
        val body = gson.toJson(mapOf("code" to code, "deviceId" to deviceId, "name" to Build.MODEL))
            .toRequestBody("application/json".toMediaType())
        // An unusable url makes Request.Builder throw here, which the catch in handleQrResult
        // turns into the invalid-code message.
        val request = Request.Builder().url("$url/api/v1/pair/complete").post(body).build()

        // OkHttp runs these callbacks on a background thread, so every view change is posted back
        // with runOnUiThread.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    pairingStatus.text = "Server nicht erreichbar"
                    pairButton.visibility = View.VISIBLE
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // A missing, empty or non-JSON body (such as a proxy's error page) reads as an
                // empty map, which leaves ok false and shows the fallback failure text.
                val json = try {
                    gson.fromJson(response.body?.string() ?: "{}", Map::class.java) as Map<String, Any?>
                } catch (_: Exception) { emptyMap() }
                // A missing or non-boolean ok field counts as failure, and success also needs a
                // string deviceToken.
                val ok = json["ok"] as? Boolean ?: false
                val token = json["deviceToken"] as? String
                val message = json["message"] as? String

                runOnUiThread {
                    if (ok && token != null) {
                        // apply updates the in-memory values at once, so the updateUI call below
                        // already sees the new token.
                        prefs.edit()
                            .putString("device_token", token)
                            .putString("rendezvous_url", url)
                            .putBoolean("rendezvous_enabled", true)
                            .apply()
                        startForegroundService(Intent(this@MainActivity, RendezvousService::class.java))
                        pairingCard.visibility = View.GONE
                        updateUI()
                    } else {
                        // A server-supplied message takes precedence over the generic failure
                        // text.
                        pairingStatus.text = message ?: "Pairing fehlgeschlagen"
                        pairButton.visibility = View.VISIBLE
                    }
                }
            }
        })
    }

    // ─── Actions ──────────────────────────────────────────────

    private fun stopActiveAlarm() {
        // Read before the service stops so the alarm's id is still available for cancelling.
        val alarm = repository.activeAlarm.value
        AlarmService.stopAlarmService(this)
        if (alarm != null) {
            // Cancel errors are swallowed so the active alarm is still cleared and the card hides.
            try { repository.cancelAlarm(alarm.id) } catch (_: Exception) {}
        }
        repository.clearActiveAlarm()
    }

    private fun disconnect() {
        // Only the token and flag are cleared; device_id and rendezvous_url remain, so a later
        // pairing reuses the same device id.
        stopService(Intent(this, RendezvousService::class.java))
        prefs.edit()
            .putBoolean("rendezvous_enabled", false)
            .remove("device_token")
            .apply()
        disconnectCard.visibility = View.GONE
        updateUI()
    }

    // ─── Helpers ──────────────────────────────────────────────

    private fun getOrCreateDeviceId(): String {
        // Generated once and persisted, so later calls return the same value until app data is
        // cleared.
        var id = prefs.getString("device_id", null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString("device_id", id).apply()
        }
        return id
    }

    private fun setDotColor(dot: View, color: Int) {
        val bg = dot.background
        // Only a GradientDrawable background is recolored; any other background leaves the dot
        // unchanged.
        if (bg is GradientDrawable) {
            bg.setColor(color)
        }
    }
}
