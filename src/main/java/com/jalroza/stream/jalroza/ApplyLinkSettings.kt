package com.jalroza.stream.jalroza

import com.jalroza.stream.utils.ExtractorLink

/** Apply the stream-link settings shared by every emitted ExtractorLink. */
fun applyLinkSettings(
    l: ExtractorLink,
    locked: Boolean,
    q: Int,
    hdr: Map<String, String>,
) {
    // A locked link gets quality 0 whatever q is.
    l.quality = if (locked) 0 else q
    l.headers = hdr.filterKeys { !it.equals("referer", true) }
    // Referer is matched case-insensitively and kept out of headers; if absent, it becomes "".
    l.referer = hdr.entries.firstOrNull { it.key.equals("referer", true) }?.value ?: ""
}
