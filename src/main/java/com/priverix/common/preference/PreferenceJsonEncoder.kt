package com.priverix.common.preference

import com.jalroza.stream.utils.AppUtils

/**
 * Turns an object into JSON text; PreferenceJsonDecoder parses such text back.
 */
object PreferenceJsonEncoder : (Any) -> String {
    override fun invoke(obj: Any): String = AppUtils.toJsonLiteral(obj)
}
