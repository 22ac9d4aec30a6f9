/*
 * Shows one video full screen in a dialog. The URI string travels in the fragment arguments. The
 * player is built once the view exists and released when the view is destroyed, and the toolbar's
 * navigation button dismisses the dialog.
 */
package taldarel.application.messages.chat

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment

import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.taldarel.ptd.R

/**
 * Full-screen dialog that plays the video at the given URI string, kept in its arguments so that
 * the fragment can be recreated.
 */
class MessengerChatVideoViewerFragment() : DialogFragment() {
    /**
     * This is a convenience constructor. The framework recreates the fragment through the
     * no-argument one and restores the URI from the arguments.
     */
    constructor(video: String) : this() {
        arguments = Bundle().apply { putString("video", video) }
    }

    /**
     * Throws if the arguments were never set or hold no video entry.
     */
    val video: String get() = requireArguments().getString("video")!!

    private lateinit var player: SimpleExoPlayer
    private lateinit var playerView: PlayerView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_chat_video_viewer, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is set in onCreate, before the dialog is built, so the full-screen theme applies to
        // it.
        setStyle(STYLE_NORMAL, R.style.AppTheme_FullScreenDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A new player is created each time the view is created, matched by the release in
        // onDestroyView, so each view has its own player.
        player = SimpleExoPlayer.Builder(requireContext()).build()
        playerView = view!!.findViewById(R.id.chatVideoView)
        playerView.player = player
        val agent = Util.getUserAgent(context, "PTD")
        val factory = DefaultDataSourceFactory(context, agent)
        // The URI is loaded as progressive media through the default data source, using the PTD
        // user agent.
        val source = ProgressiveMediaSource.Factory(factory).createMediaSource(Uri.parse(video))
        player.prepare(source)
        player.playWhenReady = true

        val toolbar = view!!.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { dismiss() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        player.release()
    }

    override fun onStart() {
        super.onStart()
        // The dialog window is available by onStart, so here it is stretched to fill the whole
        // screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.setWindowAnimations(R.style.AppTheme_Slide)
    }
}
