package taldarel.model

/**
 * A chat message as published on a channel, written and read with Gson. action is "insert" for a
 * new message.
 */
data class Message(
        var action: String,
        var key: String,
        var channel: String,
        var senderId: Int,
        var text: String
)
