package com.jalroza.stream.jalroza

// Startup state refresh; a failed refresh is ignored.
private suspend fun refreshQuietly() {
    // Catches Exception only; Error subclasses still propagate.
    try {
        JalrozaProfiles.refresh()
    } catch (e: Exception) {
    }
}
