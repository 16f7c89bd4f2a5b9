/*
 * Renders a list of Preference entries as one lazy list. Groups are flattened into a header row
 * followed by their items, each item paired with its group's enabled flag, and
 * PreferenceItemWidget picks a widget by item type. Switch, slider and list items read their Pref
 * through collectAsState and write back only when onValueChanged returns true. Multi-select items
 * write the toggled set directly. A one-time highlight key from SearchableSettings names an item
 * by title, which the list scrolls to and tints.
 */
package com.priverix.presentation.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.jalroza.stream4.compose.WhiteFilterChip
import com.jalroza.stream4.generated.resources.Res
import com.jalroza.stream4.generated.resources.cancel
import com.priverix.material.BaseSliderItem
import com.priverix.material.SettingsItemsPaddings
import com.priverix.presentation.settings.Preference.PreferenceGroup
import com.priverix.presentation.settings.Preference.PreferenceItem
import com.priverix.presentation.settings.widget.TextPreferenceWidget
import org.jetbrains.compose.resources.stringResource

/**
 * The preferences of a screen, groups under their titles. The item named by
 * [SearchableSettings.highlightKey] is scrolled to and shown selected; the key is used once.
 */
@Composable
fun PreferenceScreen(preferences: List<Preference>, modifier: Modifier = Modifier) {
    // remember runs this block only on first composition, so the shared key is read and cleared
    // once; later recompositions keep the same highlight, and a screen opened afterwards finds the
    // key null.
    val highlight = remember { SearchableSettings.highlightKey.also { SearchableSettings.highlightKey = null } }
    // Example: [Group A(x, y), z] becomes [(A, true), (x, A.enabled), (y, A.enabled), (z, true)].
    // Row indices equal LazyColumn item indices, which the scroll below relies on. A top-level
    // item gets true, so only its own flag counts.
    val rows = preferences.flatMap { p ->
        if (p is PreferenceGroup) listOf<Pair<Preference, Boolean>>(p to true) + p.preferenceItems.map { it to p.enabled }
        else listOf(p to true)
    }
    val listState = rememberLazyListState()
    // Keyed on highlight, which stays fixed, so this runs once; a null highlight matches no title,
    // index is -1 and nothing scrolls.
    LaunchedEffect(highlight) {
        // Group headers are skipped, so a group whose title matches is never the target; if item
        // titles repeat, the first match wins.
        val index = rows.indexOfFirst { it.first !is PreferenceGroup && it.first.title == highlight }
        if (index >= 0) listState.scrollToItem(index)
    }
    LazyColumn(modifier, state = listState) {
        // Rows are identified by index, so inserting or removing preferences shifts which row each
        // position holds.
        items(rows.size) { i ->
            val (pref, groupEnabled) = rows[i]
            if (pref is PreferenceGroup) {
                Text(
                    pref.title,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 20.dp, bottom = 4.dp),
                )
            } else if (pref is PreferenceItem<*>) {
                // Every item whose title equals the key is tinted, even when several share it,
                // though only the first is scrolled to.
                val highlighted = pref.title == highlight
                Column(
                    Modifier
                        .background(if (highlighted) MaterialTheme.colorScheme.primary.copy(alpha = 0.18f) else Color.Transparent)
                        .semantics { selected = highlighted }
                ) {
                    // An item is enabled only when both it and its group are.
                    PreferenceItemWidget(pref, groupEnabled && pref.enabled)
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> PreferenceItemWidget(item: PreferenceItem<T>, enabled: Boolean) {
    when (item) {
        is PreferenceItem.SwitchPreference -> {
            val checked by item.pref.collectAsState()
            // onValueChanged acts as a veto: if it returns false nothing is stored, and since
            // checked comes from the Pref, the switch shows the old state again.
            val toggle = { value: Boolean -> if (item.onValueChanged(value)) item.pref.set(value) }
            // Tapping the row passes !checked to the same toggle, so the row and the switch share
            // one path.
            TextPreferenceWidget(item.title, item.subtitle, item.icon, enabled = enabled, onClick = { toggle(!checked) }) {
                Switch(checked = checked, onCheckedChange = toggle, enabled = enabled)
            }
        }
        is PreferenceItem.SliderPreference -> {
            // The shown value comes from the Pref, so after a vetoed change the slider returns to
            // the stored number.
            val value by item.pref.collectAsState()
            BaseSliderItem(
                value = value,
                valueRange = item.range,
                onChange = { if (item.onValueChanged(it)) item.pref.set(it) },
                label = item.title,
                showValue = value.toString(),
                modifier = Modifier.padding(horizontal = SettingsItemsPaddings.horizontal, vertical = SettingsItemsPaddings.vertical),
                icon = item.icon,
                subtitle = item.subtitle,
                enabled = enabled,
            )
        }
        is PreferenceItem.ListPreference<*> -> ListPreferenceWidget(item, enabled)
        is PreferenceItem.MultiSelectListPreference<*> -> MultiSelectWidget(item, enabled)
        is PreferenceItem.TextPreference ->
            TextPreferenceWidget(item.title, item.subtitle, item.icon, enabled = enabled, onClick = item.onClick)
        is PreferenceItem.CustomPreference -> item.content()
        is PreferenceItem.InfoPreference -> Text(
            item.title,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = SettingsItemsPaddings.horizontal, vertical = SettingsItemsPaddings.vertical),
        )
    }
}

@Composable
private fun <T> ListPreferenceWidget(item: PreferenceItem.ListPreference<T>, enabled: Boolean) {
    // value follows the Pref, so a write from anywhere updates the shown label.
    val value by item.pref.collectAsState()
    // open is kept with remember, not rememberSaveable, so an open dialog is not restored after a
    // configuration change.
    var open by remember { mutableStateOf(false) }
    // A value missing from entries is shown as its own toString text.
    val current = item.entries[value] ?: value.toString()
    // A %s in the subtitle is replaced by the current label, and with no subtitle the label alone
    // is shown.
    TextPreferenceWidget(
        item.title,
        item.subtitle?.replace("%s", current) ?: current,
        item.icon,
        enabled = enabled,
        onClick = { open = true },
    )
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            title = { Text(item.title) },
            text = {
                Column {
                    // Optional extra content is drawn above the choices.
                    item.content?.invoke()
                    // Choices appear in the map's iteration order; picking one closes the dialog
                    // first and then writes only if onValueChanged agrees, which is also called
                    // when the current value is picked again.
                    item.entries.forEach { (key, label) ->
                        Row(
                            Modifier.selectable(selected = key == value, onClick = {
                                open = false
                                if (item.onValueChanged(key)) item.pref.set(key)
                            }).padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null because the row's selectable handles the click, so
                            // the whole row is the target and the radio only shows the state.
                            RadioButton(selected = key == value, onClick = null)
                            Text(label, Modifier.padding(start = 12.dp))
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { open = false }) { Text(stringResource(Res.string.cancel)) }
            },
        )
    }
}

/**
 * FlowRow needs the ExperimentalLayoutApi opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> MultiSelectWidget(item: PreferenceItem.MultiSelectListPreference<T>, enabled: Boolean) {
    // selected is the stored set, and each chip tests membership in it.
    val selected by item.pref.collectAsState()
    Column(Modifier.padding(horizontal = SettingsItemsPaddings.horizontal, vertical = SettingsItemsPaddings.vertical)) {
        // onClick is null here, so the title row does nothing and only the chips change the value.
        TextPreferenceWidget(item.title, item.subtitle, item.icon, enabled = enabled, onClick = null)
        Spacer(Modifier.height(4.dp))
        FlowRow {
            item.entries.forEach { (key, label) ->
                WhiteFilterChip(selected = key in selected, label = label, enabled = enabled) {
                    // Toggles against the set read at composition: with {A}, tapping B writes {A,
                    // B} and tapping A writes {}; there is no onValueChanged check.
                    item.pref.set(if (key in selected) selected - key else selected + key)
                }
                // padding(end) on an empty Spacer gives it 6 dp of width, which spaces the chips
                // apart.
                Spacer(Modifier.padding(end = 6.dp))
            }
        }
    }
}
