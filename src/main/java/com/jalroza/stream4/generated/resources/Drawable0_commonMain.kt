/*
 * Declares one lazily built DrawableResource for each image file in the drawable folder, plus a
 * collector that registers all of them in a map the caller supplies. Each accessor pairs an id of
 * the form "drawable:<name>" with a single ResourceItem whose path is MD plus "drawable/" and the
 * file name, so the id and the path must match the file on disk. Res.allDrawableResources gets its
 * table from this collector.
 */
package com.jalroza.stream4.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Root prefix for every path below, with the same value as the private MD in Res.kt; for example
 * "${MD}drawable/check.xml" becomes
 * composeResources/com.jalroza.stream4.generated.resources/drawable/check.xml.
 */
private const val MD: String = "composeResources/com.jalroza.stream4.generated.resources/"

@OptIn(InternalResourceApi::class)
public val Res.drawable.arrow_back: DrawableResource by lazy { 
    DrawableResource(
      "drawable:arrow_back",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/arrow_back.xml", -1, -1),
    )
  )
 }

@OptIn(InternalResourceApi::class)
public val Res.drawable.arrow_downward: DrawableResource by lazy { 
    DrawableResource(
      "drawable:arrow_downward",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/arrow_downward.xml", -1, -1),
    )
  )
 }

@OptIn(InternalResourceApi::class)
public val Res.drawable.arrow_upward: DrawableResource by lazy { 
    DrawableResource(
      "drawable:arrow_upward",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/arrow_upward.xml", -1, -1),
    )
  )
 }

@OptIn(InternalResourceApi::class)
public val Res.drawable.cancel: DrawableResource by lazy { 
    DrawableResource(
      "drawable:cancel",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/cancel.xml", -1, -1),
    )
  )
 }

@OptIn(InternalResourceApi::class)
public val Res.drawable.check: DrawableResource by lazy { 
    DrawableResource(
      "drawable:check",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/check.xml", -1, -1),
    )
  )
 }

@OptIn(InternalResourceApi::class)
public val Res.drawable.close: DrawableResource by lazy { 
    DrawableResource(
      "drawable:close",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/close.xml", -1, -1),
    )
  )
 }

@OptIn(InternalResourceApi::class)
public val Res.drawable.default_icon: DrawableResource by lazy { 
    // This is the only drawable here backed by a PNG rather than an XML file, so its path ends in
    // .png.
    DrawableResource(
      "drawable:default_icon",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/default_icon.png", -1, -1),
    )
  )
 }

@OptIn(InternalResourceApi::class)
public val Res.drawable.error: DrawableResource by lazy { 
    DrawableResource(
      "drawable:error",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/error.xml", -1, -1),
    )
  )
 }

@OptIn(InternalResourceApi::class)
public val Res.drawable.info: DrawableResource by lazy { 
    DrawableResource(
      "drawable:info",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/info.xml", -1, -1),
    )
  )
 }

@OptIn(InternalResourceApi::class)
public val Res.drawable.preview: DrawableResource by lazy { 
    DrawableResource(
      "drawable:preview",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/preview.xml", -1, -1),
    )
  )
 }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
      map.put("arrow_back", Res.drawable.arrow_back)
    map.put("arrow_downward", Res.drawable.arrow_downward)
    map.put("arrow_upward", Res.drawable.arrow_upward)
    map.put("cancel", Res.drawable.cancel)
    map.put("check", Res.drawable.check)
    map.put("close", Res.drawable.close)
    map.put("default_icon", Res.drawable.default_icon)
    map.put("error", Res.drawable.error)
    map.put("info", Res.drawable.info)
    map.put("preview", Res.drawable.preview)
  }
