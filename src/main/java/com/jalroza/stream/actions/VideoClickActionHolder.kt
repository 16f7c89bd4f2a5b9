package com.jalroza.stream.actions

import android.content.Intent
import android.net.Uri
import com.jalroza.stream.CloudStreamApp
import com.jalroza.stream.utils.UiText

/** An installed app that can play a video link. */
class VideoClickAction(val packageName: String, val name: UiText) {
    fun uniqueId(): String = packageName
}

object VideoClickActionHolder {
    /** The installed apps that play a video stream, as the player list offers them. */
    fun getPlayers(): List<VideoClickAction> {
        val pm = CloudStreamApp.context?.packageManager ?: return emptyList()
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("https://example.invalid/video.mp4"), "video/*")
        return pm.queryIntentActivities(intent, 0)
            .filter { it.activityInfo.packageName != CloudStreamApp.context?.packageName }
            .distinctBy { it.activityInfo.packageName }
            .map { VideoClickAction(it.activityInfo.packageName, UiText.DynamicString(it.loadLabel(pm).toString())) }
    }
}
