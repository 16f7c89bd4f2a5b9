// Stand-in for the rewarded-ad SDK the app shows ads through (no ad network here): no ad is ever shown,
// so a rewarded ad always reports "not watched", and premium is unknown until something sets it.
package com.jalroza.stream.jalroza

import android.app.Activity

object JalrozaAds {
    @Volatile var premium: Boolean? = null

    fun showRewarded(act: Activity, done: (watched: Boolean) -> Unit) {
        act.runOnUiThread { done(false) }
    }
}
