// Stand-in for the HTTP client library behind the app's top-level `app` (not served by any registry here):
// the members the app calls, over OkHttp. A reply of any status is returned, never thrown.
package stubs.http

import com.fasterxml.jackson.databind.ObjectMapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class NiceResponse(val code: Int, val text: String) {
    val isSuccessful get() = code in 200..299
}

class Requests(private val client: OkHttpClient = OkHttpClient(), private val mapper: ObjectMapper = ObjectMapper()) {
    suspend fun get(url: String, headers: Map<String, String> = emptyMap(), params: Map<String, String> = emptyMap()) =
        call("GET", url, headers, params, null)

    suspend fun post(url: String, headers: Map<String, String> = emptyMap(), params: Map<String, String> = emptyMap(), json: Any? = null) =
        call("POST", url, headers, params, body(json))

    suspend fun put(url: String, headers: Map<String, String> = emptyMap(), params: Map<String, String> = emptyMap(), json: Any? = null) =
        call("PUT", url, headers, params, body(json))

    suspend fun patch(url: String, headers: Map<String, String> = emptyMap(), params: Map<String, String> = emptyMap(), json: Any? = null) =
        call("PATCH", url, headers, params, body(json))

    suspend fun delete(url: String, headers: Map<String, String> = emptyMap(), params: Map<String, String> = emptyMap(), json: Any? = null) =
        call("DELETE", url, headers, params, body(json))

    private fun body(json: Any?): RequestBody {
        val text = when (json) {
            null -> "{}"
            is String, is JSONObject, is JSONArray -> json.toString()
            else -> mapper.writeValueAsString(json)
        }
        return text.toRequestBody("application/json; charset=utf-8".toMediaType())
    }

    private suspend fun call(method: String, url: String, headers: Map<String, String>, params: Map<String, String>, body: RequestBody?): NiceResponse {
        val target = url.toHttpUrl().newBuilder().apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }.build()
        val request = Request.Builder().url(target).method(method, body).apply { headers.forEach { (k, v) -> header(k, v) } }.build()
        return withContext(Dispatchers.IO) {
            client.newCall(request).execute().use { NiceResponse(it.code, it.body?.string().orEmpty()) }
        }
    }
}
