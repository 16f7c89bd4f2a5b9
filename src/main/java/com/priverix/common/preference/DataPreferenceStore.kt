package com.priverix.common.preference

import android.content.Context
import android.content.SharedPreferences
import com.jalroza.stream.mvvm.safe
import com.jalroza.stream.utils.DataStore
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * The settings store: each value is kept JSON-encoded (PreferenceJsonEncoder writes it,
 * PreferenceJsonDecoder reads it) under its key in the app's key store.
 */
class DataPreferenceStore(context: Context) {
    private val prefs: SharedPreferences = DataStore.getSharedPrefs(context)

    /** The setting under [key]; [decode] turns the parsed JSON value into T. */
    @Suppress("UNCHECKED_CAST")
    fun <T> getJson(key: String, default: T, decode: (Any) -> T = { it as T }): Pref<T> =
        Pref(key, default, decode)

    inner class Pref<T>(val key: String, val default: T, private val decode: (Any) -> T) {
        fun get(): T = prefs.getString(key, null)
            ?.let { text -> safe { decode(PreferenceJsonDecoder(text)) } } ?: default

        fun set(value: T) {
            if (value == null) prefs.edit().remove(key).apply()
            else prefs.edit().putString(key, PreferenceJsonEncoder(value)).apply()
        }

        /** The value each time it is written, from any holder of this key. */
        fun changes(): Flow<T> = callbackFlow {
            val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changed ->
                if (changed == key) trySend(get())
            }
            prefs.registerOnSharedPreferenceChangeListener(listener)
            awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
        }
    }
}
