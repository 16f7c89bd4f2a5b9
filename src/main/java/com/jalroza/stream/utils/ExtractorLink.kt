package com.jalroza.stream.utils

import java.util.UUID

enum class ExtractorLinkType { VIDEO, M3U8, DASH }

/** Stream heights; [Unknown] when the source does not say. */
enum class Qualities(val value: Int) { Unknown(0) }

/** One playable stream of a title, with the headers the player must send. */
open class ExtractorLink(val source: String, val name: String, val url: String, val type: ExtractorLinkType) {
    var referer = ""
    var quality = Qualities.Unknown.value
    var headers: Map<String, String> = emptyMap()
}

/** A stream protected by DRM; [kid] and [key] are the ClearKey pair when [uuid] is the ClearKey scheme. */
class DrmExtractorLink(source: String, name: String, url: String, type: ExtractorLinkType, val uuid: UUID) :
    ExtractorLink(source, name, url, type) {
    var kid: String? = null
    var key: String? = null
}

fun newExtractorLink(
    source: String, name: String, url: String, type: ExtractorLinkType, initializer: ExtractorLink.() -> Unit = {},
) = ExtractorLink(source, name, url, type).apply(initializer)

fun newDrmExtractorLink(
    source: String, name: String, url: String, type: ExtractorLinkType, uuid: UUID,
    initializer: DrmExtractorLink.() -> Unit = {},
) = DrmExtractorLink(source, name, url, type, uuid).apply(initializer)
