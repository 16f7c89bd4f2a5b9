package com.jalroza.stream

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.json.JsonMapper
import kotlinx.serialization.json.Json

val mapper: JsonMapper = JsonMapper.builder()
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).build()

val json = Json { ignoreUnknownKeys = true }
