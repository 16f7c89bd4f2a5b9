/*
 * Asks the server to remove a device, then bumps the reload counter.
 */
package com.jalroza.stream.jalroza

import androidx.compose.runtime.MutableState

internal suspend fun removeDevice(d: VDevice, reload: MutableState<Int>) {
    JalrozaApi.post("/device/remove", mapOf("device_id" to d.deviceId))
    reload.value++
}
