/*
 * Runs the player screen. It takes the generator left by newInstance, builds a media3 view with
 * custom controls on top, asks the generator for links and subtitles off the main thread, and
 * plays the first link that is not marked locked. The controls show on a tap and hide after four
 * seconds of playback, unless a scrub or the skin holds them. A one-second loop updates the time
 * bar and reports progress while playing. Episode changes and the sources dialog go through load
 * and play, and onDestroyView releases the player and clears the shared hooks it set.
 */
package com.jalroza.stream.ui.player

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.ui.PlayerView
import androidx.media3.ui.TimeBar
import androidx.navigation.fragment.findNavController
import com.jalroza.stream.SubtitleFile
import com.jalroza.stream.databinding.PlayerCustomLayoutBinding
import com.jalroza.stream.jalroza.JalrozaDownloadGate
import com.jalroza.stream.jalroza.JalrozaHdAllowance
import com.jalroza.stream.jalroza.JalrozaPlayerSkin
import com.jalroza.stream.jalroza.JalrozaRadar
import com.jalroza.stream.jalroza.JalrozaRemoteHost
import com.jalroza.stream.jalroza.JalrozaSourceAdapter
import com.jalroza.stream.jalroza.JalrozaSponsor
import com.jalroza.stream.jalroza.JalrozaSubtitleAdapter
import com.jalroza.stream.jalroza.JalrozaTelemetry
import com.jalroza.stream.jalroza.JalrozaTvSignIn
import com.jalroza.stream.jalroza.JalrozaWatching
import com.jalroza.stream.mvvm.logError
import com.jalroza.stream.utils.ExtractorLink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The player screen (destination `navigation_player`): loads the links of what [IGenerator] names,
 * plays one over media3 under the custom controls, and offers the others in the sources list.
 */
class GeneratorPlayer : Fragment() {
    companion object {
        /**
         * A link whose url starts with this is locked: load never plays it first, and picking it
         * in the sources list opens the download gate instead.
         */
        private const val LOCKED = "jalroza-locked://"
        /**
         * The controls hide this long after they are shown or after playback changes.
         */
        private const val HIDE_MS = 4000L

        // A generator holds links and episodes that a Bundle can't carry; the next player takes it.
        private var nextGenerator: IGenerator? = null

        /**
         * The generator goes into a static field that the next player's onCreate reads, so a
         * second call before that navigation replaces it. The start position and title travel in
         * the Bundle.
         */
        fun newInstance(generator: IGenerator, startPosition: Long = 0, title: String? = null): Bundle {
            nextGenerator = generator
            return Bundle().apply {
                putLong("start", startPosition)
                putString("title", title)
            }
        }
    }

    private var generator: IGenerator? = null
    private var binding: PlayerCustomLayoutBinding? = null
    private var playerView: PlayerView? = null
    private var media: Media3Player? = null
    val player: IPlayer? get() = media

    private val links = ArrayList<ExtractorLink>()
    private val subtitles = ArrayList<SubtitleFile>()
    /**
     * The link now playing; the sources dialog compares against it to skip replaying the same
     * link.
     */
    var currentLink: ExtractorLink? = null
        private set

    private var loadJob: Job? = null
    /**
     * Whether the controls are visible; scheduleHide only arms the timer while this is true.
     */
    private var shown = true
    /**
     * Set during a scrub or by the skin through hold; the hide timer leaves the controls up while
     * it is set.
     */
    private var holding = false
    private val main = Handler(Looper.getMainLooper())
    /**
     * Hides only while playing, so a paused video keeps its controls on screen.
     */
    private val hide = Runnable { if (!holding && media?.getIsPlaying() == true) setShown(false) }
    /**
     * Releasing a hold restarts the hide countdown.
     */
    private val hold: (Boolean) -> Unit = { h -> holding = h; if (!h) scheduleHide() }
    private val reload: () -> Unit = { load() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once at creation; without a generator, load does nothing.
        generator = nextGenerator
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = FrameLayout(inflater.context).apply { setBackgroundColor(Color.BLACK) }
        // The built-in controller is off; the custom layout inflated over the view supplies the
        // controls.
        playerView = PlayerView(inflater.context).apply { useController = false }
        root.addView(playerView, FrameLayout.LayoutParams(-1, -1))
        binding = PlayerCustomLayoutBinding.inflate(inflater, root, true)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val b = binding ?: return
        val m = Media3Player(view.context)
        media = m
        playerView?.player = m.exo
        // The title falls back from the argument to the current episode's header name, then to the
        // live context's title, then to empty.
        b.playerVideoTitle.text = arguments?.getString("title") ?: generator?.current?.headerName
            ?: JalrozaWatching.liveCtx?.title ?: ""
        b.playerSubtitleOffsetBtt.visibility = View.GONE
        b.playerPausePlay.setOnClickListener { m.handleEvent(CSPlayerEvent.PlayPauseToggle, PlayerEventSource.UI) }
        b.playerSourcesBtt.setOnClickListener { showSources() }
        b.playerTracksBtt.setOnClickListener { showTracks() }
        // Tapping the video area toggles the controls.
        b.playerHolder.setOnClickListener { setShown(!shown) }
        b.exoProgress.addListener(object : TimeBar.OnScrubListener {
            override fun onScrubStart(timeBar: TimeBar, position: Long) { holding = true }
            override fun onScrubMove(timeBar: TimeBar, position: Long) {}
            override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                holding = false
                // The seek happens once, on release; a cancelled scrub leaves the position alone.
                if (!canceled) m.seekTo(position, PlayerEventSource.UI)
                scheduleHide()
            }
        })
        m.exo.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                b.playerPausePlay.setImageResource(if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
                // The last flag is true only when paused with playWhenReady off, which tells a
                // user pause apart from a stall where playback still wants to run.
                JalrozaSponsor.onStatus(this@GeneratorPlayer, isPlaying, !isPlaying && !m.exo.playWhenReady)
                scheduleHide()
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // Shows the height, e.g. 1080p; a zero height clears the label.
                b.playerVideoTitleRez.text = if (videoSize.height > 0) "${videoSize.height}p" else ""
            }

            override fun onPlayerError(error: PlaybackException) {
                b.playerVideoInfo.text = error.errorCodeName
                JalrozaRadar.playback(error, currentLink?.name, b.playerVideoTitle.text.toString(), generator?.current == null)
            }
        })
        JalrozaSponsor.attach(this, view as ViewGroup, { m.handleEvent(CSPlayerEvent.Pause, PlayerEventSource.UI) },
            { m.handleEvent(CSPlayerEvent.Play, PlayerEventSource.UI) })
        JalrozaHdAllowance.bind(activity)
        JalrozaHdAllowance.reload = reload
        JalrozaPlayerSkin.hold = hold
        if (JalrozaPlayerSkin.pendingLive) JalrozaPlayerSkin.prefetch()
        JalrozaRemoteHost.bind(this)
        view.post { setShown(true) }
        load()
        // Runs once a second until the view's lifecycle scope cancels the loop.
        viewLifecycleOwner.lifecycleScope.launch {
            while (isActive) {
                tick(b, m)
                delay(1000)
            }
        }
    }

    private fun tick(b: PlayerCustomLayoutBinding, m: Media3Player) {
        val pos = m.exo.currentPosition
        // An unknown duration counts as 0 for both the bar and the reports.
        val dur = m.duration ?: 0L
        b.exoProgress.setDuration(dur)
        b.exoProgress.setPosition(pos)
        b.exoProgress.setBufferedPosition(m.exo.bufferedPosition)
        // The bar updates even while paused, but progress reports go out only while playing.
        if (!m.getIsPlaying()) return
        val ep = generator?.current
        JalrozaTelemetry.playbackTick(ep)
        JalrozaWatching.beat(ep, pos, dur)
    }

    private fun setShown(show: Boolean) {
        val b = binding ?: return
        shown = show
        // INVISIBLE keeps each view's space, so the layout does not shift when the controls
        // toggle.
        for (v in listOf(b.playerVideoTitleHolder, b.playerPausePlay, b.bottomPlayerBar)) {
            v.visibility = if (show) View.VISIBLE else View.INVISIBLE
        }
        JalrozaPlayerSkin.onShowing(b, show, !JalrozaTvSignIn.isTv())
        scheduleHide()
    }

    private fun scheduleHide() {
        // Any pending hide is dropped first, so each call restarts the countdown; hidden controls
        // arm no timer.
        main.removeCallbacks(hide)
        if (shown) main.postDelayed(hide, HIDE_MS)
    }

    /** (Re)loads the links of the current episode and plays the first one that is not locked. */
    private fun load() {
        val gen = generator ?: return
        // A new load cancels the previous one, so an earlier fetch cannot apply its links after a
        // newer one starts.
        loadJob?.cancel()
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            val found = ArrayList<ExtractorLink>()
            val subs = ArrayList<SubtitleFile>()
            withContext(Dispatchers.IO) {
                try {
                    // The generator may call back from several threads, so each add is
                    // synchronized; an exception is logged, and links found before it are kept.
                    gen.generateLinks({ synchronized(found) { found.add(it) } }, { synchronized(subs) { subs.add(it) } })
                } catch (e: Exception) {
                    logError(e)
                }
            }
            // The shared lists are replaced only after the fetch, back on the main thread, so the
            // dialogs read them whole.
            links.clear(); links.addAll(found)
            subtitles.clear(); subtitles.addAll(subs)
            val first = links.firstOrNull { !it.url.startsWith(LOCKED) }
            if (first == null) {
                // When every link is locked, the download gate opens; when there are no links at
                // all, the failure is reported and a toast is shown. Either way the screen closes.
                if (links.isNotEmpty()) JalrozaDownloadGate.lockedQuality(activity) else {
                    JalrozaRadar.playback(null, null, binding?.playerVideoTitle?.text?.toString(), gen.current == null)
                    Toast.makeText(requireContext(), "No links found", Toast.LENGTH_SHORT).show()
                }
                findNavController().popBackStack()
                return@launch
            }
            // The start position prefers a join position from the watching state, then the start
            // argument, then 0.
            val start = JalrozaWatching.takeJoin(gen.current, context) ?: arguments?.getLong("start") ?: 0L
            play(first, start)
        }
    }

    private fun play(link: ExtractorLink, startMs: Long) {
        currentLink = link
        binding?.playerVideoInfo?.text = link.name
        media?.play(link, subtitles, startMs)
    }

    /**
     * Appends the quality unless it is unknown or the name already has a " - " part: name Server
     * with quality 720 gives Server 720p.
     */
    private fun label(l: ExtractorLink) =
        if (l.quality > 0 && !l.name.contains(" - ")) "${l.name} ${l.quality}p" else l.name

    /** The sources, locked ones with their lock label, and the subtitles. */
    private fun showSources() {
        val ctx = context ?: return
        val m = media ?: return
        val sourceList = ListView(ctx).apply {
            adapter = JalrozaSourceAdapter(ctx, links.map(::label))
            choiceMode = ListView.CHOICE_MODE_SINGLE
            setItemChecked(links.indexOf(currentLink), true)
        }
        val subList = ListView(ctx).apply {
            adapter = JalrozaSubtitleAdapter(ctx, listOf("No subtitles") + subtitles.map { it.lang })
            choiceMode = ListView.CHOICE_MODE_SINGLE
            // Row 0 is No subtitles, so subtitle index n sits at row n+1 and none (-1) at row 0.
            setItemChecked(m.currentSubtitle() + 1, true)
        }
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(sourceList, LinearLayout.LayoutParams(0, -2, 1f))
            addView(subList, LinearLayout.LayoutParams(0, -2, 1f))
        }
        val dialog = AlertDialog.Builder(ctx).setView(box).create()
        sourceList.setOnItemClickListener { _, _, i, _ ->
            val l = links[i]
            dialog.dismiss()
            if (l.url.startsWith(LOCKED)) JalrozaDownloadGate.lockedQuality(activity)
            else if (l !== currentLink) play(l, m.exo.currentPosition)
        }
        subList.setOnItemClickListener { _, _, i, _ ->
            dialog.dismiss()
            // Maps the row back to a subtitle index, so row 0 becomes -1, no subtitle.
            m.selectSubtitle(i - 1)
        }
        dialog.show()
    }

    /** Video quality ("Auto" or a height) and audio track of the playing stream. */
    private fun showTracks() {
        val ctx = context ?: return
        val m = media ?: return
        val tracks = m.videoTracks
        // One entry per distinct height, highest first; tracks with no height are left out.
        val videos = tracks.allVideoTracks.filter { (it.height ?: 0) > 0 }.distinctBy { it.height }.sortedByDescending { it.height }
        // Auto is row 0, the heights fill rows 1..videos.size, and the audio tracks follow; with 3
        // heights, row 5 is audio track 5-1-3 = 1.
        val names = listOf("Auto") + videos.map { "${it.height}p" } +
            tracks.allAudioTracks.mapIndexed { n, a -> a.label ?: a.language ?: "Audio ${n + 1}" }
        AlertDialog.Builder(ctx)
            .setAdapter(ArrayAdapter(ctx, android.R.layout.simple_list_item_1, names)) { _, i ->
                when {
                    i == 0 -> m.setMaxVideoSize()
                    // A missing width or height leaves that side uncapped.
                    i <= videos.size -> videos[i - 1].let { m.setMaxVideoSize(it.width ?: Int.MAX_VALUE, it.height ?: Int.MAX_VALUE, it.id) }
                    else -> tracks.allAudioTracks[i - 1 - videos.size].let { m.setPreferredAudioTrack(it.language, it.id, it.formatIndex) }
                }
            }.show()
    }

    /**
     * True when another episode follows the current index; false without a generator.
     */
    private fun hasNext() = generator?.let { it.index + 1 < it.episodes.size } == true

    private fun playEpisode(i: Int) {
        val gen = generator ?: return
        gen.index = i
        // A chosen episode starts from the beginning, not from the screen's original start
        // position.
        arguments?.putLong("start", 0L)
        binding?.playerVideoTitle?.text = gen.current?.headerName
        load()
    }

    /** Next episode of the generator, if there is one. */
    fun nextEpisode() {
        val gen = generator ?: return
        if (hasNext()) playEpisode(gen.index + 1)
    }

    fun showEpisodesOverlay() {
        val ctx = context ?: return
        val gen = generator ?: return
        // The list opens only when there are at least two episodes to choose from.
        if (gen.episodes.size < 2) return
        AlertDialog.Builder(ctx)
            .setItems(gen.episodes.map { "S${it.season ?: 1} · E${it.episode}" }.toTypedArray()) { _, i -> playEpisode(i) }
            .show()
    }

    /** Subtitle [i] of the loaded list, -1 for none (the phone remote). */
    fun vyRemoteSub(i: Int) = media?.selectSubtitle(i)

    /** What the phone remote shows besides position and tracks. */
    fun vyRemoteState(): JSONObject = JSONObject()
        .put("title", binding?.playerVideoTitle?.text?.toString() ?: "")
        .put("subs", JSONArray(subtitles.map { it.lang }))
        .put("sub", media?.currentSubtitle() ?: -1)
        .put("hasNext", hasNext())

    override fun onDestroyView() {
        // Drops the pending hide before the binding goes away.
        main.removeCallbacks(hide)
        JalrozaRemoteHost.unbind(this)
        JalrozaSponsor.detach(this)
        // Clears a shared hook only while it still holds this instance's lambda, so hooks set by a
        // newer player stay in place.
        if (JalrozaPlayerSkin.hold === hold) JalrozaPlayerSkin.hold = null
        if (JalrozaHdAllowance.reload === reload) JalrozaHdAllowance.reload = null
        JalrozaTelemetry.playbackEnd()
        JalrozaWatching.stop()
        // Detaches the view from the player before the player is released.
        playerView?.player = null
        playerView = null
        media?.release()
        media = null
        binding = null
        super.onDestroyView()
    }
}
