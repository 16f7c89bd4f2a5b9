package com.jalroza.stream.ui.settings

import java.io.File

object SettingsFragment {
    /** Bytes held by the files under [dir], 0 for a folder that can't be read. */
    fun getFolderSize(dir: File): Long = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
}
