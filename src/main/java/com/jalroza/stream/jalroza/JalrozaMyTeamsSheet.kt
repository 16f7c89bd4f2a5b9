package com.jalroza.stream.jalroza

import android.app.AlertDialog
import android.content.Context
import android.widget.EditText

/** The My Teams picker: tick teams from the list or type one; Save goes through JalrozaMyTeams.onSave. */
object JalrozaMyTeamsSheet {
    fun show(ctx: Context, names: List<String>, selected: List<String>, done: () -> Unit) {
        val checked = BooleanArray(names.size) { names[it] in selected }
        val input = EditText(ctx).apply { hint = "Or type a team" }
        tvHook(AlertDialog.Builder(ctx)
            .setTitle("My teams")
            .setMultiChoiceItems(names.toTypedArray(), checked) { d, which, on -> JalrozaMyTeams.onToggle(checked, d, which, on) }
            .setView(input)
            .setPositiveButton("Save") { d, which -> JalrozaMyTeams.onSave(names, checked, input, done, ctx, d, which) }
            .setNegativeButton("Cancel", null)
            .show())
    }
}
