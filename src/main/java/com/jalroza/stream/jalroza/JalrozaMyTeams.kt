package com.jalroza.stream.jalroza

import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Jalroza — "My Teams".
 *
 * Teams are stored server-side in the existing interests list, namespaced as
 * "team:<name>". Every other interest stays untouched.
 */
object JalrozaMyTeams {

    private const val PREFIX = "team:"
    @Volatile var teams: List<String> = emptyList()
    @Volatile var others: List<String> = emptyList()
    // False after a failed read, when others may lack interests stored on the server.
    @Volatile private var loaded = false
    @JvmStatic var lastTry: Long = -10_000_000L

    fun load(done: () -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            val r = withContext(Dispatchers.IO) { JalrozaApi.get("/profile/interests", emptyMap()) }
            val arr = r?.optJSONArray("interests")
            val all = mutableListOf<String>()
            // A failed or empty response leaves both lists empty, and done still runs; after a
            // failed one, saving fails.
            if (arr != null) for (i in 0 until arr.length()) all.add(arr.optString(i))
            teams = all.filter { it.startsWith(PREFIX) }.map { it.removePrefix(PREFIX) }
            others = all.filter { !it.startsWith(PREFIX) }
            loaded = arr != null
            done()
        }
    }

    /** True when either text mentions one of the user's teams (case-insensitive). */
    fun matches(title: String, visible: String): Boolean {
        if (teams.isEmpty()) return false
        val t = title.lowercase(); val v = visible.lowercase()
        return teams.any { it.lowercase().let { tn -> t.contains(tn) || v.contains(tn) } }
    }

    fun pick(ctx: Context, names: List<String>, done: () -> Unit) {
        // Current teams are merged in so they show even when absent from names; blanks and
        // duplicates are dropped.
        JalrozaMyTeamsSheet.show(ctx, (names + teams).filter { it.isNotBlank() }.distinct().sorted(), teams, done)
    }

    internal fun onToggle(checked: BooleanArray, dialog: DialogInterface, which: Int, isChecked: Boolean) {
        checked[which] = isChecked
    }

    /** Saves the ticked teams plus a typed one (at least 2 chars), keeping all other interests. */
    internal fun onSave(
        list: List<String>,
        checked: BooleanArray,
        input: EditText,
        done: () -> Unit,
        ctx: Context,
        dialog: DialogInterface,
        which: Int
    ) {
        val chosen = ArrayList<String>()
        for (i in 0 until list.size) if (checked[i]) chosen.add(list[i])
        val typed = input.text.toString().trim()
        // Typed text counts only after trimming, from two characters, and if not already ticked.
        if (typed.length >= 2 && !chosen.contains(typed)) chosen.add(typed)
        // Starting from the non-team interests sends them back unchanged alongside the team keys.
        val keys = ArrayList<String>(others)
        // Each name is cut to 30 characters before prefixing, so a 40-character name is stored as
        // "team:" plus its first 30.
        for (c in chosen) keys.add(PREFIX + c.take(30))
        CoroutineScope(Dispatchers.Main).launch {
            // Sent without the other interests read, the list would erase them on the server.
            val r = if (!loaded) null else withContext(Dispatchers.IO) { JalrozaApi.put("/profile/interests", mapOf("interests" to keys)) }
            // Teams change only when the server answers ok: true; on failure the old list stays
            // and done is not called.
            if (r != null && r.optBoolean("ok", false)) {
                teams = chosen.map { it.take(30) }
                done()
            } else {
                Toast.makeText(ctx, "Could not save teams", Toast.LENGTH_SHORT).show()
            }
        }
    }

}
