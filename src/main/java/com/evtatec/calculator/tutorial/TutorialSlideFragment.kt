/*
 * Shows one tutorial step: a title, a body text and a looping video drawn into a TextureView, with
 * a progress bar that follows playback. onCreateView picks the step's data from the index stored
 * by newInstance and binds the views. onStart makes the fragment the surface listener; once the
 * texture is available a MediaPlayer is built from a raw resource and prepared asynchronously.
 * startVideo then waits 500 ms, hides the mask, starts playback and a Timer whose ticks post
 * updateProgress to the UI thread. Destroying the surface cancels the timer and stops and releases
 * the player, and the safe* helpers swallow IllegalStateException from players in the wrong state.
 */
package com.evtatec.calculator.tutorial

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.UiThread
import androidx.annotation.VisibleForTesting
import androidx.fragment.app.Fragment
import com.evtatec.calculator.IMediaPlayerConfigurer
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import kotlin.io.use
import kotlin.jvm.JvmStatic

class TutorialSlideFragment : Fragment(), TextureView.SurfaceTextureListener {
    /**
     * The setter locks the fragment instance, the same lock startProgressTask holds while reading
     * this field.
     */
    @set:Synchronized
    var mediaPlayerConfigurer: IMediaPlayerConfigurer? = null
    private lateinit var data: TutorialData
    private var timer: Timer? = null
    private var progressBar: ProgressBar? = null
    private var videoView: TextureView? = null
    private var videoViewMask: View? = null
    private var surface: Surface? = null
    private var videoErrorMessage: View? = null
    private var mediaPlayer: MediaPlayer? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Arguments must come from newInstance; without them this throws, and an index outside
        // PAGES_DATA throws too.
        val stepIndex = arguments!!.getInt(STEP_INDEX_KEY)
        data = PAGES_DATA[stepIndex]
        return inflater.inflate(R.layout.tutorial_slide_fragment, container, false)?.apply {
            progressBar = findViewById(R.id.tutorial_video_progress)
            videoView = findViewById(R.id.tutorial_video)
            videoViewMask = findViewById(R.id.tutorial_video_mask)
            videoErrorMessage = findViewById(R.id.tutorial_video_error_message)

            findViewById<TextView>(R.id.tutorial_title).setText(data.titleStringRes)
            findViewById<TextView>(R.id.tutorial_body).setText(data.bodyStringRes)
        }
    }

    override fun onStart() {
        super.onStart()
        videoView?.surfaceTextureListener = this
        // Resumes a player paused in onStop; safeStart skips a player already playing and ignores
        // one not yet prepared.
        mediaPlayer?.safeStart()
    }

    override fun onStop() {
        mediaPlayer?.safePause()
        super.onStop()
    }

    private fun releaseMediaPlayer() {
        mediaPlayer?.let {
            // Clearing the listener keeps a player released mid-preparation from ever calling
            // startVideo.
            it.setOnPreparedListener(null)
            it.release()
        }
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        // Any earlier player and surface are released first, so a second availability callback
        // does not leave the old ones open.
        releaseMediaPlayer()
        surface?.release()
        videoErrorMessage?.visibility = View.GONE

        // Failing to open the resource shows the error view and abandons setup.
        val descriptor = try {
            resources.openRawResourceFd(data.video)
        } catch (e: Exception) {
            handleVideoLoadingError(e)
            return
        }
        // use closes the AssetFileDescriptor when the block ends; the descriptor is only needed
        // until setDataSource returns.
        descriptor.use { afd ->
            surface = Surface(surfaceTexture)
            try {
                mediaPlayer = MediaPlayer().apply {
                    setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    setSurface(surface)
                    isLooping = true
                    prepareAsync()
                    // Prepared events are handled through the creating thread's Looper, so setting
                    // the listener after prepareAsync still catches them.
                    setOnPreparedListener { startVideo(this) }
                }
            } catch (e: Exception) {
                handleVideoLoadingError(e)
            }
        }
    }

    private fun handleVideoLoadingError(e: Exception) {
        Log.e(TAG, "Error during initialization of MediaPlayer for tutorial step '${getString(data.titleStringRes)}'", e)
        mediaPlayer = null
        videoErrorMessage?.visibility = View.VISIBLE
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        // ignore
    }

    /**
     * The timer is cancelled before the player is stopped so no tick reads a released player;
     * returning true lets the TextureView release its SurfaceTexture.
     */
    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        stopProgressTask()
        progressBar?.progress = 0
        mediaPlayer?.safeStop()
        releaseMediaPlayer()
        videoView?.surfaceTextureListener = null
        surface?.release()
        return true
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
        // ignore
    }

    internal fun startVideo(player: MediaPlayer) {
        // Progress is counted in milliseconds: for a 12000 ms video at position 3000 the bar shows
        // a quarter.
        progressBar?.max = player.duration

        // After a short delay, hide the mask, start the video and the progress task
        view?.postDelayed({
            try {
                videoViewMask?.visibility = View.GONE
                // The surface may have been recreated during the 500 ms delay, leaving a newer
                // player in the field; only the player that is still current is started, with its
                // progress task.
                if (mediaPlayer === player) {
                    player.start()
                    // Without a configurer this throws IllegalStateException, which the catch
                    // below absorbs, so the video plays with no progress updates.
                    startProgressTask()
                }
            } catch (ignored: IllegalStateException) {}
        }, 500L)
    }

    /**
     * Goes back to the beginning of the video
     */
    fun restartVideo() {
        // Seeking a player that is not prepared or already released is ignored.
        mediaPlayer?.safeSeekTo(0)
    }

    @UiThread
    internal fun updateProgress() {
        // Ticks are posted from the timer thread and may land after the fragment is detached.
        if (isAdded) {
            mediaPlayer?.safeRunPlayingMediaPlayer { progressBar?.progress = currentPosition }
        }
    }

    private fun MediaPlayer.safePause() = safeRunPlayingMediaPlayer { pause() }

    private fun MediaPlayer.safeStart() = safeRun {
        if (!it.isPlaying) {
            it.start()
        }
    }

    private fun MediaPlayer.safeStop() = safeRun { stop() }

    private fun MediaPlayer.safeSeekTo(msec: Int) = safeRun { seekTo(msec) }

    /**
     * The block runs only while the player is playing, so a paused or stopped player is left
     * untouched.
     */
    private fun MediaPlayer.safeRunPlayingMediaPlayer(block: MediaPlayer.() -> Unit) =
        safeRun {
            if (it.isPlaying) {
                it.block()
            }
        }

    /**
     * The player is passed both as receiver and as argument, which lets callers use either this or
     * it.
     */
    private fun MediaPlayer.safeRun(block: MediaPlayer.(MediaPlayer) -> Unit) =
        try {
            block(this)
        } catch (ignored: IllegalStateException) {}

    private fun startProgressTask() {
        val tick = synchronized(this) {
            val configurer = mediaPlayerConfigurer
                ?: throw IllegalStateException("MediaPlayerConfigurer required")
            configurer.getProgressAnimationTick()
        }

        // The weak reference keeps the timer thread from holding a removed fragment; the daemon
        // Timer fires at once and then every tick milliseconds.
        val weakSelf = WeakReference(this)
        val timer = Timer("TutorialProgress", true)
        timer.schedule(object : TimerTask() {
            override fun run() {
                weakSelf.get()?.run {
                    if (isAdded) {
                        activity?.runOnUiThread { updateProgress() }
                    }
                }
            }
        }, 0, tick)
        this.timer = timer
    }

    private fun stopProgressTask() {
        // Cancelling stops future ticks; a tick already posted to the UI thread still runs and is
        // gated by isAdded.
        timer?.cancel()
    }

    companion object {

        private const val TAG = "TutorialFragmentTag"
        private const val STEP_INDEX_KEY = "STEP_INDEX_KEY"
        @JvmStatic
        fun newInstance(stepIndex: Int) = TutorialSlideFragment().apply {
            arguments = Bundle().apply { putInt(STEP_INDEX_KEY, stepIndex) }
        }

        /**
         * The array order defines the step index each slide is created with.
         */
        @VisibleForTesting
        val PAGES_DATA = arrayOf(
            TutorialData(R.raw.tutorial_calculate_video, R.string.tutorial_calculate_title, R.string.tutorial_calculate_body),
            TutorialData(R.raw.tutorial_edit_video, R.string.tutorial_edit_title, R.string.tutorial_edit_body),
            TutorialData(R.raw.tutorial_solve_video, R.string.tutorial_solve_title, R.string.tutorial_solve_body),
            TutorialData(R.raw.tutorial_extend_video, R.string.tutorial_extend_title, R.string.tutorial_extend_body),
            TutorialData(R.raw.tutorial_mix_video, R.string.tutorial_mix_title, R.string.tutorial_mix_body)
        )
    }
}
