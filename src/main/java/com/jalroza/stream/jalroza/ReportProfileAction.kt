/*
 * Sends a profile report off the main thread, then shows a toast with the outcome.
 */
package com.jalroza.stream.jalroza

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LoungeFragment.reportProfile(uid: Int, k: String) {
    val res = withContext(Dispatchers.IO) { reportProfilePost(uid, k) }
    // Skips the toast if the fragment is detached; a null reply counts as failure.
    if (isAdded) Toast.makeText(requireContext(),
        if (res != null) "Reported. Thank you." else "Could not send report", Toast.LENGTH_SHORT).show()
}
