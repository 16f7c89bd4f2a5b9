/*
 * Wraps a mobile REST API. Each request helper prefixes BASE to the path, sends a JSON Accept
 * header plus a Bearer header built from the stored token, and parses the reply body into a
 * JSONObject. On any failure it logs the error and returns null. The token and a generated device
 * id live in shared preferences and are read back through readStored. login stores the token that
 * every later call sends, and registerDevice posts a device description and records in lastLimit
 * whether the reply mentions the device limit.
 */
package com.jalroza.stream.jalroza

import android.app.UiModeManager
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.fasterxml.jackson.core.type.TypeReference
import com.jalroza.stream.CloudStreamApp
import com.jalroza.stream.app
import com.jalroza.stream.json
import com.jalroza.stream.mapper
import com.jalroza.stream.mvvm.logError
import com.jalroza.stream.utils.DataStore
import java.util.UUID
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import org.json.JSONObject

object JalrozaApi {
    const val BASE = "https://control.app-portal.example/api/mobile/v1"
    private const val TOKEN_KEY = "jalroza_auth_token"

    /** True when the last device registration was rejected for the device limit. */
    @Volatile var lastLimit = false

    var token: String
        get() {
            // With no app context or nothing stored, the getter yields "" rather than null, so
            // callers test isNotBlank.
            val ctx = CloudStreamApp.context ?: return ""
            return readStored(ctx, TOKEN_KEY) ?: ""
        }
        set(v) { CloudStreamApp.setKey(TOKEN_KEY, v) }

    // Stored prefs are JSON-encoded; Jackson is the fallback reader.
    private fun readStored(ctx: android.content.Context, key: String): String? {
        return try {
            val raw = with(DataStore) { ctx.getSharedPrefs() }.getString(key, null) ?: return null
            // Values are stored as JSON strings, so a stored "\"abc\"" decodes to abc. If that
            // decode fails, Jackson tries the same text, and any exception from either reader
            // makes the result null.
            try { json.decodeFromString(String.serializer(), raw) }
            catch (e: Throwable) {
                if (e is SerializationException) logError(e)
                mapper.readValue(raw, object : TypeReference<String>() {})
            }
        } catch (e: Exception) { null }
    }

    private fun headers(): MutableMap<String, String> {
        val h = mutableMapOf("Accept" to "application/json")
        // The getter reads prefs on each access. The header is left out while the token is blank,
        // so login goes out without Authorization.
        if (token.isNotBlank()) h["Authorization"] = "Bearer $token"
        return h
    }

    suspend fun get(path: String, params: Map<String, String> = emptyMap()): JSONObject? {
        return try {
            val res = app.get("$BASE$path", headers = headers(), params = params)
            // A body that is not a JSON object makes the constructor throw, so null covers both
            // network and parse failures.
            JSONObject(res.text)
        } catch (e: Exception) { logError(e); null }
    }

    suspend fun put(path: String, body: Map<String, Any?>): JSONObject? {
        return try { JSONObject(app.put("$BASE$path", headers = headers(), json = body).text) }
        catch (e: Exception) { logError(e); null }
    }

    suspend fun patch(path: String, body: Map<String, Any?>): JSONObject? {
        return try { JSONObject(app.patch("$BASE$path", headers = headers(), json = body).text) }
        catch (e: Exception) { logError(e); null }
    }

    suspend fun post(path: String, body: Map<String, Any?>): JSONObject? {
        return try {
            val res = app.post("$BASE$path", headers = headers(), json = body)
            JSONObject(res.text)
        } catch (e: Exception) { logError(e); null }
    }

    // Device payload sent on registration: id, model, platform and versions.
    private fun devicePayload(ctx: android.content.Context, deviceId: String): Map<String, String> {
        val versionName = try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        } catch (e: Exception) { "" } ?: ""
        val uiMode = ctx.getSystemService(android.content.Context.UI_MODE_SERVICE) as? UiModeManager
        // Only a television UI mode reports androidtv; a missing UiModeManager falls back to
        // android.
        val platform = if (uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) "androidtv" else "android"
        return mapOf(
            "device_id" to deviceId,
            "device_name" to android.os.Build.MODEL,
            "platform" to platform,
            "platform_version" to android.os.Build.VERSION.RELEASE,
            "app_version" to versionName
        )
    }

    private fun currentDeviceId(): String {
        var id = CloudStreamApp.context?.let { readStored(it, "jalroza_device_id") } ?: ""
        // The id is generated once and persisted, so later registrations send the same value.
        if (id.isBlank()) { id = UUID.randomUUID().toString(); CloudStreamApp.setKey("jalroza_device_id", id) }
        return id
    }

    // Registers this device; shows a notice when the server reports the device limit.
    suspend fun registerDevice(ctx: android.content.Context) {
        val res = post("/device/register", devicePayload(ctx, currentDeviceId()))
        // The marker is matched anywhere in the serialized reply, keys or values. A null reply
        // gives false, which clears any earlier true.
        lastLimit = res?.toString()?.contains("device_limit_reached") == true
        // The Toast is posted to the main looper because this suspend function may resume on a
        // background thread.
        if (lastLimit) Handler(Looper.getMainLooper()).post {
            Toast.makeText(ctx,
                "Device limit reached. Remove a device in Settings > Account, then log in again.",
                Toast.LENGTH_LONG).show()
            tvHook(Unit)
        }
    }

    // Same POST, without the device-limit check.
    suspend fun registerDeviceLegacy(ctx: android.content.Context) {
        post("/device/register", devicePayload(ctx, currentDeviceId()))
    }

    // Items currently being watched; empty when logged out or on error.
    suspend fun watchingNow(): org.json.JSONArray {
        // Skips the request entirely while logged out.
        if (token.isBlank()) return org.json.JSONArray()
        return get("/watching/now")?.optJSONArray("items") ?: org.json.JSONArray()
    }

    // Returns null on success, else an error message.
    suspend fun login(email: String, password: String): String? {
        val res = post("/auth/login", mapOf("email" to email, "password" to password))
            ?: return "Network error"
        val token = str(res, "token")
        // The server's message is preferred; "Login failed" covers a reply with neither token nor
        // message.
        if (token == null) return str(res, "message") ?: "Login failed"
        // this.token targets the property, whose setter persists the value; the local val shadows
        // it.
        this.token = token
        return null
    }

    // DELETE with a JSON body, for the account panel's calls.
    suspend fun delete(path: String, body: Map<String, Any?>): JSONObject? {
        return try { JSONObject(app.delete("$BASE$path", headers = headers(), json = body).text) }
        catch (e: Exception) { logError(e); null }
    }
}
