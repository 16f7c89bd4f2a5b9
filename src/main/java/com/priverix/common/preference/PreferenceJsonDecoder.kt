/*
 * Parses JSON text into an untyped preference value. It first looks for a kotlinx serializer for
 * Any, either directly or as a contextual serializer from json's module, and falls back to
 * Jackson's mapper when no serializer exists or decoding fails.
 */
package com.priverix.common.preference

import com.fasterxml.jackson.core.type.TypeReference
import com.jalroza.stream.json
import com.jalroza.stream.mapper
import com.jalroza.stream.mvvm.logError
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.serializer

object PreferenceJsonDecoder : (String) -> Any {
    override fun invoke(jsonText: String): Any {
        val serializer: KSerializer<Any>? = runCatching { serializer<Any>() }
            .getOrElse { runCatching { json.serializersModule.getContextual(Any::class) }.getOrNull() }
        if (serializer != null) {
            try {
                return json.decodeFromString(serializer, jsonText)
            } catch (e: SerializationException) {
                // Only serialization errors are logged; any other throwable is swallowed, and both
                // cases fall through to Jackson.
                logError(e)
            } catch (_: Throwable) {
            }
        }
        // Fall back to Jackson when kotlinx.serialization cannot handle the type
        return mapper.readValue(jsonText, object :
            TypeReference<Any>() {})
    }
}
