/*
 * Sends the chosen interests to the profile endpoint off the main thread and shows a long toast if
 * saving fails.
 */
package com.jalroza.stream.jalroza

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Suspend body of the interestsScreen coroutine that saves the chosen interests. */
internal suspend fun saveInterests(
    `fragment`: JalrozaOnboardingFragment,
    `chosen`: List<String>,
) {
                val res = withContext(Dispatchers.IO) { JalrozaApi.put("/profile/interests", mapOf("interests" to chosen)) }
                if (!fragment.isAdded) return
                // A null response or a missing or false ok flag counts as failure. Failure only
                // shows the toast.
                if (res == null || !res.optBoolean("ok")) Toast.makeText(fragment.context, "Could not save your picks. You can change them later.", Toast.LENGTH_LONG).show()
            
}
