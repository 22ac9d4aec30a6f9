package taldarel.model

/**
 * A chat channel; a group's id reads "g" and its number, such as "g42".
 */
data class MessengerChannel(
        var channel_id: String
)
