/*
 * One local MockWebServer on a free port serves both routes. Only the token from the latest
 * successful pairing opens the socket, and any other path gets 404. command blocks the calling
 * test thread for up to 10 s waiting for the socket, and again for up to 10 s waiting for a reply
 * matched by requestId.
 */
package cloud.valterel.orbit

import com.google.gson.Gson
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Stand-in for the rendezvous server, which lies outside this project; for the tests only. On
 * 127.0.0.1 it hands out one pairing code, trades it for a device token, takes the phone's
 * WebSocket with that token, sends the phone a terminal's commands and gives back its replies.
 */
class RendezvousStub : Dispatcher() {

    private val gson = Gson()
    private val server = MockWebServer()
    private val code = UUID.randomUUID().toString().take(8)
    @Volatile private var token: String? = null
    @Volatile private var phone: WebSocket? = null
    private val connected = CountDownLatch(1)
    private val replies = LinkedBlockingQueue<String>()

    init {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    val url: String get() = server.url("/").toString().removeSuffix("/")

    /** What the QR code of "orbit init" holds. */
    val qrText: String get() = gson.toJson(mapOf("url" to url, "code" to code))

    override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
        "/api/v1/pair/complete" -> {
            val body = gson.fromJson(request.body.readUtf8(), Map::class.java)
            if (body["code"] == code && body["deviceId"] != null) {
                token = UUID.randomUUID().toString()
                json(mapOf("ok" to true, "deviceToken" to token))
            } else {
                json(mapOf("ok" to false, "message" to "Unbekannter Pairing-Code"))
            }
        }
        "/api/v1/ws" ->
            if (token != null && request.getHeader("Authorization") == "Bearer $token") {
                MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        phone = webSocket
                        connected.countDown()
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        replies.put(text)
                    }

                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        webSocket.close(1000, null)
                    }
                })
            } else {
                MockResponse().setResponseCode(401)
            }
        else -> MockResponse().setResponseCode(404)
    }

    /** Sends a command to the connected phone and returns the phone's reply to it. */
    @Suppress("UNCHECKED_CAST")
    fun command(type: String, payload: Any? = null): Map<String, Any?> {
        check(connected.await(10, TimeUnit.SECONDS)) { "the phone did not connect" }
        val requestId = UUID.randomUUID().toString()
        phone!!.send(gson.toJson(mapOf("type" to type, "requestId" to requestId, "payload" to payload)))
        val reply = gson.fromJson(replies.poll(10, TimeUnit.SECONDS) ?: error("no reply to $type"), Map::class.java)
        check(reply["type"] == "pong" || reply["requestId"] == requestId) { "reply to another request: $reply" }
        return reply as Map<String, Any?>
    }

    fun stop() = server.shutdown()

    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body))
}
