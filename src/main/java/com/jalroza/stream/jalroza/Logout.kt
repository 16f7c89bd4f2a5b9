/*
 * Posts this device's id to /auth/logout, then runs signOutLocal.
 */
package com.jalroza.stream.jalroza

internal suspend fun logoutDevice(myDevice: String, signOutLocal: () -> Unit) {
    JalrozaApi.post("/auth/logout", mapOf("device_id" to myDevice))
    signOutLocal()
}
