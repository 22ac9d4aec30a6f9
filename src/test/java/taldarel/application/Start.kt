package taldarel.application

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.taldarel.ptd.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AblyStandIn

/**
 * The app's start in its host here, Robolectric, not a test: runs the Ably stand-in, launches
 * MainActivity for user -Duser (1) chatting with -Dreceiver (2) or in -Dgroup (such as g42),
 * prints what the screen shows and the chat channels it joined, and closes.
 * Run it with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val server = AblyStandIn(app.resources.getInteger(R.integer.ably_port))
        server.start()
        server.started.await()
        val intent = Intent(app, MainActivity::class.java).putExtra("user", Integer.getInteger("user", 1))
        val group = System.getProperty("group")
        if (group != null) intent.putExtra("group", group) else intent.putExtra("receiver", Integer.getInteger("receiver", 2))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        try {
            show(activity.get().window.decorView)
            while (server.attached.isEmpty()) Thread.sleep(20)
            println("Chat channels joined: ${server.attached.keys}")
        } finally {
            activity.pause().stop().destroy()
            server.stop()
        }
    }

    private fun show(view: View) {
        if (view is TextView) println("${view.javaClass.simpleName}: ${view.text.ifEmpty { view.hint ?: "" }}")
        if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it)) }
    }
}
