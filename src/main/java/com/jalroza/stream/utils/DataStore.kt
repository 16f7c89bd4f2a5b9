package com.jalroza.stream.utils

import android.content.Context
import android.content.SharedPreferences
import com.fasterxml.jackson.core.type.TypeReference
import com.jalroza.stream.mapper

/** Key store over one SharedPreferences file; every value is kept JSON-encoded. */
object DataStore {
    private const val PREFERENCES_NAME = "rebuild_preference"

    fun getSharedPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    @JvmName("getSharedPrefsOf")
    fun Context.getSharedPrefs(): SharedPreferences = getSharedPrefs(this)

    fun Context.setKey(path: String, value: Any?) {
        getSharedPrefs().edit().putString(path, mapper.writeValueAsString(value)).apply()
    }

    inline fun <reified T> Context.getKey(path: String): T? = try {
        getSharedPrefs().getString(path, null)?.let { mapper.readValue(it, object : TypeReference<T>() {}) }
    } catch (e: Exception) {
        null
    }

    /** Removes every key under [folder] ("folder/..."); returns how many were removed. */
    fun Context.removeKeys(folder: String): Int {
        val prefs = getSharedPrefs()
        val keys = prefs.all.keys.filter { it.startsWith("$folder/") }
        prefs.edit().apply { keys.forEach { remove(it) } }.apply()
        return keys.size
    }
}
