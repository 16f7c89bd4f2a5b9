package com.jalroza.stream.utils

import android.content.Context

object GitInfo {
    /** The commit the app was built from, as the build writes it to the asset git-hash.txt; null when absent. */
    fun currentCommitHash(context: Context): String? = try {
        context.assets.open("git-hash.txt").bufferedReader().use { it.readText().trim() }.ifEmpty { null }
    } catch (_: Exception) {
        null
    }
}
