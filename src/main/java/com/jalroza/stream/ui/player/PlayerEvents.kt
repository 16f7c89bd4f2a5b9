package com.jalroza.stream.ui.player

/** Who asked the player to act. */
enum class PlayerEventSource { UI }

/** Commands the player's controls, the sponsor overlays and the TV remote send. */
enum class CSPlayerEvent { Pause, Play, PlayPauseToggle }
