package taldarel.model

import org.json.JSONObject

/**
 * The new text of a message, from an "update" payload.
 */
data class MessageUpdate(
        var key: String,
        var channel: String,
        var text: String
) {
    companion object {
        fun create(json: JSONObject) =
                MessageUpdate(json.getString("key"), json.getString("channel"), json.getString("text"))
    }
}
