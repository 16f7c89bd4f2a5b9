package com.jalroza.stream.jalroza

import org.json.JSONObject

/**
 * Returns null for a missing key, a JSON null or a blank value. Missing keys are null by isNull,
 * and optString yields "" for them.
 */
private fun JSONObject.str(k: String): String? = if (isNull(k)) null else optString(k).takeIf { it.isNotBlank() }
