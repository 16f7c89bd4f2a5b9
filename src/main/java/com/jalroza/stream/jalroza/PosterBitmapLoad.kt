package com.jalroza.stream.jalroza

import android.graphics.Bitmap

// Loads the poster bitmap for setPoster.
private suspend fun JalrozaRemoteActivity.posterBitmapLoad(u: String?): Bitmap? = loadBitmap(u)
