package taldarel.model

import org.json.JSONObject

/**
 * A read receipt, from an "add_seen" payload: seenBy has read the message key.
 */
data class MessageAddSeen(
        var key: String,
        var seenBy: String,
        var channel: String
) {
    companion object {
        fun create(json: JSONObject) =
                MessageAddSeen(json.getString("key"), json.getString("seenBy"), json.getString("channel"))
    }
}
