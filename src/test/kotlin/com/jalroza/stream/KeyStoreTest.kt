/*
 * Sets the sign-in token and the device id while MainActivity runs, recreates the activity, then
 * reads both back through DataStore's raw preferences, the typed getKey and JalrozaApi.token.
 */
package com.jalroza.stream

import com.jalroza.stream.jalroza.JalrozaApi
import com.jalroza.stream.utils.DataStore
import com.jalroza.stream.utils.DataStore.getKey
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyStoreTest {
    @Test
    fun signInTokenAndDeviceIdSurviveARestart() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        JalrozaApi.token = "tok-1"
        CloudStreamApp.setKey("jalroza_device_id", "device-1")
        controller.recreate()

        val ctx = CloudStreamApp.context!!
        // The raw preference is expected to hold the token wrapped in double quotes, while getKey
        // returns the bare string.
        assertEquals("\"tok-1\"", DataStore.getSharedPrefs(ctx).getString("jalroza_auth_token", null))
        assertEquals("tok-1", ctx.getKey<String>("jalroza_auth_token"))
        assertEquals("device-1", ctx.getKey<String>("jalroza_device_id"))
        assertEquals("tok-1", JalrozaApi.token)
    }
}
