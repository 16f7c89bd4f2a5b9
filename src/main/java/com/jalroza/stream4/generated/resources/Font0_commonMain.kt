/*
 * Declares one lazily built FontResource for each font file in the font folder, covering twelve
 * weights and styles of the productsans family, plus a collector that registers all of them in a
 * map the caller supplies. Each accessor pairs an id of the form "font:<name>" with a single
 * ResourceItem whose path is MD plus "font/" and the .ttf file name. Res.allFontResources is
 * filled by this collector, so a new font file needs both a new accessor and a new put before it
 * appears in that table.
 */
package com.jalroza.stream4.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * This prefix has the same value as in the drawable and Res files; a font path becomes, for
 * example, composeResources/com.jalroza.stream4.generated.resources/font/productsans_bold.ttf.
 */
private const val MD: String = "composeResources/com.jalroza.stream4.generated.resources/"

/**
 * The lazy delegate builds the resource on first access and returns that same instance afterwards,
 * so every caller and the collector share one object per font.
 */
@OptIn(InternalResourceApi::class)
public val Res.font.productsans_black: FontResource by lazy { 
    FontResource(
      "font:productsans_black",
    setOf(
      ResourceItem(setOf(), "${MD}font/productsans_black.ttf", -1, -1),
    )
  )
 }

/**
 * Each italic style is its own file and its own entry, not a flag on the upright font.
 */
@OptIn(InternalResourceApi::class)
public val Res.font.productsans_blackitalic: FontResource by lazy { 
    FontResource(
      "font:productsans_blackitalic",
    setOf(
      ResourceItem(setOf(), "${MD}font/productsans_blackitalic.ttf", -1, -1),
    )
  )
 }

@OptIn(InternalResourceApi::class)
public val Res.font.productsans_bold: FontResource by lazy { 
    FontResource(
      "font:productsans_bold",
    setOf(
      ResourceItem(setOf(), "${MD}font/productsans_bold.ttf", -1, -1),
    )
  )
 }

@OptIn(InternalResourceApi::class)
public val Res.font.productsans_bolditalic: FontResource by lazy { 
    FontResource(
      "font:productsans_bolditalic",
    setOf(
      ResourceItem(setOf(), "${MD}font/productsans_bolditalic.ttf", -1, -1),
    )
  )
 }

@OptIn(InternalResourceApi::class)
public val Res.font.productsans_italic: FontResource by lazy { 
    FontResource(
      "font:productsans_italic",
    setOf(
      ResourceItem(setOf(), "${MD}font/productsans_italic.ttf", -1, -1),
    )
  )
 }

@OptIn(InternalResourceApi::class)
public val Res.font.productsans_light: FontResource by lazy { 
    FontResource(
      "font:productsans_light",
    setOf(
      ResourceItem(setOf(), "${MD}font/productsans_light.ttf", -1, -1),
    )
  )
 }

@OptIn(InternalResourceApi::class)
public val Res.font.productsans_lightitalic: FontResource by lazy { 
    FontResource(
      "font:productsans_lightitalic",
    setOf(
      ResourceItem(setOf(), "${MD}font/productsans_lightitalic.ttf", -1, -1),
    )
  )
 }

@OptIn(InternalResourceApi::class)
public val Res.font.productsans_medium: FontResource by lazy { 
    FontResource(
      "font:productsans_medium",
    setOf(
      ResourceItem(setOf(), "${MD}font/productsans_medium.ttf", -1, -1),
    )
  )
 }

@OptIn(InternalResourceApi::class)
public val Res.font.productsans_mediumitalic: FontResource by lazy { 
    FontResource(
      "font:productsans_mediumitalic",
    setOf(
      ResourceItem(setOf(), "${MD}font/productsans_mediumitalic.ttf", -1, -1),
    )
  )
 }

/**
 * This is the plain upright weight; its italic counterpart is named productsans_italic, not
 * productsans_regularitalic.
 */
@OptIn(InternalResourceApi::class)
public val Res.font.productsans_regular: FontResource by lazy { 
    FontResource(
      "font:productsans_regular",
    setOf(
      ResourceItem(setOf(), "${MD}font/productsans_regular.ttf", -1, -1),
    )
  )
 }

@OptIn(InternalResourceApi::class)
public val Res.font.productsans_thin: FontResource by lazy { 
    FontResource(
      "font:productsans_thin",
    setOf(
      ResourceItem(setOf(), "${MD}font/productsans_thin.ttf", -1, -1),
    )
  )
 }

@OptIn(InternalResourceApi::class)
public val Res.font.productsans_thinitalic: FontResource by lazy { 
    FontResource(
      "font:productsans_thinitalic",
    setOf(
      ResourceItem(setOf(), "${MD}font/productsans_thinitalic.ttf", -1, -1),
    )
  )
 }

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
      map.put("productsans_black", Res.font.productsans_black)
    map.put("productsans_blackitalic", Res.font.productsans_blackitalic)
    map.put("productsans_bold", Res.font.productsans_bold)
    map.put("productsans_bolditalic", Res.font.productsans_bolditalic)
    map.put("productsans_italic", Res.font.productsans_italic)
    map.put("productsans_light", Res.font.productsans_light)
    map.put("productsans_lightitalic", Res.font.productsans_lightitalic)
    map.put("productsans_medium", Res.font.productsans_medium)
    map.put("productsans_mediumitalic", Res.font.productsans_mediumitalic)
    map.put("productsans_regular", Res.font.productsans_regular)
    map.put("productsans_thin", Res.font.productsans_thin)
    map.put("productsans_thinitalic", Res.font.productsans_thinitalic)
  }
