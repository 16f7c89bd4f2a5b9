package com.jalroza.stream.ui.settings

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalroza.stream.CloudStreamApp
import com.jalroza.stream4.AppSettings
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.io.IOException

/** A release's installable file: its name, change log, where to fetch it and the commit it was built from. */
data class ReleaseFile(val displayName: String, val changeLog: String, val url: String, val sha: String?)

sealed class GithubUpdateDialogState {
    data class Error(val error: Throwable) : GithubUpdateDialogState()
    data object Loading : GithubUpdateDialogState()
    data object NoUpdateFound : GithubUpdateDialogState()
    data class UpdateFound(val oldSha: String?, val newSha: String?, val file: ReleaseFile) : GithubUpdateDialogState()
    data class DownloadProgress(val progress: Long, val total: Long?) : GithubUpdateDialogState()
}

/** The update dialog on screen, if any; [isFromUser] when the user started what it shows. */
data class GithubDialog(val state: GithubUpdateDialogState, val isFromUser: Boolean)

data class GithubState(val dialog: GithubDialog? = null)

sealed class GithubAction {
    data object SearchForUpdate : GithubAction()
    data object Dismiss : GithubAction()
    data class Update(val file: ReleaseFile) : GithubAction()
    data class SkipUpdate(val file: ReleaseFile) : GithubAction()
}

/**
 * Checks the release under [tag] of [owner]/[repo] on the releases API for a file of type [mime]
 * built from another commit than [commitHash] (and not skipped), downloads it with progress and
 * hands it to [updater]. [checkOnStart] checks once as it is made; [installDirectly] downloads a
 * found update without asking.
 */
class GithubViewModel(
    private val owner: String,
    private val repo: String,
    private val tag: String,
    private val mime: String,
    private val version: String,
    checkOnStart: Boolean,
    private val installDirectly: Boolean,
    private val commitHash: String?,
    private val settings: AppSettings,
    private val updater: ApkUpdater,
) : ViewModel() {
    private val _state = MutableStateFlow(GithubState())
    val state: StateFlow<GithubState> = _state.asStateFlow()
    private var job: Job? = null

    init {
        if (checkOnStart) check(false)
    }

    fun onAction(action: GithubAction) {
        when (action) {
            GithubAction.SearchForUpdate -> check(true)
            GithubAction.Dismiss -> {
                job?.cancel()
                show(null)
            }
            is GithubAction.Update -> download(action.file)
            is GithubAction.SkipUpdate -> settings.updates.skippedSha.set(action.file.sha)
        }
    }

    private fun show(dialog: GithubDialog?) = _state.value.let { _state.value = it.copy(dialog = dialog) }

    private fun check(fromUser: Boolean) {
        job?.cancel()
        job = viewModelScope.launch {
            show(GithubDialog(GithubUpdateDialogState.Loading, fromUser))
            try {
                val file = withContext(Dispatchers.IO) { latest() }
                when {
                    file == null || file.sha == settings.updates.skippedSha.get() ->
                        show(GithubDialog(GithubUpdateDialogState.NoUpdateFound, fromUser))
                    installDirectly -> download(file)
                    else -> show(GithubDialog(GithubUpdateDialogState.UpdateFound(commitHash, file.sha, file), fromUser))
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                show(GithubDialog(GithubUpdateDialogState.Error(e), fromUser))
            }
        }
    }

    /** The release's file when it was built from another commit than this app; null when none. */
    private fun latest(): ReleaseFile? {
        val body = updater.fetch("https://$API_HOST/repos/$owner/$repo/releases/tags/$tag")
        val release = JSONObject(body.decodeToString())
        val sha = release.optString("target_commitish").ifEmpty { null }
        if (sha != null && sha == commitHash) return null
        val assets = release.optJSONArray("assets") ?: return null
        val asset = (0 until assets.length()).map { assets.getJSONObject(it) }.firstOrNull { it.optString("content_type") == mime }
            ?: return null
        return ReleaseFile(
            asset.getString("name"),
            (if (release.isNull("body")) "" else release.optString("body")).ifEmpty { "$version → ${release.optString("name")}" },
            asset.getString("browser_download_url"),
            sha,
        )
    }

    private fun download(file: ReleaseFile) {
        job?.cancel()
        job = viewModelScope.launch {
            show(GithubDialog(GithubUpdateDialogState.DownloadProgress(0, null), true))
            try {
                val apk = withContext(Dispatchers.IO) {
                    updater.download(file.url) { done, total ->
                        ensureActive()
                        _state.update { s ->
                            if (isActive) s.copy(dialog = GithubDialog(GithubUpdateDialogState.DownloadProgress(done, total), true)) else s
                        }
                    }
                }
                updater.install(apk)
                show(null)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                show(GithubDialog(GithubUpdateDialogState.Error(e), true))
            }
        }
    }

    companion object {
        const val API_HOST = "api.github.com"
    }
}

/** Fetches releases and their files, and installs a downloaded app file. */
object ApkUpdater {
    private val client = OkHttpClient()

    fun fetch(url: String): ByteArray = client.newCall(Request.Builder().url(url).build()).execute().use { res ->
        if (!res.isSuccessful) throw IOException("HTTP ${res.code} for $url")
        res.body!!.bytes()
    }

    /** Saves [url] to the cache, reporting the bytes so far and the whole size (when known). */
    suspend fun download(url: String, progress: suspend (Long, Long?) -> Unit): File {
        val context = CloudStreamApp.context ?: throw IOException("No context")
        val out = File(context.cacheDir, "update.apk")
        client.newCall(Request.Builder().url(url).build()).execute().use { res ->
            if (!res.isSuccessful) throw IOException("HTTP ${res.code} for $url")
            val body = res.body!!
            val total = body.contentLength().takeIf { it >= 0 }
            var done = 0L
            body.byteStream().use { input ->
                out.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        done += n
                        progress(done, total)
                    }
                }
            }
        }
        return out
    }

    /** Hands [apk] to the system's package installer, which asks the user to confirm. */
    fun install(apk: File) {
        val context: Context = CloudStreamApp.context ?: return
        val installer = context.packageManager.packageInstaller
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        try {
            installer.openSession(id).use { session ->
                session.openWrite("update.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    session.fsync(out)
                }
                val done = PendingIntent.getBroadcast(
                    context, id, Intent("${context.packageName}.UPDATE_INSTALLED").setPackage(context.packageName),
                    PendingIntent.FLAG_MUTABLE,
                )
                session.commit(done.intentSender)
            }
        } catch (e: Exception) {
            installer.abandonSession(id)
            throw e
        }
    }
}
