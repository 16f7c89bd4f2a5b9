/*
 * Creates a seat by POST when none is given, otherwise PATCHes that seat's path; both wrap the
 * fields with hostBody.
 */
package com.jalroza.stream.jalroza

import org.json.JSONObject

internal suspend fun saveProfileRequest(
    p: JalrozaProfiles.Seat?, body: HashMap<String, Any?>
): JSONObject? =
    if (p == null)
        JalrozaApi.post(
            "/profiles", JalrozaProfiles.hostBody(body)
        )
    else
        JalrozaApi.patch(
            "/profiles/${p.id}",
            JalrozaProfiles.hostBody(body)
        )
