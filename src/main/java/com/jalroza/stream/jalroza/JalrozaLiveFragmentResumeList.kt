package com.jalroza.stream.jalroza

/** Fetches the live event list again when the screen resumes. */
internal suspend fun JalrozaLiveFragment.resumeList(): VlList? = JalrozaLive.list()
