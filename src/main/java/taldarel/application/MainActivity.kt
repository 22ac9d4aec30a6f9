/*
 * Wires the screen's two workout timers, and a chat when one is asked for, to their views. Number
 * fields feed the timer view models through onNumber, which turns each edit into an Int. The view
 * models call back with new times, a finish and text to speak; this class formats those into its
 * TextViews and queues the text on one TextToSpeech. The chat starts only when the launching
 * intent carries "user". AblyManager callbacks post their changes to messages and seenBy on the
 * main thread, and showChat redraws the whole log from those two maps.
 */
package taldarel.application

import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData

import com.taldarel.ptd.R

import io.ably.lib.types.ClientOptions

import java.util.UUID

import taldarel.application.messages.chat.AblyManager
import taldarel.application.workout.timer.WorkoutTimerCountdownViewModel
import taldarel.application.workout.timer.WorkoutTimerIntervalsViewModel
import taldarel.model.Message
import taldarel.model.MessengerChannel

/**
 * The app's start: the countdown and intervals timers, and the chat of the signed-in user (extra
 * "user") with another user (extra "receiver") or a group (extra "group", such as "g42").
 */
class MainActivity : AppCompatActivity() {
    private lateinit var tts: TextToSpeech
    private lateinit var countdown: WorkoutTimerCountdownViewModel
    private lateinit var intervals: WorkoutTimerIntervalsViewModel
    private var ably: AblyManager? = null
    /**
     * Messages by key, in the order first received. A message arriving again under the same key
     * replaces its content but keeps its place, because LinkedHashMap keeps insertion order when a
     * key is put again.
     */
    private val messages = LinkedHashMap<String, Message>()
    /**
     * Readers of each message key, kept as sorted sets of strings, so the log lists them in string
     * order: "10" comes before "2".
     */
    private val seenBy = HashMap<String, MutableSet<String>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        tts = TextToSpeech(this) {}

        val countdownTime = findViewById<TextView>(R.id.countdownTime)
        val countdownStart = findViewById<Button>(R.id.countdownStart)
        // Formats a count of seconds as h:mm:ss. For 3725: 3725/3600 = 1, 3725/60 % 60 = 2 and
        // 3725 % 60 = 5, which gives 1:02:05.
        countdown = WorkoutTimerCountdownViewModel(
            this,
            { countdownTime.text = String.format("%d:%02d:%02d", it / 3600, it / 60 % 60, it % 60) },
            { countdownStart.text = "Start" },
            ::speak
        )
        // Each of the three fields stores its own part, and then the total is computed again from
        // all three, so the last values of the other two fields are kept.
        onNumber(R.id.countdownHrs) { countdown.setHrs(it); setCountdownTime() }
        onNumber(R.id.countdownMins) { countdown.setMins(it); setCountdownTime() }
        onNumber(R.id.countdownSecs) { countdown.setSecs(it); setCountdownTime() }
        countdownStart.setOnClickListener {
            toggle(countdownStart, countdown.isRunning(), countdown.isReady, countdown::setIsRunning)
        }
        // Reset also stops the countdown and puts the label back to Start, so the next click
        // starts the timer rather than pausing it.
        findViewById<Button>(R.id.countdownReset).setOnClickListener {
            countdown.reset()
            countdown.setIsRunning(false)
            countdownStart.text = "Start"
        }

        val intervalsTime = findViewById<TextView>(R.id.intervalsTime)
        val intervalsStart = findViewById<Button>(R.id.intervalsStart)
        intervals = WorkoutTimerIntervalsViewModel(
            this,
            { isResting, rep, time, reps ->
                intervalsTime.text = String.format(
                    "%s %d/%d %d:%02d", if (isResting) "Rest" else "Work", rep, reps, time / 60, time % 60
                )
            },
            { intervalsStart.text = "Start" },
            ::speak
        )
        onNumber(R.id.workMins, intervals::setWorkMins)
        onNumber(R.id.workSecs, intervals::setWorkSecs)
        onNumber(R.id.restMins, intervals::setRestMins)
        onNumber(R.id.restSecs, intervals::setRestSecs)
        onNumber(R.id.intervalsReps, intervals::setReps)
        intervalsStart.setOnClickListener {
            toggle(intervalsStart, intervals.isRunning(), intervals.isReady, intervals::setIsRunning)
        }
        findViewById<Button>(R.id.intervalsReset).setOnClickListener {
            intervals.reset()
            intervalsStart.text = "Start"
        }

        // Without a "user" extra no chat is started and ably stays null. A missing receiver
        // becomes "0".
        if (intent.hasExtra("user")) {
            startChat(intent.getIntExtra("user", 0), intent.getIntExtra("receiver", 0).toString(), intent.getStringExtra("group"))
        }
    }

    /**
     * AblyManager calls back on its own threads; the chat is changed on the main thread only.
     */
    private fun startChat(user: Int, receiver: String, group: String?) {
        val options = ClientOptions(getString(R.string.ably_key))
        options.realtimeHost = getString(R.string.ably_host)
        options.port = resources.getInteger(R.integer.ably_port)
        // The connection is unencrypted and does not open by itself; it opens only through
        // ably.connect below, after all three callbacks have been set.
        options.tls = false
        options.autoConnect = false
        val ably = AblyManager(options)
        this.ably = ably
        // A group's id takes the place of the receiver's, and each sent message carries this id as
        // its channel.
        val channel = MessengerChannel(group ?: receiver)
        // This runs on AblyManager's thread. The map is changed only inside the posted block. The
        // read mark is sent straight from this thread, and only for messages from others, so users
        // never mark their own messages.
        ably.didReceiveNew = { message ->
            runOnUiThread {
                messages[message.key] = message
                showChat()
            }
            if (message.senderId != user) {
                if (group != null) ably.groupMarkAsRead(channel, message.key, user.toString())
                else ably.p2pMarkAsRead(channel, message.key, user.toString(), receiver)
            }
        }
        ably.didReceiveUpdate = { update ->
            runOnUiThread {
                // An update for a key that has not been received yet is dropped, but the log is
                // still redrawn.
                messages[update.key]?.text = update.text
                showChat()
            }
        }
        ably.didReceiveSeenByUpdate = { seen ->
            runOnUiThread {
                // Adding the same reader a second time leaves the set as it was.
                seenBy.getOrPut(seen.key) { sortedSetOf() }.add(seen.seenBy)
                showChat()
            }
        }
        // Once connected, joins either the group's channel or the channel for this pair of users.
        ably.connect {
            if (group != null) ably.joinGroupChannel(group) else ably.joinP2PChannel(user.toString(), receiver)
        }

        val chatText = findViewById<EditText>(R.id.chatText)
        findViewById<Button>(R.id.chatSend).setOnClickListener {
            // Each message gets a new random key. It is not put into messages here, so it shows in
            // the log only when didReceiveNew delivers it back.
            val message = Message("insert", UUID.randomUUID().toString(), channel.channel_id, user, chatText.text.toString())
            if (group != null) ably.groupPublish(message) else ably.p2pPublish(message)
            chatText.text.clear()
        }
    }

    private fun showChat() {
        // Rebuilds the whole log on every change, one line per message, for example "1: Hello
        // again (seen by 2, 3)". A message with no readers gets no suffix.
        findViewById<TextView>(R.id.chatLog).text = messages.values.joinToString("\n") { message ->
            val seen = seenBy[message.key]?.let { " (seen by ${it.joinToString()})" } ?: ""
            "${message.senderId}: ${message.text}$seen"
        }
    }

    override fun onDestroy() {
        countdown.setIsRunning(false)
        intervals.invalidateCurrent()
        tts.shutdown()
        // ably is null when no chat was started, and then nothing is disconnected.
        ably?.disconnect()
        super.onDestroy()
    }

    private fun speak(text: String) {
        // QUEUE_ADD plays each cue after any cue still being spoken instead of cutting it off. The
        // text also serves as the utterance id.
        tts.speak(text, TextToSpeech.QUEUE_ADD, null, text)
    }

    private fun setCountdownTime() {
        val hrs = countdown.getHrs().value ?: 0
        val mins = countdown.getMins().value ?: 0
        // A field that was never set reads as null and counts as 0. For 0 h, 1 min and 5 s the
        // total is 0 + 60 + 5 = 65 seconds.
        countdown.setCountdownTime(hrs * 3600 + mins * 60 + (countdown.getSecs().value ?: 0))
    }

    /**
     * Start runs only when the timer is ready; a running timer pauses.
     */
    private fun toggle(button: Button, isRunning: LiveData<Boolean>, isReady: Boolean, setIsRunning: (Boolean) -> Unit) {
        // A paused timer that is ready gets run = true and the label Pause. A running timer gets
        // false and Start. A timer that is not ready stays stopped, and its label stays Start.
        val run = isRunning.value != true && isReady
        setIsRunning(run)
        button.text = if (run) "Pause" else "Start"
    }

    private fun onNumber(id: Int, changed: (Int) -> Unit) {
        findViewById<EditText>(id).addTextChangedListener(object : TextWatcher {
            // Empty or non-numeric text, such as "" or "1a", is passed on as 0, and so is a number
            // too large for an Int.
            override fun afterTextChanged(s: Editable) = changed(s.toString().toIntOrNull() ?: 0)
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }
}
