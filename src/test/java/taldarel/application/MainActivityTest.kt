/*
 * Drives MainActivity under Robolectric with no chat extras, so the tests cover only the timers,
 * the video viewer and the error dialogs. Typing into fields fires the activity's number watchers.
 * Clicks and timed waits run the main looper, and the timers advance only as far as idleFor moves
 * its clock. Speech is checked through the shadow of the last TextToSpeech created.
 */
package taldarel.application

import android.app.AlertDialog
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.exoplayer2.ui.PlayerView
import com.taldarel.ptd.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowTextToSpeech
import taldarel.application.messages.chat.MessengerChatVideoViewerFragment
import taldarel.shared.ui.ErrorDialog
import taldarel.shared.ui.ErrorType

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() creates, starts and resumes the activity. It has no extras, so no chat is started.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    private fun type(vararg fields: Pair<Int, String>) =
        fields.forEach { (id, text) -> activity.findViewById<EditText>(id).setText(text) }

    private fun click(id: Int) {
        activity.findViewById<Button>(id).performClick()
        // Idling runs whatever the click posted to the main looper before the test reads the
        // views.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Moves the main looper's clock ahead by count seconds and runs each task that falls due on
     * the way.
     */
    private fun seconds(count: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(count))

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    @Test
    fun countdownTicksPausesAndFinishes() {
        // With every field at zero the countdown is not ready, so clicking Start leaves the label
        // at Start.
        type(R.id.countdownHrs to "0", R.id.countdownMins to "0", R.id.countdownSecs to "0")
        click(R.id.countdownStart)
        assertEquals("Start", text(R.id.countdownStart))

        // 1 min and 5 s make 65 seconds, which shows as 0:01:05 before the timer starts.
        type(R.id.countdownMins to "1", R.id.countdownSecs to "5")
        assertEquals("0:01:05", text(R.id.countdownTime))
        click(R.id.countdownStart)
        seconds(2)
        assertEquals("0:01:02", text(R.id.countdownTime))
        // Pausing freezes the display, so 5 more seconds leave it at 0:01:02.
        click(R.id.countdownStart)
        seconds(5)
        assertEquals("0:01:02", text(R.id.countdownTime))
        click(R.id.countdownStart)
        assertEquals("Pause", text(R.id.countdownStart))
        // By now the countdown has finished. The display shows the set 0:01:05 again, Finish is
        // the only thing spoken, and the label is back to Start.
        seconds(61)
        assertEquals("0:01:05", text(R.id.countdownTime))
        assertEquals(listOf("Finish"), spoken())
        assertEquals("Start", text(R.id.countdownStart))
    }

    @Test
    fun intervalsAlternateWorkAndRestToFinish() {
        // Zero reps means the timer is not ready, so nothing starts.
        type(R.id.workSecs to "3", R.id.restSecs to "2", R.id.intervalsReps to "0")
        click(R.id.intervalsStart)
        assertEquals("Start", text(R.id.intervalsStart))

        type(R.id.intervalsReps to "2")
        click(R.id.intervalsStart)
        assertEquals("Work 1/2 0:03", text(R.id.intervalsTime))
        seconds(4)
        assertEquals("Rest 1/2 0:01", text(R.id.intervalsTime))
        // Resetting during the rest phase and then starting again begins once more at the first
        // work phase.
        click(R.id.intervalsReset)
        click(R.id.intervalsStart)
        assertEquals("Work 1/2 0:03", text(R.id.intervalsTime))
        seconds(5)
        assertEquals("Work 2/2 0:03", text(R.id.intervalsTime))
        seconds(5)
        // Speech covers both runs on one engine: Work and Rest from the first run, then Work,
        // Rest, Work, Rest and Finish from the second.
        assertEquals(listOf("Work", "Rest", "Work", "Rest", "Work", "Rest", "Finish"), spoken())
        assertEquals("Start", text(R.id.intervalsStart))
    }

    @Test
    fun videoViewerPlaysTheUriUntilBack() {
        MessengerChatVideoViewerFragment("file:///sdcard/workout.mp4").show(activity.supportFragmentManager, "video")
        shadowOf(Looper.getMainLooper()).idle()
        // Recreating the activity checks that the fragment, found again by its tag, still plays
        // the same uri.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = controller.get().supportFragmentManager.findFragmentByTag("video")!!
        val player = fragment.requireView().findViewById<PlayerView>(R.id.chatVideoView).player!!
        assertEquals(Uri.parse("file:///sdcard/workout.mp4"), player.currentMediaItem!!.playbackProperties!!.uri)
        assertTrue(player.playWhenReady)

        // The toolbar's single ImageButton is clicked as back, which must remove the viewer.
        val toolbar = fragment.requireView().findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map(toolbar::getChildAt).filterIsInstance<ImageButton>().single().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(fragment.isAdded)
        // After waiting up to 5 s for each of them, no thread named ExoPlayer:Playback may still
        // be alive.
        val players = Thread.getAllStackTraces().keys.filter { it.name == "ExoPlayer:Playback" }
        players.forEach { it.join(5000) }
        assertFalse(players.any(Thread::isAlive))
    }

    @Test
    fun errorDialogsRunTheirActions() {
        val actions = mutableListOf<String>()
        ErrorDialog.displayError(activity, ErrorType.Video) { actions.add("retry") }
        val error = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(ErrorType.Video.getLabel(), shadowOf(error).message)
        // The positive button runs the retry action. The logout dialog's neutral button then runs
        // its own action, and the order of the two is checked.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        ErrorDialog.displayLogout(activity) { actions.add("logout") }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("retry", "logout"), actions)
    }
}
