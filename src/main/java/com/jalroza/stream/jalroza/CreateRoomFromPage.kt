/*
 * Creates a room through JalrozaRooms.create from four Bundle strings, then enters it when the
 * call succeeds with JSON or shows the error in homeStatus.
 */
package com.jalroza.stream.jalroza

import android.os.Bundle

internal suspend fun WatchTogetherDialog.createRoomFromPage(args: Bundle) {
    val res = JalrozaRooms.create(
        args.getString("wt_title"),
        args.getString("wt_cid"), args.getString("wt_ctitle"),
        args.getString("wt_poster")
    )
    val json = res.json
    if (res.ok && json != null) enterRoom(json)
    else homeStatus.text = res.error
}
