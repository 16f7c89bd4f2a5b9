/*
 * Fetches the live reminders from the API as nullable JSON.
 */
package com.jalroza.stream.jalroza

import org.json.JSONObject

internal suspend fun JalrozaLiveFragment.fetchReminders(): JSONObject? {
    return JalrozaApi.get("/live/reminders")
}
