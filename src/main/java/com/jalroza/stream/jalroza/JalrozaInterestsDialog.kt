package com.jalroza.stream.jalroza

import android.app.AlertDialog
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * My interests (the settings interests card): tick what the home order should follow, saved to
 * /profile/interests with the "team:" entries kept; "My teams" picks teams from the live events.
 */
object JalrozaInterestsDialog {
    /** The genres onboarding's theme bubbles stand for. */
    private val CHOICES = listOf("Action", "Epic", "Sci-fi", "Thriller", "Drama", "Mystery", "Horror", "Anime", "Live", "Reality", "Biopic", "Show")

    fun show(act: FragmentActivity) {
        act.lifecycleScope.launch {
            val res = JalrozaApi.get("/profile/interests")
            val arr = res?.optJSONArray("interests")
            if (arr == null) { Toast.makeText(act, "No connection", Toast.LENGTH_SHORT).show(); return@launch }
            val all = (0 until arr.length()).map { arr.optString(it) }
            val checked = BooleanArray(CHOICES.size) { CHOICES[it] in all }
            tvHook(AlertDialog.Builder(act)
                .setTitle("My interests")
                .setMultiChoiceItems(CHOICES.toTypedArray(), checked) { _, i, on -> checked[i] = on }
                .setPositiveButton("Save") { _, _ ->
                    val keep = all.filter { it !in CHOICES }
                    val picks = CHOICES.filterIndexed { i, _ -> checked[i] }
                    act.lifecycleScope.launch {
                        val r = JalrozaApi.put("/profile/interests", mapOf("interests" to keep + picks))
                        Toast.makeText(act, if (r?.optBoolean("ok") == true) "Interests saved" else "Could not save interests", Toast.LENGTH_SHORT).show()
                    }
                }
                .setNeutralButton("My teams") { _, _ ->
                    act.lifecycleScope.launch {
                        val l = JalrozaLive.list()
                        val names = l?.let { it.live + it.upcoming + it.finished }.orEmpty().flatMap { listOf(it.teamA, it.teamB) }
                        JalrozaMyTeams.load { JalrozaMyTeams.pick(act, names) {
                            Toast.makeText(act, "Teams saved", Toast.LENGTH_SHORT).show()
                        } }
                    }
                }
                .setNegativeButton("Cancel", null)
                .show())
        }
    }
}
