/*
 * Keeps the application context in a companion field and starts JalrozaRadar when the app is
 * created. The companion's key helpers forward to DataStore through that context, so before
 * onCreate sets it they do nothing or return null.
 */
package com.jalroza.stream

import android.app.Application
import android.content.Context
import com.jalroza.stream.jalroza.JalrozaRadar
import com.jalroza.stream.utils.DataStore.getKey
import com.jalroza.stream.utils.DataStore.removeKeys
import com.jalroza.stream.utils.DataStore.setKey

class CloudStreamApp : Application() {
    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        JalrozaRadar.install(this)
    }

    companion object {
        var context: Context? = null
            private set

        fun setKey(path: String, value: Any?) {
            context?.setKey(path, value)
        }

        inline fun <reified T> getKey(path: String): T? = context?.getKey<T>(path)

        fun removeKeys(folder: String): Int? = context?.removeKeys(folder)
    }
}
