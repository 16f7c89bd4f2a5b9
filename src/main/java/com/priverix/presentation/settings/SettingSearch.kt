package com.priverix.presentation.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import com.jalroza.stream4.generated.resources.Res
import com.jalroza.stream4.generated.resources.no_results_found
import com.priverix.common.preference.DataPreferenceStore.Pref
import com.priverix.presentation.settings.Preference.PreferenceGroup
import com.priverix.presentation.settings.widget.TextPreferenceWidget
import kotlinx.collections.immutable.PersistentList
import org.jetbrains.compose.resources.stringResource

/** The setting's value, updated whenever it is written. */
@Composable
fun <T> Pref<T>.collectAsState(): State<T> {
    val changes = remember(this) { changes() }
    return changes.collectAsState(get())
}

/** One searchable section: its title, its preferences and where it opens. */
class SettingsData<T>(val title: String, val preferences: List<Preference>, val navigation: T)

/** A preference found by a search: the section it opens and the item it highlights there. */
class SearchResultItem(
    val title: String,
    val breadcrumbs: String,
    val highlightKey: String?,
    val navigation: Any,
)

/**
 * With a blank [query], [content]; else the preferences of [searchItems] whose title or subtitle
 * holds the query, or "No results found".
 */
@Composable
fun SettingSearchResults(
    query: String,
    onItemClick: (SearchResultItem) -> Unit,
    searchItems: @Composable () -> PersistentList<SettingsData<Int>>,
    nestedScrollConnection: NestedScrollConnection,
    content: @Composable () -> Unit,
) {
    if (query.isBlank()) {
        content()
        return
    }
    val results = searchItems().flatMap { section ->
        section.preferences.flatMap { p ->
            if (p is PreferenceGroup) p.preferenceItems.map { it to "${section.title} › ${p.title}" }
            else listOf(p to section.title)
        }.filter { (p, _) ->
            p !is Preference.PreferenceItem.InfoPreference && (p.title.contains(query.trim(), true) ||
                (p as? Preference.PreferenceItem<*>)?.subtitle?.contains(query.trim(), true) == true)
        }.map { (p, crumbs) -> SearchResultItem(p.title, crumbs, p.title, section.navigation as Any) }
    }
    Column(Modifier.nestedScroll(nestedScrollConnection)) {
        if (results.isEmpty()) {
            Text(
                stringResource(Res.string.no_results_found),
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(24.dp),
            )
        }
        results.forEach { item ->
            TextPreferenceWidget(title = item.title, subtitle = item.breadcrumbs, onClick = { onItemClick(item) })
        }
    }
}
