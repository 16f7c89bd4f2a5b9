package com.jalroza.stream.ui.player.live

import android.content.Context
import android.util.AttributeSet
import androidx.media3.ui.DefaultTimeBar

/** The player's timeline (exo_progress); the player skin reads its place and recolours it. */
open class LivePreviewTimeBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    DefaultTimeBar(context, attrs)
