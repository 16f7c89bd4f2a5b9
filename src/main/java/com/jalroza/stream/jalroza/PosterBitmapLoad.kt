package com.jalroza.stream.jalroza

import android.graphics.Bitmap

// Loads the poster bitmap for setPoster.
internal suspend fun JalrozaRemoteActivity.posterBitmapLoad(u: String?): Bitmap? = loadBitmap(u)
