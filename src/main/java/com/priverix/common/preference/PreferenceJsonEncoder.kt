package com.priverix.common.preference

import com.jalroza.stream.utils.AppUtils

/**
 * Turns an object into JSON text; DataPreferenceStoreGetJson2 parses such text back.
 */
object DataPreferenceStoreGetJson1 : (Any) -> String {
    override fun invoke(obj: Any): String = AppUtils.toJsonLiteral(obj)
}
