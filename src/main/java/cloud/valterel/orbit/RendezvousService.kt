/*
 * Runs a foreground service that keeps one WebSocket open to a configured server, so that the
 * server can list, create, edit, snooze and delete alarms on the device. onStartCommand goes into
 * the foreground and calls connect(), which reads the URL and token from shared preferences and
 * opens the socket. The listener parses each text frame into a WSMessage, and handleMessage sends
 * it to a handler. The handler calls AlarmRepository and replies with a "response" frame that
 * echoes the requestId. When the current socket closes or fails, a reconnect is scheduled on the
 * main-thread handler with a doubling delay. onDestroy clears shouldReconnect and the pending
 * callbacks so that no reconnect follows.
 */
package cloud.valterel.orbit

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class RendezvousService : Service() {

    companion object {
        const val TAG = "RendezvousService"
        const val CHANNEL_ID = "orbit_rendezvous"
        const val UPCOMING_CHANNEL_ID = "orbit_upcoming"
        const val ALARM_CHANNEL_ID = "orbit_alarm"
        const val NOTIFICATION_ID = 2
    }

    private val gson = Gson()
    /**
     * Every connection shares this one client. With the 30 s ping interval, OkHttp sends WebSocket
     * pings and reports onFailure when no pong comes back, and that leads into the reconnect path.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)  // no timeout for WebSocket
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    private var webSocket: WebSocket? = null
    /**
     * Set to true on every start command and to false in onDestroy. Both scheduleReconnect and the
     * delayed task check it, so a stopped service does not open a new socket.
     */
    private var shouldReconnect = true
    /**
     * The wait in milliseconds before the next connect attempt. onOpen resets it to 1000, and each
     * scheduled reconnect doubles it up to 60000, giving 1, 2, 4, 8, 16, 32, then 60 s.
     */
    private var reconnectDelay = 1000L
    /**
     * Runs on the main looper, so the reconnect checks and timers run one after another on one
     * thread, and onDestroy can drop all of them at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var prefs: SharedPreferences

    /**
     * The shape of every incoming frame. payload stays Any? because Gson turns a JSON object there
     * into a generic map, and parsePayload later converts it to the concrete type each handler
     * needs.
     */
    data class WSMessage(
        val type: String,
        val id: String? = null,
        val requestId: String? = null,
        val payload: Any? = null
    )

    data class SnoozePayload(val id: Int, val minutes: Int)
    data class IdPayload(val id: Int)
    data class EditPayload(val id: Int, val alarm: AlarmRequest)

    override fun onCreate() {
        super.onCreate()
        prefs = getSharedPreferences("orbit_settings", MODE_PRIVATE)
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // connect() is called again on every start command, and it closes any socket already open
        // before it opens a new one. START_STICKY asks the system to restart the service after it
        // is killed.
        startForeground(NOTIFICATION_ID, buildNotification("Verbinde..."))
        shouldReconnect = true
        connect()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        shouldReconnect = false
        // Setting webSocket to null here means the old socket's onClosed fails the identity check,
        // so closing it does not schedule a reconnect.
        webSocket?.close(1000, "service stopped")
        webSocket = null
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun connect() {
        val serverUrl = prefs.getString("rendezvous_url", null)
        val token = prefs.getString("device_token", null)

        // Without both values, no socket is opened and no reconnect is scheduled. The notification
        // keeps showing the not-configured text until the next start command.
        if (serverUrl == null || token == null) {
            Log.w(TAG, "No rendezvous URL or device token configured")
            updateNotification("Nicht konfiguriert")
            return
        }

        // Cancel existing
        webSocket?.close(1000, "reconnecting")
        // Once the field points to the new socket, late callbacks from the replaced one no longer
        // match in the identity check.
        webSocket = null

        // https -> wss, http -> ws
        val wsUrl = serverUrl
            .replace("https://", "wss://")
            .replace("http://", "ws://") + "/api/v1/ws"

        val request = Request.Builder()
            .url(wsUrl)
            .header("Authorization", "Bearer $token")
            .build()

        // OkHttp calls these listener methods on its own thread, so message handlers and
        // repository calls run there. Only the reconnect decision is moved to the main handler.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {

            override fun onOpen(ws: WebSocket, response: Response) {
                Log.i(TAG, "WebSocket connected")
                // A successful open resets the backoff, so the next drop waits 1 s again.
                reconnectDelay = 1000L
                updateNotification("Verbunden mit Server")
            }

            override fun onMessage(ws: WebSocket, text: String) {
                try {
                    // A frame that cannot be parsed is logged and dropped without any reply, so
                    // the server gets no response for its requestId.
                    val msg = gson.fromJson(text, WSMessage::class.java)
                    handleMessage(msg)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to parse WS message: $text", e)
                }
            }

            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                // Answers the server's close frame with a normal close to finish the closing
                // handshake, and onClosed follows.
                ws.close(1000, null)
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "WebSocket closed: $code $reason")
                // Only the current socket triggers a reconnect. Sockets replaced in connect() are
                // ignored. The check runs on the main thread, after connect() has stored the socket.
                handler.post { if (ws === webSocket) scheduleReconnect() }
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "WebSocket failure: ${t.message}")
                handler.post { if (ws === webSocket) scheduleReconnect() }
            }
        })
    }

    private fun handleMessage(msg: WSMessage) {
        // Unknown types are logged and get no reply. A ping gets a bare pong frame with no
        // requestId.
        when (msg.type) {
            "list_alarms" -> handleListAlarms(msg)
            "create_alarm" -> handleCreateAlarm(msg)
            "edit_alarm" -> handleEditAlarm(msg)
            "snooze_alarm" -> handleSnoozeAlarm(msg)
            "delete_alarm" -> handleDeleteAlarm(msg)
            "delete_all_alarms" -> handleDeleteAllAlarms(msg)
            "ping" -> {
                // Respond to server keepalive ping with pong
                webSocket?.send(gson.toJson(mapOf("type" to "pong")))
            }
            else -> Log.w(TAG, "Unknown message type: ${msg.type}")
        }
    }

    // ── Handlers ─────────────────────────────────────────────────────────

    private fun handleCreateAlarm(msg: WSMessage) {
        try {
            // A missing payload is answered with "invalid payload" before the repository is
            // touched.
            val request = parsePayload<AlarmRequest>(msg.payload)
            if (request == null) {
                sendResponse(msg.requestId, ok = false, message = "invalid payload")
                return
            }
            // The id returned by the repository is sent back as alarmId so the server can refer to
            // the alarm later.
            val alarmId = AlarmRepository.getInstance(this).scheduleAlarm(request)
            sendResponse(msg.requestId, ok = true, message = "alarm created", alarmId = alarmId)
            // The notification is refreshed only after a successful change. Failures leave the
            // previous text in place.
            updateAlarmNotification()
        } catch (e: Exception) {
            Log.e(TAG, "handleCreateAlarm failed", e)
            sendResponse(msg.requestId, ok = false, message = e.message ?: "error")
        }
    }

    private fun handleListAlarms(msg: WSMessage) {
        try {
            val alarms = AlarmRepository.getInstance(this).getAlarms()
            sendResponse(msg.requestId, ok = true, alarms = alarms)
        } catch (e: Exception) {
            Log.e(TAG, "handleListAlarms failed", e)
            sendResponse(msg.requestId, ok = false, message = e.message ?: "error")
        }
    }

    private fun handleEditAlarm(msg: WSMessage) {
        try {
            val edit = parsePayload<EditPayload>(msg.payload)
            if (edit == null) {
                sendResponse(msg.requestId, ok = false, message = "invalid payload")
                return
            }
            // editAlarm returns null for an unknown id, and that becomes an "alarm not found"
            // reply.
            val alarmId = AlarmRepository.getInstance(this).editAlarm(edit.id, edit.alarm)
            if (alarmId != null) {
                sendResponse(msg.requestId, ok = true, message = "alarm updated", alarmId = alarmId)
                updateAlarmNotification()
            } else {
                sendResponse(msg.requestId, ok = false, message = "alarm not found")
            }
        } catch (e: Exception) {
            Log.e(TAG, "handleEditAlarm failed", e)
            sendResponse(msg.requestId, ok = false, message = e.message ?: "error")
        }
    }

    private fun handleSnoozeAlarm(msg: WSMessage) {
        try {
            val snooze = parsePayload<SnoozePayload>(msg.payload)
            if (snooze == null) {
                sendResponse(msg.requestId, ok = false, message = "invalid payload")
                return
            }
            // snoozeAlarm returns null for an unknown id, and that becomes an "alarm not found"
            // reply.
            val alarmId = AlarmRepository.getInstance(this).snoozeAlarm(snooze.id, snooze.minutes)
            if (alarmId != null) {
                sendResponse(msg.requestId, ok = true, message = "alarm snoozed", alarmId = alarmId)
                updateAlarmNotification()
            } else {
                sendResponse(msg.requestId, ok = false, message = "alarm not found")
            }
        } catch (e: Exception) {
            Log.e(TAG, "handleSnoozeAlarm failed", e)
            sendResponse(msg.requestId, ok = false, message = e.message ?: "error")
        }
    }

    private fun handleDeleteAlarm(msg: WSMessage) {
        try {
            val del = parsePayload<IdPayload>(msg.payload)
            if (del == null) {
                sendResponse(msg.requestId, ok = false, message = "invalid payload")
                return
            }
            // cancelAlarm reports through a boolean whether a matching alarm existed.
            val deleted = AlarmRepository.getInstance(this).cancelAlarm(del.id)
            if (deleted) {
                sendResponse(msg.requestId, ok = true, message = "alarm deleted")
                updateAlarmNotification()
            } else {
                sendResponse(msg.requestId, ok = false, message = "alarm not found")
            }
        } catch (e: Exception) {
            Log.e(TAG, "handleDeleteAlarm failed", e)
            sendResponse(msg.requestId, ok = false, message = e.message ?: "error")
        }
    }

    private fun handleDeleteAllAlarms(msg: WSMessage) {
        try {
            val repo = AlarmRepository.getInstance(this)
            // The count is read before cancelAll, so the reply states how many alarms existed;
            // with 3 alarms it reads "3 alarm(s) deleted".
            val count = repo.getAlarms().size
            repo.cancelAll()
            sendResponse(msg.requestId, ok = true, message = "$count alarm(s) deleted")
            updateAlarmNotification()
        } catch (e: Exception) {
            Log.e(TAG, "handleDeleteAllAlarms failed", e)
            sendResponse(msg.requestId, ok = false, message = e.message ?: "error")
        }
    }

    // ── Response helpers ─────────────────────────────────────────────────

    private fun sendResponse(
        requestId: String?,
        ok: Boolean,
        message: String? = null,
        alarmId: Int? = null,
        alarms: List<AlarmEntry>? = null
    ) {
        // Only the fields that were passed in are added. A create reply, for example, carries ok,
        // message and alarmId inside payload, next to type "response" and the echoed requestId.
        val payload = mutableMapOf<String, Any?>("ok" to ok)
        message?.let { payload["message"] = it }
        alarmId?.let { payload["alarmId"] = it }
        alarms?.let { payload["alarms"] = it }

        val response = mapOf(
            "type" to "response",
            "requestId" to requestId,
            "payload" to payload
        )
        // While no socket is open, for example between reconnects, the response is silently
        // dropped.
        webSocket?.send(gson.toJson(response))
    }

    /**
     * payload arrives as a generic Gson tree with numbers as Double. It is written back to JSON
     * and parsed into T so that fields get their declared types; {"id":3.0,"minutes":10.0} becomes
     * SnoozePayload(3, 10). reified makes T::class.java available.
     */
    private inline fun <reified T> parsePayload(payload: Any?): T? {
        if (payload == null) return null
        val json = gson.toJson(payload)
        return gson.fromJson(json, T::class.java)
    }

    // ── Alarm notification ───────────────────────────────────────────────

    private fun updateAlarmNotification() {
        val count = AlarmRepository.getInstance(this).getAlarms().size
        val text = if (count == 0) "Keine Alarme" else "$count Alarm(e) aktiv"
        updateNotification(text)
    }

    // ── Reconnect ────────────────────────────────────────────────────────

    private fun scheduleReconnect() {
        if (!shouldReconnect) return
        // The text shows the delay before it is doubled, so the first drop shows "1s" and the next
        // "2s".
        updateNotification("Getrennt — Reconnect in ${reconnectDelay / 1000}s")
        // The delayed task checks shouldReconnect again, because the service may have been stopped
        // while it waited.
        handler.postDelayed({
            if (shouldReconnect) connect()
        }, reconnectDelay)
        reconnectDelay = (reconnectDelay * 2).coerceAtMost(60_000)
    }

    // ── Notifications ────────────────────────────────────────────────────

    private fun buildNotification(text: String): Notification {
        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is required for
        // PendingIntents on newer Android versions.
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Orbit")
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
    }

    private fun updateNotification(text: String) {
        val nm = getSystemService(NotificationManager::class.java)
        // Uses the same id as startForeground, so this replaces the foreground notification
        // instead of adding a second one.
        nm.notify(NOTIFICATION_ID, buildNotification(text))
    }

    /**
     * Called from onCreate, before startForeground posts to CHANNEL_ID. Creating a channel id that
     * already exists does not reset its importance.
     */
    private fun createNotificationChannel() {
        val nm = getSystemService(NotificationManager::class.java)

        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Orbit Rendezvous", NotificationManager.IMPORTANCE_LOW)
        )
        nm.createNotificationChannel(
            NotificationChannel(UPCOMING_CHANNEL_ID, "Bevorstehende Alarme", NotificationManager.IMPORTANCE_DEFAULT)
        )
        nm.createNotificationChannel(
            NotificationChannel(ALARM_CHANNEL_ID, "Alarme", NotificationManager.IMPORTANCE_HIGH).apply {
                // The alarm channel has high importance and asks to bypass Do Not Disturb.
                setBypassDnd(true)
            }
        )
    }
}
