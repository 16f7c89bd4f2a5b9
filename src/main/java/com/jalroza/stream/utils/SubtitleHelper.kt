package com.jalroza.stream.utils

import java.util.Locale

object SubtitleHelper {
    /** The English name of a language tag such as "en" or "pt-BR"; null when the tag names no language. */
    fun fromTagToLanguageName(tag: String): String? {
        val locale = Locale.forLanguageTag(tag)
        if (locale.language.isEmpty()) return null
        return locale.getDisplayLanguage(Locale.ENGLISH).takeIf { it.isNotBlank() && it != locale.language }
    }
}
