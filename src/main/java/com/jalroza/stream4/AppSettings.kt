package com.jalroza.stream4

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.jalroza.stream.SearchQuality
import com.priverix.common.preference.DataPreferenceStore

/** The app's settings as the code reads them, each stored under its own key. */
class AppSettings(private val ctx: Context) {
    private val store = DataPreferenceStore(ctx)

    private fun switch(key: String, default: Boolean = true) = store.getJson(key, default)
    private fun number(key: String, default: Int) = store.getJson(key, default)
    private fun text(key: String, default: String) = store.getJson(key, default)
    private fun optionalText(key: String) = store.getJson<String?>(key, null)

    inner class General {
        val bananas = switch("general/bananas", false)
        val downloadPath = text("general/download_path", "")
        val downloadPathVisual = optionalText("general/download_path_visual")
        val parallelDownloads = number("general/parallel_downloads", 3)
        val concurrentConnections = number("general/concurrent_connections", 3)
        val batterOptimization = switch("general/battery_optimization")
    }

    inner class Player {
        val pipEnabled = switch("player/pip")
        val autoPlayEnabled = switch("player/autoplay")
        val startPaused = switch("player/start_paused", false)
        val skipOpEnabled = switch("player/skip_op")
        val swipeHorizontalEnabled = switch("player/swipe_horizontal")
        val swipeVerticalEnabled = switch("player/swipe_vertical")
        val doubleTapToSeekEnabled = switch("player/double_tap_seek")
        val doubleTapToPauseEnabled = switch("player/double_tap_pause", false)
        val doubleTapTime = number("player/double_tap_time", 10)
        val tvSeekOnTime = number("player/tv_seek_on", 30)
        val tvSeekOffTime = number("player/tv_seek_off", 10)
        val bufferDiskMB = number("player/buffer_disk_mb", 0)
        val bufferRamMB = number("player/buffer_ram_mb", 0)
        val bufferTimeSec = number("player/buffer_time_sec", 0)
        val defaultPlayer = text("player/default_player", "")
        val resizeEnabled = switch("player/resize")
        val speedEnabled = switch("player/speed")
        val compressorEnabled = switch("player/compressor", false)
        val tiktokEnabled = switch("player/tiktok", false)
        val autoRotateEnabled = switch("player/auto_rotate")
        val rotateButtonEnabled = switch("player/rotate_button", false)
        val previewBarEnabled = switch("player/preview_bar")
        val softwareDecoding = number("player/software_decoding", -1)
        val extraBrightnessEnabled = switch("player/extra_brightness", false)
        val limitPlayerTitle = number("player/limit_title", 0)
        val hidePlayerControlNames = switch("player/hide_control_names", false)
        val showName = switch("player/show_name")
        val showMediaInfo = switch("player/show_media_info", false)
        val showResolution = switch("player/show_resolution")
    }

    inner class Ui {
        val reduceMotion = switch("ui/reduce_motion", false)
        val theme = text("ui/theme", "JalrozaNight")
        val layout = number("ui/layout", -1)
        val overscanDp = number("ui/overscan_dp", 0)
        val searchSuggestions = switch("ui/search_suggestions")
        val pureBlack = switch("ui/pure_black", false)
        val hapticsEnabled = switch("ui/haptics")
        val trailersEnabled = switch("ui/trailers")
        val castEnabled = switch("ui/cast")
        val showMetadataOverlay = switch("ui/metadata_overlay")
        val showClock = switch("ui/show_clock", false)
        val randomButtonEnabled = switch("ui/random_button", false)
        val confirmExit = number("ui/confirm_exit", -1)
        val filterQuality = store.getJson("ui/filter_quality", emptySet()) { value ->
            (value as List<*>).mapNotNull { q -> SearchQuality.entries.firstOrNull { it.name == q } }.toSet()
        }
        val bottomTitle = switch("ui/bottom_title", false)
        val posterSize = number("ui/poster_size", 0)
        val posterShowRating = switch("ui/poster_rating")
        val posterShowEpisode = switch("ui/poster_episode")
        val posterShowTitle = switch("ui/poster_title")
        val posterShowHd = switch("ui/poster_hd")
        val posterShowDub = switch("ui/poster_dub")
        val posterShowSub = switch("ui/poster_sub")
    }

    inner class Notifications {
        val master = switch("notifications/master")
        val episodes = switch("notifications/episodes")
        val releases = switch("notifications/releases")
        val social = switch("notifications/social")
        val updates = switch("notifications/updates")
        val announcements = switch("notifications/announcements")
        val live = switch("notifications/live")
    }

    inner class Backup {
        val path = optionalText("backup/path")
        val visualPath = optionalText("backup/visual_path")
        val frequency = number("backup/frequency", 0)
    }

    inner class Provider {
        val displayDubSub = store.getJson("provider/display_dub_sub", setOf("Dubbed", "Subbed")) { value ->
            (value as List<*>).map { it.toString() }.toSet()
        }
    }

    inner class Updates {
        /** The commit of a release the user chose to skip. */
        val skippedSha = optionalText("updates/skipped_sha")
    }

    val general = General()
    val player = Player()
    val notifications = Notifications()
    val ui = Ui()
    val backup = Backup()
    val provider = Provider()
    val updates = Updates()
}

/** The app's settings for this composition, kept across recompositions. */
@Composable
fun rememberAppSettings(): AppSettings {
    val context = LocalContext.current.applicationContext
    return remember(context) { AppSettings(context) }
}
