/*
 * Posts a seat's delete request, with the body built by hostBody from an empty map.
 */
package com.jalroza.stream.jalroza

import org.json.JSONObject

internal suspend fun deleteProfileRequest(
    p: JalrozaProfiles.Seat
): JSONObject? =
    JalrozaApi.post(
        "/profiles/${p.id}/delete",
        JalrozaProfiles.hostBody(emptyMap())
    )
