/*
 * Wraps one Ably realtime client for chat: it connects, joins either a pair of per-user channels
 * for direct chat or one group channel, and turns incoming JSON payloads into Message,
 * MessageUpdate or MessageAddSeen callbacks. Direct-chat traffic is published to both users'
 * channels, but only the sender's own channel is subscribed, so each side hears every event
 * through its own channel. The three callback properties must be assigned before a join call
 * receives anything. disconnect detaches whichever channels were joined and then closes the
 * connection.
 */
package taldarel.application.messages.chat

import android.util.Log

import com.google.gson.Gson

import io.ably.lib.realtime.AblyRealtime
import io.ably.lib.realtime.Channel
import io.ably.lib.realtime.ConnectionState
import io.ably.lib.types.ClientOptions

import org.json.JSONObject

import taldarel.model.Message
import taldarel.model.MessageAddSeen
import taldarel.model.MessageUpdate
import taldarel.model.MessengerChannel

class AblyManager(options: ClientOptions) {
    private val ably = AblyRealtime(options)
    private var p2pReceiverChannel: Channel? = null
    private var p2pSenderChannel: Channel? = null
    private var groupChannel: Channel? = null

    /**
     * The subscribers call these without checking them, so an event that arrives before assignment
     * throws UninitializedPropertyAccessException.
     */
    lateinit var didReceiveUpdate: (MessageUpdate) -> Unit
    lateinit var didReceiveNew: (Message) -> Unit
    lateinit var didReceiveSeenByUpdate: (MessageAddSeen) -> Unit

    fun connect(complete: () -> Unit) {
        // The listener is never removed, so complete runs each time the connection returns to
        // connected, not only the first time.
        ably.connection.on {
            when (it.current) {
                ConnectionState.connected -> {
                    Log.i("ptd", it.toString()); complete()
                }
                else -> {}
            }
        }
        ably.connection.connect()
    }

    /**
     * Channels that were never joined are still null and are skipped. The references are kept
     * after detaching.
     */
    fun disconnect() {
        p2pSenderChannel?.detach()
        p2pReceiverChannel?.detach()
        groupChannel?.detach()

        ably.connection.close()
    }

    /**
     * Both channels are published to, but only the one named after sender is subscribed.
     */
    fun joinP2PChannel(sender: String, receiver: String) {
        p2pReceiverChannel =
            ably.channels.get("ptd:users:${receiver}")
        p2pSenderChannel =
            ably.channels.get("ptd:users:${sender}")
        p2pSenderChannel?.subscribe {
            val data = it.data
            val json = JSONObject(it.data.toString())

            if (data != null) {
                // Payloads are dispatched on their action field, and any other value is ignored.
                when (json.get("action")) {
                    "insert" -> {
                        // Inserts are decoded whole by Gson. Updates and seen marks are built by
                        // their own factories from the parsed JSON.
                        val newMessage = Gson().fromJson(it.data.toString(), Message::class.java)
                        didReceiveNew(newMessage)
                    }
                    "update" -> {
                        val messageUpdate = MessageUpdate.create(json)
                        didReceiveUpdate(messageUpdate)
                    }
                    "add_seen" -> {
                        val messageAddSeen = MessageAddSeen.create(json)
                        didReceiveSeenByUpdate(messageAddSeen)
                    }
                }
            }
        }
    }

    fun joinGroupChannel(group: String) {
        groupChannel =
            ably.channels.get("ptd:groups:${group.drop(1)}")
        groupChannel?.subscribe {
            val data = it.data
            // Payloads arrive as JSON text, read as on the p2p channel.
            val json = data?.let { JSONObject(data.toString()) }

            // A message with no data gives a null json and is skipped.
            if (json != null) {
                when (json.get("action")) {
                    "insert" -> {
                        val newMessage = Gson().fromJson(json.toString(), Message::class.java)
                        didReceiveNew(newMessage)
                    }
                    "update" -> {
                        val messageUpdate = MessageUpdate.create(json)
                        didReceiveUpdate(messageUpdate)
                    }
                    "add_seen" -> {
                        val messageAddSeen = MessageAddSeen.create(json)
                        didReceiveSeenByUpdate(messageAddSeen)
                    }
                }
            }
        }
    }

    /**
     * The same JSON goes to both user channels so that it reaches the channel each side subscribes
     * to. Receivers only act on it if its action is insert, update or add_seen.
     */
    fun p2pPublish(message: Message) {
        p2pSenderChannel?.publish(
            io.ably.lib.types.Message(
                "chat",
                Gson().toJson(message),
                message.senderId.toString()
            )
        )
        p2pReceiverChannel?.publish(
            io.ably.lib.types.Message(
                "chat",
                Gson().toJson(message),
                message.senderId.toString()
            )
        )
    }

    fun groupPublish(message: Message) {
        groupChannel?.publish(
            io.ably.lib.types.Message(
                "chat",
                Gson().toJson(message),
                message.senderId.toString()
            )
        )
    }

    /**
     * seenBy is the local sender. The same add_seen payload for key goes to both channels, so both
     * parties record the read.
     */
    fun p2pMarkAsRead(channel: MessengerChannel, key: String, sender: String, receiver: String) {
        val json =
            mapOf("action" to "add_seen", "key" to key, "seenBy" to sender, "channel" to channel.channel_id)
        val message =
            io.ably.lib.types.Message("chat", Gson().toJson(json), sender)
        p2pSenderChannel?.publish(
            message
        )

        val receiverJson =
            mapOf("action" to "add_seen", "key" to key, "seenBy" to sender, "channel" to channel.channel_id)
        val receiverMessage =
            io.ably.lib.types.Message("chat", Gson().toJson(receiverJson), sender)
        p2pReceiverChannel?.publish(
            receiverMessage
        )
    }

    fun groupMarkAsRead(channel: MessengerChannel, key: String, sender: String) {
        val json =
            mapOf("action" to "add_seen", "key" to key, "seenBy" to sender, "channel" to channel.channel_id)
        val message =
            io.ably.lib.types.Message("chat", Gson().toJson(json), sender)
        groupChannel?.publish(
            message
        )
    }
}
