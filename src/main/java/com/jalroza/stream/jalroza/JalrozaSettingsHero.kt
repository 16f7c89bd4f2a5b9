/*
 * Shows the profile card at the top of the settings screen and loads its data. loadHero calls
 * /auth/me, /credits and /style on the IO dispatcher and folds the results into one HeroData.
 * JalrozaSettingsHero runs loadHero in a LaunchedEffect keyed on whether a token is present, then
 * resolves the avatar through the JalrozaPhotos cache. The loaded data and avatar bitmap live in
 * remembered state, and the layout shows fallbacks such as "-" and an initial until they arrive.
 * HeroChip and HeroStat are layout helpers for the badges and the three equal-width stat tiles.
 */
package com.jalroza.stream.jalroza

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Locale

// Profile hero for the settings screen: a gradient-washed hero with the
// user's avatar, name, plan chips, and a Credits / Plan / Watched stats row.
// It fetches its own data from /auth/me, /credits, and /style.

// Fetches the hero's data on the IO dispatcher. Returns null when the
// profile load fails.
private suspend fun loadHero(): HeroData? = withContext(Dispatchers.IO) {
    // If this request fails or the body has no user object, the whole load returns null and the
    // hero shows no profile. /credits and /style are only called after this succeeds.
    val me = JalrozaApi.get("/auth/me") ?: return@withContext null
    val user = me.optJSONObject("user") ?: return@withContext null
    val plan = user.optJSONObject("plan")
    // Premium needs all three conditions: a plan object, a slug of premium or family, and
    // isDefault not true. A missing isDefault counts as false.
    val premium = plan != null && plan.optString("slug") in setOf("premium", "family") &&
        !plan.optBoolean("isDefault", false)
    val until = try {
        val f = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // Only the first 10 characters, the yyyy-MM-dd part, are parsed, so any trailing time is
        // ignored. A missing plan or endsAt gives an empty string, which parse rejects with an
        // exception; the catch below turns that into an empty until.
        val d = f.parse(plan?.optString("endsAt")?.take(10).orEmpty())
        // until is filled only for premium plans, formatted as day number and short month name. A
        // free plan gets an empty string even when its date is valid.
        if (premium && d != null) SimpleDateFormat("d MMM", Locale.US).format(d) else ""
    } catch (_: Exception) { "" }

    // /credits may wrap its body in "data"; the balance is read from a
    // top-level "balance", a "credits" object, or a "credits" number.
    var credits = -1
    // -1 marks an unknown balance, and the stats row shows "-" for any negative value. A null
    // response leaves credits at -1.
    val root = JalrozaApi.get("/credits")
    (root?.optJSONObject("data") ?: root)?.let { c ->
        credits = when {
            // The first matching shape wins, so a top-level balance is used even when a credits
            // field is also present. optInt falls back to -1 when the value is not a number.
            c.has("balance") -> c.optInt("balance", -1)
            c.optJSONObject("credits") != null -> c.optJSONObject("credits")!!.optInt("balance", -1)
            c.has("credits") -> c.optInt("credits", -1)
            else -> -1
        }
    }

    // A failed /style call or a missing streak gives 0, which hides the streak chip.
    val streak = JalrozaApi.get("/style")?.optInt("streak", 0) ?: 0
    // isNull is true for both a missing avatarPath and an explicit JSON null, so either becomes an
    // empty path and no photo is fetched. A missing stats object counts as 0 titles.
    HeroData(
        name = user.optString("name"),
        premium = premium,
        plan = plan?.optString("name", "Free") ?: "Free",
        until = until,
        credits = credits,
        titles = user.optJSONObject("stats")?.optInt("titles", 0) ?: 0,
        avatar = if (user.isNull("avatarPath")) "" else user.optString("avatarPath"),
        streak = streak,
    )
}

@Composable
fun JalrozaSettingsHero() {
    // Both states survive recomposition but start null on first entry, so the layout below renders
    // its fallbacks until loadHero returns.
    var data by remember { mutableStateOf<HeroData?>(null) }
    var avatarBmp by remember { mutableStateOf<Bitmap?>(null) }
    // Read on every composition, and the activity's return (as from signing in) recomposes the hero
    // through its lifecycle state; keying the effect on it reloads the profile when the user signs in.
    LocalLifecycleOwner.current.lifecycle.currentStateAsState().value
    // A blank token means signed out. This value is the LaunchedEffect key, so a change in either
    // direction restarts the effect.
    val signedOut = JalrozaApi.token.isBlank()

    LaunchedEffect(signedOut) {
        if (!signedOut) {
            // When loadHero returns null, data becomes null and the avatar path below is empty, so
            // nothing is fetched.
            data = loadHero()
            // Use the cached avatar, or fetch it and re-read the cache
            // once the fetch completes.
            val path = data?.avatar.orEmpty()
            if (path.isNotBlank()) {
                // A cache hit shows the photo at once; a null result means the photo still has to
                // be fetched.
                avatarBmp = JalrozaPhotos.cached(path)
                if (avatarBmp == null) {
                    JalrozaPhotos.fetch(path) { avatarBmp = JalrozaPhotos.cached(path) }
                }
            }
        }
    }

    val S = MaterialTheme.colorScheme
    val fg = S.onBackground
    val muted = S.onSurfaceVariant
    val primary = S.primary
    val mono = FontFamily.Monospace
    // A local copy of the delegated state lets Kotlin smart-cast it, so hero.until can be read
    // after the premium check without another null check.
    val hero = data

    // The click acts only while signed out. When signed in, a tap does nothing, and a null
    // requestLogin is skipped.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(24.dp))
            .height(300.dp).tvFocus()
            // Signed out: tapping the hero asks for login.
            .clickable { if (signedOut) JalrozaAuthGate.requestLogin?.invoke() },
    ) {
        // Base tint, a top-right glow, and a fade into the background.
        Box(Modifier.fillMaxSize().background(S.surfaceContainer))
        // An x of positive infinity puts the glow's centre on the box's right edge and y 0 puts it
        // at the top, so the glow sits in the top-right corner. The 700 radius is in pixels, not
        // dp.
        Box(
            Modifier.fillMaxSize().background(
                Brush.radialGradient(
                    colors = listOf(primary.copy(alpha = 0.85f), Color.Transparent),
                    center = Offset(Float.POSITIVE_INFINITY, 0f),
                    radius = 700f,
                )
            )
        )
        // The top 35% stays clear and the rest fades into the screen background, so the text at
        // the bottom sits on a near-solid colour.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0.35f to Color.Transparent,
                    1.0f to S.background,
                )
            )
        )

        // Bottom arrangement pins the avatar row and the stats row to the lower edge of the 300dp
        // box.
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Bottom) {
            Row(verticalAlignment = Alignment.Bottom) {
                // Profile picture: a sweep-gradient ring around the avatar.
                // It shows the cached photo and falls back to an initial.
                Box(
                    Modifier.size(76.dp).clip(CircleShape).background(
                        Brush.sweepGradient(listOf(primary, primary.copy(alpha = 0.35f), primary))
                    ).padding(3.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The outer box's 3dp padding leaves a 70dp inner circle, so the sweep
                    // gradient shows only as a 3dp ring.
                    Box(
                        Modifier.fillMaxSize().clip(CircleShape).background(S.surfaceVariant),
                        contentAlignment = Alignment.Center,
                    ) {
                        val bmp = avatarBmp
                        if (bmp != null) {
                            Image(bmp.asImageBitmap(), null, Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop)
                        } else {
                            // The fallback initial is the first character of a non-blank name,
                            // uppercased, so a name starting with lowercase m shows M. A blank or
                            // missing name shows V.
                            Text(hero?.name?.ifBlank { null }?.take(1)?.uppercase() ?: "V",
                                color = fg, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
                        }
                    }
                }

                Column(Modifier.padding(start = 14.dp, bottom = 4.dp)) {
                    // maxLines = 1 keeps a long name on a single line so the chips and stats keep
                    // their place.
                    Text((hero?.name?.ifBlank { null } ?: "Jalroza").uppercase(), color = fg,
                        fontSize = 32.sp, fontWeight = FontWeight.ExtraBold,
                        maxLines = 1)
                    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top) {
                        if (signedOut) {
                            HeroChip("TAP TO SIGN IN", null, fg, fg.copy(alpha = 0.25f))
                        } else {
                            // No branch matches while hero is null, so no plan chip appears during
                            // loading or after a failed load.
                            when {
                                hero?.premium == true -> HeroChip("PREMIUM", primary, S.onPrimary, primary)
                                hero != null -> HeroChip("FREE", null, fg, fg.copy(alpha = 0.25f))
                            }
                            val s = hero?.streak ?: 0
                            // The streak chip appears only for a positive streak. A streak of 0,
                            // which is also the fallback for a failed /style call, hides it.
                            if (s > 0) HeroChip("STREAK $s", null, fg, fg.copy(alpha = 0.25f))
                        }
                    }
                }
            }

            // Stats row.
            Row(Modifier.padding(top = 18.dp), horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top) {
                // A null hero or the -1 unknown marker shows "-", while a real balance of 0 shows
                // 0.
                HeroStat("Credits", hero?.credits?.takeIf { it >= 0 }?.toString() ?: "-", S.background, fg, muted, mono)
                // For a premium plan with a blank until, as when endsAt fails to parse, the label
                // still reads Premium until but the value is the plan name.
                HeroStat(if (hero?.premium == true) "Premium until" else "Plan",
                    if (hero?.premium == true && hero.until.isNotBlank()) hero.until else (hero?.plan ?: "-"),
                    S.background, fg, muted, mono)
                // "-" appears only while hero is null. A loaded profile without stats shows 0.
                HeroStat("Watched", hero?.titles?.toString() ?: "-",
                    S.background, fg, muted, mono)
            }
        }
    }
}

@Composable
private fun HeroChip(text: String, fill: Color?, color: Color, border: Color) {
    // The same shape clips the fill and draws the border, so both follow the rounded corners.
    val shape = RoundedCornerShape(8.dp)
    // A non-null fill draws a solid chip and ignores border. A null fill draws a 1dp outline in
    // the border colour instead. Padding comes after clip and fill, so it sits inside the chip.
    Text(
        text,
        modifier = Modifier
            .clip(shape)
            .then(if (fill != null) Modifier.background(fill)
                else Modifier.border(1.dp, border, shape))
            .padding(horizontal = 9.dp, vertical = 4.dp),
        color = color,
        fontSize = 11.tsp,
        fontFamily = FontFamily.Monospace,
        letterSpacing = 1.sp,
    )
}

/**
 * The RowScope receiver is what allows weight(1f), so the three stats split the row width equally
 * after the 10dp gaps.
 */
@Composable
private fun RowScope.HeroStat(
    label: String, value: String, bg: Color, fg: Color, muted: Color, mono: FontFamily,
) {
    val shape = RoundedCornerShape(14.dp)
    Column(
        Modifier.weight(1f).clip(shape).background(bg.copy(alpha = 0.5f))
            .border(1.dp, fg.copy(alpha = 0.14f), shape)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // The value sits above the label, and both are limited to one line, so a long plan name
        // does not grow the tile.
        Text(value, color = fg, fontSize = 17.sp, fontWeight = FontWeight.Medium,
            fontFamily = mono, maxLines = 1)
        Text(label, color = muted, fontSize = 12.sp, maxLines = 1)
    }
}
