/*
 * Runs two MainActivity chats against the local AblyStandIn: one between users 1 and 2, and one in
 * group g42. A plain AblyRealtime client also listens on the second user's channel. The server
 * starts before each test; after it, every launched activity is destroyed and then the server
 * stops. chat sends one message, injects an update, an unknown action and a receipt, and waits for
 * the logs to show the results.
 */
package taldarel.application.messages.chat

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.taldarel.ptd.R
import io.ably.lib.realtime.AblyRealtime
import io.ably.lib.types.ClientOptions
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.AblyStandIn
import taldarel.application.MainActivity

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = AblyStandIn(app.resources.getInteger(R.integer.ably_port))
    private val activities = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun startServer() {
        server.start()
        server.started.await()
    }

    @After
    fun stop() {
        activities.forEach { it.pause().stop().destroy() }
        server.stop()
    }

    /**
     * The other client listens on ptd:users:2, the name the second user's one-to-one channel is
     * expected to have.
     */
    @Test
    fun oneToOne() = chat(user(1).putExtra("receiver", 2), user(2).putExtra("receiver", 1), "ptd:users:2")

    @Test
    fun group() = chat(user(1).putExtra("group", "g42"), user(2).putExtra("group", "g42"), "ptd:groups:42")

    private fun user(id: Int) = Intent(app, MainActivity::class.java).putExtra("user", id)

    /**
     * The first user writes; the second reads it and marks it read; another client then publishes
     * an update, a payload of an unknown action and a receipt on the second user's channel.
     */
    private fun chat(first: Intent, second: Intent, secondChannel: String) {
        val one = launch(first)
        val two = launch(second)
        val options = ClientOptions(app.getString(R.string.ably_key))
        options.realtimeHost = app.getString(R.string.ably_host)
        options.port = app.resources.getInteger(R.integer.ably_port)
        options.tls = false
        val other = AblyRealtime(options)
        try {
            val channel = other.channels.get(secondChannel)
            val keys = LinkedBlockingQueue<String>()
            channel.subscribe { keys.add(JSONObject(it.data.toString()).getString("key")) }
            // Waits for three channel attachments in all, the other client's among them, so
            // nothing is published before its subscribers are in place.
            waitFor { server.attached.values.sumOf { it.size } == 3 }

            one.findViewById<EditText>(R.id.chatText).setText("Hello")
            one.findViewById<Button>(R.id.chatSend).performClick()
            // The second user's read receipt must reach both logs, so on each side the message
            // shows as seen by 2.
            waitFor { log(two) == "1: Hello (seen by 2)" && log(one) == "1: Hello (seen by 2)" }

            // The insert and the receipt both carry the message's key, so whichever one is polled
            // first is enough.
            val key = keys.poll(5, TimeUnit.SECONDS)
            channel.publish("chat", """{"action":"update","key":"$key","channel":"c","text":"Hello again"}""")
            // An action the app does not handle must leave the log as it is; the final check fails
            // if "Gone" replaces the text.
            channel.publish("chat", """{"action":"delete","key":"$key","channel":"c","text":"Gone"}""")
            channel.publish("chat", """{"action":"add_seen","key":"$key","channel":"c","seenBy":"3"}""")
            // The update has changed the text, and the readers are listed in sorted order: 2, then
            // 3.
            waitFor { log(two) == "1: Hello again (seen by 2, 3)" }
        } finally {
            // Closing in finally ends the extra connection even when a wait times out.
            other.close()
        }
    }

    private fun launch(intent: Intent) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { activities.add(it) }.get()

    private fun log(activity: MainActivity) = activity.findViewById<TextView>(R.id.chatLog).text.toString()

    /**
     * Polls for up to 10 s, every 20 ms. Each round idles the main looper so the callbacks'
     * runOnUiThread blocks run and the log is updated.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
