/*
 * Shows a card with the size of the app cache, the free space on external storage, and a button
 * that deletes cache entries. cache is measured once when the card is first composed. free is
 * keyed on cache, so it is read again each time cache changes. The click handler deletes every
 * top-level cache entry whose name is not in KEEP, then measures again, and the new value
 * refreshes both numbers.
 */
package com.jalroza.stream.jalroza

import android.os.Environment
import android.os.StatFs
import android.text.format.Formatter

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.io.File

private val KEEP = setOf("http_cache", "CronetEngine")   // cache entries that are neither counted nor cleared
/**
 * Adds up file lengths recursively. listFiles returns null for unreadable paths, which counts as
 * 0.
 */
private fun sizeOf(f: File): Long =
    if (f.isFile) f.length() else (f.listFiles()?.sumOf { sizeOf(it) } ?: 0L)
private fun cacheBytes(dir: File): Long =
    dir.listFiles()?.filter { it.name !in KEEP }?.sumOf { sizeOf(it) } ?: 0L

@Composable
fun JalrozaStorageCard() {
    val ctx = LocalContext.current
    val acc = MaterialTheme.colorScheme.primary
    val ink = MaterialTheme.colorScheme.onBackground
    val shape = RoundedCornerShape(20.dp)
    // The directory walk runs right here, during composition.
    var cache by remember { mutableStateOf(cacheBytes(ctx.cacheDir)) }
    // Any exception gives 0, which hides the free-space line below.
    val free = remember(cache) {
        try { StatFs(Environment.getExternalStorageDirectory().path).availableBytes }
        catch (_: Exception) { 0L }
    }

    Column(
        Modifier.fillMaxWidth().padding(16.dp)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceContainer)
            .border(1.dp, acc.copy(alpha = .25f), shape)
            .padding(18.dp)
    ) {
        Text("STORAGE", fontSize = 11.tsp, color = acc, fontFamily = FontFamily.Monospace, letterSpacing = 1.4.sp)
        Text(Formatter.formatFileSize(ctx, cache),
             fontSize = 26.sp, color = ink, fontWeight = FontWeight.ExtraBold,
             modifier = Modifier.padding(top = 6.dp))
        Text("Cache. Safe to clear, downloads and login are not touched.",
             fontSize = 12.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
             modifier = Modifier.padding(top = 3.dp))
        // Shown only when the free-space figure is above zero.
        if (free > 0) Text("FREE ON DEVICE  " + Formatter.formatFileSize(ctx, free),
             fontSize = 11.tsp, color = MaterialTheme.colorScheme.onSurfaceVariant, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(top = 12.dp))

        Text("CLEAR CACHE",
             fontSize = 12.sp, fontWeight = FontWeight.Medium, color = MaterialTheme.colorScheme.background, fontFamily = FontFamily.Monospace, letterSpacing = 1.sp,
             modifier = Modifier.padding(top = 14.dp)
                 .clip(RoundedCornerShape(12.dp)).background(ink).tvFocus()
                 .clickable {
                     // Each deletion has its own try, so one failure does not stop the rest. A
                     // partial delete is not reported.
                     ctx.cacheDir.listFiles()?.filter { it.name !in KEEP }?.forEach { try { it.deleteRecursively() } catch (_: Exception) {} }
                     // Setting cache triggers recomposition and a new read of free space.
                     cache = cacheBytes(ctx.cacheDir)
                 }
                 .padding(horizontal = 18.dp, vertical = 12.dp))
    }
}
