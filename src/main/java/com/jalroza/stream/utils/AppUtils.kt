package com.jalroza.stream.utils

import com.jalroza.stream.mapper

object AppUtils {
    fun toJsonLiteral(obj: Any): String = mapper.writeValueAsString(obj)
}
