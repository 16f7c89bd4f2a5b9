/*
 * Declares the common string resources as lazily built StringResource extensions on Res.string,
 * each pointing to a slice of one shared .cvr file under the MD prefix. Each property builds its
 * StringResource only on first read and reuses that instance afterwards. The collector function
 * fills a caller's mutable map with all twelve resources by key, so calling it forces every lazy
 * property to initialise.
 */
package com.jalroza.stream4.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Path prefix shared by every ResourceItem below; paths are built by string template, so the
 * trailing slash is what separates it from values/.
 */
private const val MD: String = "composeResources/com.jalroza.stream4.generated.resources/"

/**
 * The first string is the resource id with a string: type prefix and the second is the bare key;
 * the empty qualifier set makes this the only, unqualified variant, and the two numbers are the
 * offset and size of its entry in the .cvr file.
 */
internal val Res.string.action_bar_up_description: StringResource by lazy {
      StringResource(
  			"string:action_bar_up_description", 
        "action_bar_up_description",
		    setOf(
      			ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10, 49)
      		)
      	)
    }

internal val Res.string.app_name: StringResource by lazy {
      StringResource(
  			"string:app_name", 
        "app_name",
		    setOf(
      			ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 60, 32)
      		)
      	)
    }

internal val Res.string.cancel: StringResource by lazy {
      StringResource(
  			"string:cancel", 
        "cancel",
		    setOf(
      			ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 93, 22)
      		)
      	)
    }

internal val Res.string.color: StringResource by lazy {
      StringResource(
  			"string:color", 
        "color",
		    setOf(
      			ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 152, 21)
      		)
      	)
    }

/**
 * Offsets are not in declaration order: color_wheel starts at 116, right after cancel ends at 93 +
 * 22 = 115, and color follows at 152.
 */
internal val Res.string.color_wheel: StringResource by lazy {
      StringResource(
  			"string:color_wheel", 
        "color_wheel",
		    setOf(
      			ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 116, 35)
      		)
      	)
    }

/**
 * The longest entry, 617 long from offset 174, ends at 791, and lorem_title starts at 792.
 */
internal val Res.string.lorem_content: StringResource by lazy {
      StringResource(
  			"string:lorem_content", 
        "lorem_content",
		    setOf(
      			ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 174, 617)
      		)
      	)
    }

internal val Res.string.lorem_title: StringResource by lazy {
      StringResource(
  			"string:lorem_title", 
        "lorem_title",
		    setOf(
      			ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 792, 35)
      		)
      	)
    }

internal val Res.string.luminance: StringResource by lazy {
      StringResource(
  			"string:luminance", 
        "luminance",
		    setOf(
      			ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 828, 29)
      		)
      	)
    }

internal val Res.string.no_results_found: StringResource by lazy {
      StringResource(
  			"string:no_results_found", 
        "no_results_found",
		    setOf(
      			ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 858, 48)
      		)
      	)
    }

internal val Res.string.none: StringResource by lazy {
      StringResource(
  			"string:none", 
        "none",
		    setOf(
      			ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 907, 20)
      		)
      	)
    }

internal val Res.string.ok: StringResource by lazy {
      StringResource(
  			"string:ok", 
        "ok",
		    setOf(
      			ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 928, 14)
      		)
      	)
    }

internal val Res.string.transparency: StringResource by lazy {
      StringResource(
  			"string:transparency", 
        "transparency",
		    setOf(
      			ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 943, 36)
      		)
      	)
    }

/**
 * Keys match the bare key of each StringResource; a key already in the map is replaced, because
 * put overwrites.
 */
@InternalResourceApi
internal fun _collectCommonMainString0Resources(map: MutableMap<String, StringResource>) {
  map.put("action_bar_up_description", Res.string.action_bar_up_description)
  map.put("app_name", Res.string.app_name)
  map.put("cancel", Res.string.cancel)
  map.put("color", Res.string.color)
  map.put("color_wheel", Res.string.color_wheel)
  map.put("lorem_content", Res.string.lorem_content)
  map.put("lorem_title", Res.string.lorem_title)
  map.put("luminance", Res.string.luminance)
  map.put("no_results_found", Res.string.no_results_found)
  map.put("none", Res.string.none)
  map.put("ok", Res.string.ok)
  map.put("transparency", Res.string.transparency)
}
