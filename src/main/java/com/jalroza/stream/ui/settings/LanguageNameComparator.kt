/*
 * Orders language tags by display name, casting each item to String and falling back to the raw
 * tag when no name resolves.
 */
package com.jalroza.stream.ui.settings

import com.jalroza.stream.utils.SubtitleHelper

class LanguageNameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val fa = SubtitleHelper.fromTagToLanguageName(a as String) ?: a
        val fb = SubtitleHelper.fromTagToLanguageName(b as String) ?: b
        return compareValues(fa, fb)
    }
}
