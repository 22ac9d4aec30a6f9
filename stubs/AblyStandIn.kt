/*
 * Stand-in for Ably's realtime service, which can't be reached here: a websocket server on this
 * machine that speaks the part of the realtime protocol the app's ably-java client uses, and
 * relays for real. A client is CONNECTED on open; ATTACH is answered ATTACHED, DETACH DETACHED,
 * CLOSE CLOSED; a MESSAGE is acknowledged to its sender and forwarded to every connection attached
 * to its channel, the sender's included. Started by the tests and by the README's start.
 */
package stubs

import io.ably.lib.types.ProtocolMessage
import io.ably.lib.types.ProtocolMessage.Action
import io.ably.lib.types.ProtocolSerializer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class AblyStandIn(port: Int) : WebSocketServer(InetSocketAddress("localhost", port)) {
    val started = CountDownLatch(1)
    val attached = ConcurrentHashMap<String, MutableSet<WebSocket>>()
    private val connections = AtomicInteger()

    init {
        isReuseAddr = true
        // Pings keep the client, which drops a silent connection, connected.
        connectionLostTimeout = 10
    }

    override fun onStart() = started.countDown()

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        val id = "connection-${connections.incrementAndGet()}"
        // clientId "*" lets the client publish under any client id.
        conn.send("""{"action":4,"connectionId":"$id","connectionDetails":{"connectionKey":"$id","clientId":"*"}}""")
    }

    override fun onMessage(conn: WebSocket, message: ByteBuffer) =
        receive(conn, ProtocolSerializer.readMsgpack(ByteArray(message.remaining()).also { message.get(it) }))

    override fun onMessage(conn: WebSocket, message: String) = receive(conn, ProtocolSerializer.fromJSON(message))

    private fun receive(conn: WebSocket, message: ProtocolMessage) {
        val channel = message.channel
        when (message.action) {
            Action.attach -> {
                attached.getOrPut(channel) { ConcurrentHashMap.newKeySet() }.add(conn)
                reply(conn, ProtocolMessage(Action.attached, channel))
            }
            Action.detach -> {
                attached[channel]?.remove(conn)
                reply(conn, ProtocolMessage(Action.detached, channel))
            }
            Action.message -> {
                reply(conn, ProtocolMessage(Action.ack).apply { msgSerial = message.msgSerial; count = 1 })
                val relay = ProtocolMessage(Action.message, channel).apply { messages = message.messages }
                attached[channel]?.filter { it.isOpen }?.forEach { reply(it, relay) }
            }
            Action.close -> {
                reply(conn, ProtocolMessage(Action.closed))
                conn.close()
            }
            else -> {}
        }
    }

    private fun reply(conn: WebSocket, message: ProtocolMessage) = conn.send(String(ProtocolSerializer.writeJSON(message)))

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) =
        attached.values.forEach { it.remove(conn) }

    override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()
}
