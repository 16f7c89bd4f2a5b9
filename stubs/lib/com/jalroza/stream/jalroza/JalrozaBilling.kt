// Stand-in for the store's billing, which the shop buys through (no store here): every purchase answers unpaid,
// unless a test's own call sets `paid`, so every premium check stays in force.
package com.jalroza.stream.jalroza

import android.app.Activity

object JalrozaBilling {
    @Volatile var paid = false

    fun purchase(act: Activity, product: String, done: (paid: Boolean) -> Unit) {
        act.runOnUiThread { done(paid) }
    }
}
