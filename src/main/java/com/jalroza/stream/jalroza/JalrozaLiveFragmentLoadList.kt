package com.jalroza.stream.jalroza

/** Fetches the live event list. */
internal suspend fun JalrozaLiveFragment.loadList(): VlList? = JalrozaLive.list()
