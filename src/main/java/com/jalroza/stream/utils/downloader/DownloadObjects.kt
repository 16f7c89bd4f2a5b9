package com.jalroza.stream.utils.downloader

/** What the download and resume-watching caches keep, stored as JSON. */
object DownloadObjects {
    data class DownloadHeaderCached(
        val apiName: String,
        val url: String,
        val type: String,
        val name: String,
        val poster: String?,
        val id: Int,
        val cacheTime: Long,
    )

    data class ResumeWatching(
        val parentId: Int,
        val episodeId: Int?,
        val episode: Int?,
        val season: Int?,
        val updateTime: Long,
        val isFromDownload: Boolean,
    )
}
