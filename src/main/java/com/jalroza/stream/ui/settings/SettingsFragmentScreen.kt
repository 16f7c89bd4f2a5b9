/*
 * Builds the root settings screen as a Compose Screen object, driven by one fixed list of
 * sections, each pairing a title string, a navigation action id, an optional searchable screen, an
 * icon and subtitle string ids. Content stacks header cards, a search field and
 * SettingSearchResults, whose content block shows four sections as status tiles, the rest as a
 * list, then more cards and a build stamp. Search items come from generateSearchItems, which maps
 * each section that has a searchable screen to SettingsData carrying its navigation id. Search,
 * tile and list clicks all write the shared SearchableSettings.highlightKey and then navigate
 * through CommonActivity.activity: search clicks set the item's key, while tile and list clicks
 * set null. A single nested scroll connection lets the outer scrolling column move before any
 * inner scrollable content.
 */
package com.jalroza.stream.ui.settings

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.priverix.material.padding
import com.priverix.presentation.settings.SearchResultItem
import com.priverix.presentation.settings.SearchableSettings
import com.priverix.presentation.settings.SettingSearchResults
import com.priverix.presentation.settings.SettingsData
import com.priverix.presentation.settings.collectAsState
import com.priverix.presentation.settings.widget.TextPreferenceWidget
import com.jalroza.stream.CommonActivity
import com.jalroza.stream.R
import com.jalroza.stream.utils.UIHelper
import com.jalroza.stream.utils.UIHelper.navigate
import com.jalroza.stream.utils.txt
import com.jalroza.stream.jalroza.JalrozaApi
import com.jalroza.stream.jalroza.JalrozaAskCard
import com.jalroza.stream.jalroza.JalrozaAuthGate
import com.jalroza.stream.jalroza.JalrozaGoldPassCard
import com.jalroza.stream.jalroza.JalrozaSettingsFooter
import com.jalroza.stream.jalroza.JalrozaSettingsHero
import com.jalroza.stream.jalroza.JalrozaSettingsInterestsCard
import com.jalroza.stream.jalroza.JalrozaSettingsPremiumCard
import com.jalroza.stream.jalroza.JalrozaStorageCard
import com.jalroza.stream4.compose.TV
import com.jalroza.stream4.compose.Screen
import com.jalroza.stream4.compose.focusOutline
import com.jalroza.stream4.compose.isLayout
import com.jalroza.stream4.rememberAppSettings
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList

/**
 * As an object, it holds one shared instance, so screens and every composable below read the same
 * section list.
 */
object SettingsFragmentScreen : Screen {

    /**
     * Order here sets the order of list rows and of search groups; tiles look sections up by title
     * instead. Arguments are positional after the named ones: screen, icon, then subtitle ids.
     * Downloads and library pass a null screen, so generateSearchItems skips them and they never
     * appear in search. Each title is also the key that the tile list, the list filter and both
     * status switches compare against, so titles must stay distinct.
     */
    val screens = persistentListOf(
        SettingsNavigation(
            title = R.string.title_downloads,
            navigation = R.id.navigation_downloads,
            null,
            R.drawable.netflix_download,
            persistentListOf()
        ),
        SettingsNavigation(
            title = R.string.library,
            navigation = R.id.navigation_library,
            null,
            R.drawable.library_icon,
            persistentListOf()
        ),
        SettingsNavigation(
            R.string.category_general,
            R.id.action_navigation_global_to_navigation_settings_general,
            SettingsGeneralScreen,
            R.drawable.build_24px,
            persistentListOf(
                R.string.title_downloads,
                R.string.pref_category_links
            )
        ),
        SettingsNavigation(
            R.string.category_player,
            R.id.action_navigation_global_to_navigation_settings_player,
            SettingsPlayerScreen,
            R.drawable.play_arrow_24px,
            persistentListOf(
                R.string.pref_category_subtitles,
                R.string.pref_category_player_features,
                R.string.pref_category_gestures,
                R.string.pref_category_player_layout,
                R.string.pref_category_cache
            )
        ),
        SettingsNavigation(
            R.string.category_notifications,
            R.id.action_navigation_global_to_navigation_settings_notifications,
            SettingsNotificationsScreen,
            R.drawable.notifications_active_24px,
            persistentListOf()
        ),
        SettingsNavigation(
            R.string.category_appearance,
            R.id.action_navigation_global_to_navigation_settings_ui,
            SettingsUIScreen,
            R.drawable.format_paint_24px,
            persistentListOf(
                R.string.pref_category_looks,
                R.string.pref_category_ui_features,
                R.string.search_poster_img_des,
                R.string.poster_ui_settings
            )
        ),
        SettingsNavigation(
            R.string.category_backup_restore,
            R.id.action_navigation_global_to_navigation_settings_updates,
            SettingsUpdatesScreen,
            R.drawable.mobile_arrow_down_24px,
            persistentListOf(
                R.string.pref_category_backup
            )
        ),
        SettingsNavigation(
            R.string.category_account,
            R.id.action_navigation_global_to_navigation_settings_account,
            SettingsAccountScreen,
            R.drawable.encrypted_24px,
            persistentListOf(
                R.string.pref_category_accounts,
                R.string.pref_category_security
            )
        )
    )

    /**
     * The query state and scroll state are remembered here, so typing and scroll position survive
     * recomposition but not leaving the screen.
     */
    @Composable
    override fun Content() {
        val query = rememberTextFieldState()
        val scrollState = rememberScrollState()
        // Remembered once so the same connection object is passed to SettingSearchResults and to
        // the list column; it captures scrollState from this composition.
        val scrollConnection = remember {
            object : NestedScrollConnection {
                // Let the outer column scroll before the nested content does.
                override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                    // Signs flip twice. For a drag with available.y = -40, the column is asked to
                    // scroll by +40; if it can move only 25 more, dispatchRawDelta returns 25,
                    // which becomes -25, so Offset(0, -25) is reported as consumed and only -15
                    // reaches the child.
                    val consumed = -scrollState.dispatchRawDelta(-available.y)
                    return Offset(0f, consumed)
                }
            }
        }

        Scaffold {
            Column(
                modifier = Modifier.verticalScroll(scrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Spacer(Modifier.height(MaterialTheme.padding.small))
                val isLogged = JalrozaApi.token.isNotBlank()
                JalrozaSettingsHero()
                JalrozaAskCard()
                JalrozaGoldPassCard()
                Spacer(Modifier.height(MaterialTheme.padding.small))

                NeedsAttention()

                SettingsSearch(query)

                Spacer(Modifier.height(MaterialTheme.padding.small))

                // Reading query.text here makes Content recompose on each keystroke, which passes
                // the new text down to SettingSearchResults.
                val text = query.text.toString()

                // Wrapping the function reference in remember hands SettingSearchResults the same
                // reference on every recomposition.
                val searchItems = remember { ::generateSearchItems }

                // Remembered without keys, so one lambda instance serves every search result click
                // for the life of this composition.
                val onItemClick = remember {
                    { item: SearchResultItem ->
                        SearchableSettings.highlightKey = item.highlightKey
                        // generateSearchItems builds each SettingsData with an Int navigation id,
                        // so this cast matches items built there. If no activity is set, the safe
                        // call makes the click do nothing beyond setting the highlight key.
                        CommonActivity.activity?.navigate(item.navigation as Int)
                    }
                }

                // Receives the query text, the click handler, the item builder, the scroll
                // connection and, as its trailing block, the regular settings layout below.
                SettingSearchResults(text, onItemClick, searchItems, scrollConnection) {
                    Column(
                        modifier = Modifier,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Compact at-a-glance tiles for selected sections.
                        SettingsTiles()
                        Spacer(Modifier.height(18.dp))

                        // The remaining sections as a plain list.
                        Column(
                            modifier = Modifier
                                .nestedScroll(scrollConnection)
                                .padding(horizontal = 16.dp)
                                .clip(RoundedCornerShape(20.dp))
                                .background(MaterialTheme.colorScheme.surfaceContainer),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Drops exactly the four titles that SettingsTiles shows, leaving
                            // library, general, backup and account as rows in list order. A title
                            // added to one list and not the other would show a section twice or
                            // hide it.
                            screens.filter {
                                it.title != R.string.category_appearance &&
                                    it.title != R.string.category_notifications &&
                                    it.title != R.string.title_downloads &&
                                    it.title != R.string.category_player
                            }.forEach {
                                SettingsTab(it)
                            }
                        }

                        // These cards sit after the list, and the build stamp comes last in the
                        // scrolling column.
                        Column(
                            modifier = Modifier.padding(top = 12.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            JalrozaSettingsInterestsCard()
                            JalrozaSettingsPremiumCard()
                            JalrozaStorageCard()
                            JalrozaSettingsFooter()
                            BuildStamp()
                        }
                    }
                }
            }
        }
    }

    private fun onLoginStateChanged(logged: Boolean) {
        if (!logged) JalrozaAuthGate.requestLogin?.invoke()
    }

    /**
     * Composable because stringResource needs a composition to resolve each section title. A
     * section is kept only when both its screen and that screen's getPreferences result are
     * non-null; mapNotNull drops the rest without error.
     */
    @Composable
    fun generateSearchItems(): PersistentList<SettingsData<Int>> {
        return screens.mapNotNull { navigation ->
            navigation.screen?.getPreferences()?.let { preferences ->
                SettingsData(stringResource(navigation.title), preferences, navigation.navigation)
            }
        }.toPersistentList()
    }

    /**
     * Title, icon and subtitle entries are resource ids; navigation is an action or destination id
     * passed to navigate.
     */
    data class SettingsNavigation(
        val title: Int,
        val navigation: Int,
        val screen: SearchableSettings?,
        val icon: Int,
        val subtitle: PersistentList<Int>
    )

    /**
     * Focus drives the layout: the leading icon switches between search and back, the trailing
     * close icon appears, and side padding shrinks.
     */
    @Composable
    fun SettingsSearch(textFieldState: TextFieldState) {
        val textFieldFocusState = remember { mutableStateOf(false) }
        /**
         * Animates between 0 and 1 on focus change, so the padding below eases instead of jumping.
         */
        val animatedFocusState by animateFloatAsState(if (textFieldFocusState.value) 1f else 0f)
        val localFocusManager = LocalFocusManager.current
        val focusRequester = remember { FocusRequester() }
        val keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search)
        /**
         * Horizontal padding is 24dp minus 12dp times the animation value: 24dp unfocused, 12dp
         * focused, and 18dp halfway through.
         */
        TextField(
            textFieldState,
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = 24.dp - (12.dp * animatedFocusState),
                )
                .focusOutline(isLayout(TV), CircleShape)
                .onFocusChanged {
                    // hasFocus is true when the field or any child holds focus, so moving focus to
                    // one of its icon buttons still counts as focused.
                    textFieldFocusState.value = it.hasFocus
                }
                .focusRequester(focusRequester),
            placeholder = {
                Text(stringResource(R.string.search))
            },
            leadingIcon = {
                Crossfade(textFieldFocusState.value, label = "leftsearch") {
                    // Focused branch: back clears the whole buffer, replacing 0 through its length
                    // with nothing, then clears focus, which flips the icons back.
                    if (it) {
                        val onClick = remember(textFieldState, localFocusManager) {
                            fun() {
                                textFieldState.edit { replace(0, this.length, "") }
                                localFocusManager.clearFocus()
                            }
                        }
                        IconButton(
                            onClick = onClick
                        ) {
                            Icon(
                                Icons.AutoMirrored.Default.ArrowBack,
                                contentDescription = stringResource(R.string.back)
                            )
                        }
                    } else {
                        // Unfocused branch: the search icon moves focus into the field via the
                        // remembered requester, which switches this Crossfade to the back arrow.
                        val onClick = remember {
                            fun() {
                                focusRequester.requestFocus()
                            }
                        }
                        IconButton(
                            onClick = onClick
                        ) {
                            Icon(
                                Icons.Default.Search,
                                contentDescription = stringResource(R.string.search)
                            )
                        }
                    }
                }
            },
            trailingIcon = {
                Crossfade(textFieldFocusState.value, label = "rightsearch") {
                    // Close appears only while focused and empties the text without clearing
                    // focus, unlike the back arrow.
                    if (it) {
                        val onClick = remember(textFieldState) {
                            fun() {
                                textFieldState.edit { replace(0, this.length, "") }
                            }
                        }
                        IconButton(
                            onClick = onClick
                        ) {
                            Icon(
                                Icons.Default.Close,
                                contentDescription = stringResource(R.string.close)
                            )
                        }
                    }
                }
            },
            keyboardOptions = keyboardOptions,
            shape = CircleShape,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                cursorColor = MaterialTheme.colorScheme.onBackground,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
                focusedLeadingIconColor = MaterialTheme.colorScheme.onBackground,
                unfocusedLeadingIconColor = MaterialTheme.colorScheme.onBackground,
                focusedTrailingIconColor = MaterialTheme.colorScheme.onBackground,
                unfocusedTrailingIconColor = MaterialTheme.colorScheme.onBackground,
                focusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant,
                unfocusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant,
            ),
        )
        val controller = LocalSoftwareKeyboardController.current
        /**
         * Keyed on Unit, so it runs once; onDispose hides the software keyboard when the field
         * leaves composition, for example on navigating away.
         */
        DisposableEffect(Unit) {
            onDispose {
                controller?.hide()
            }
        }
    }

    /** Two-across tiles for selected settings sections, with a brief at-a-glance status. */
    @Composable
    fun SettingsTiles() {
        // Both settings flows are collected here, so a theme or notification change recomposes the
        // tiles with fresh status text.
        val theme by rememberAppSettings().ui.theme.collectAsState()
        val notifications by rememberAppSettings().notifications.master.collectAsState()
        // Titles are looked up in screens, and one missing from screens is dropped by mapNotNull
        // instead of failing.
        val tiles = listOf(
            R.string.category_appearance,
            R.string.category_notifications,
            R.string.title_downloads,
            R.string.category_player
        ).mapNotNull { t -> screens.firstOrNull { it.title == t } }
        val tileShape = RoundedCornerShape(18.dp)
        Column(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Four tiles chunk into two rows, appearance with notifications and downloads with
            // player; an odd count would leave one tile alone in the last row.
            tiles.chunked(2).forEach { row ->
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only appearance and notifications produce a status; downloads and player get
                    // null and show no status line.
                    row.forEach { entry ->
                        val statusText = when (entry.title) {
                            // Only the exact theme value "JalrozaEmber" reads as "Red"; any other
                            // value, including an unset one, reads as "Gold".
                            R.string.category_appearance ->
                                if (theme == "JalrozaEmber") "Red" else "Gold"
                            R.string.category_notifications ->
                                if (notifications) "On" else "Off"
                            else -> null
                        }
                        // Each tile takes weight 1 in its row, so tiles in a row share the width
                        // equally.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .clip(tileShape)
                                .background(MaterialTheme.colorScheme.surfaceContainer)
                                .border(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f), tileShape)
                                .clickable(onClick = remember(entry) {
                                    {
                                        // Null here means a key left by an earlier search click is
                                        // not carried into this navigation.
                                        SearchableSettings.highlightKey = null
                                        CommonActivity.activity?.navigate(entry.navigation)
                                    }
                                })
                                .padding(14.dp),
                        ) {
                            Image(
                                JalrozaChipPainter(
                                    painterResource(entry.icon),
                                    MaterialTheme.colorScheme.primary
                                ),
                                contentDescription = null,
                                modifier = Modifier.size(34.dp),
                            )
                            Text(
                                stringResource(entry.title),
                                modifier = Modifier.padding(top = 10.dp),
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // Keeps tiles without a status one line shorter instead of showing an
                            // empty label.
                            if (statusText != null) {
                                Text(
                                    statusText,
                                    color = MaterialTheme.colorScheme.primary,
                                    style = MaterialTheme.typography.labelMedium,
                                    fontFamily = FontFamily.Monospace,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects the same two settings as the tiles; the status switch matches SettingsTiles except
     * that the theme reads with a longer label.
     */
    @Composable
    fun SettingsTab(navigation: SettingsNavigation) {
        // Show the current value next to the row so settings read at a glance.
        val theme by rememberAppSettings().ui.theme.collectAsState()
        val notifications by rememberAppSettings().notifications.master.collectAsState()
        // Other titles get null, so the subtitle falls back to the joined subtitle ids.
        val statusText = when (navigation.title) {
            R.string.category_appearance ->
                if (theme == "JalrozaEmber") "Red theme" else "Gold theme"
            R.string.category_notifications ->
                if (notifications) "On" else "Off"
            else -> null
        }
        // Joined with the default comma separator: account shows its two category strings joined
        // by a comma, and an empty subtitle list joins to empty text.
        TextPreferenceWidget(
            title = stringResource(navigation.title),
            subtitle = statusText
                ?: navigation.subtitle
                    .map { stringResource(it) }
                    .joinToString(),
            icon = JalrozaChipPainter(
                painterResource(navigation.icon),
                MaterialTheme.colorScheme.primary
            ),
            iconTint = Color.Unspecified,
            onClick = remember(navigation) {
                // Same navigation path as a tile click: the highlight key is cleared, then the
                // section's navigation id is followed.
                fun() {
                    SearchableSettings.highlightKey = null
                    CommonActivity.activity?.navigate(navigation.navigation)
                }
            }
        )
    }

    /**
     * Shows and copies a version line made of a fixed version text, the commit hash when one is
     * found, and a formatted fixed timestamp.
     */
    @Composable
    fun BuildStamp() {
        // Computed once per composition, so the hash lookup and date formatting do not repeat on
        // recomposition.
        val (hash, built) = remember {
            val act = CommonActivity.activity
            // With no current activity the hash falls back to empty, and the hash with its bullet
            // is then left out below.
            val h = act?.let { com.jalroza.stream.utils.GitInfo.currentCommitHash(it) } ?: ""
            // Long date plus medium time in the default locale, with the zone set to UTC, so the
            // printed value does not shift with the device's zone.
            val f = java.text.SimpleDateFormat.getDateTimeInstance(
                java.text.DateFormat.LONG, java.text.DateFormat.MEDIUM, java.util.Locale.getDefault()
            ).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
            // Removes the literal "UTC" text if the chosen locale's pattern prints it, leaving the
            // remaining date and time text.
            h to f.format(java.util.Date(1794179171774L)).replace("UTC", "")
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .focusOutline()
                .clickable(
                    onClick = remember(hash, built) {
                        fun() {
                            // The copied text repeats the version text written in the row below,
                            // so both spots must change together.
                            UIHelper.clipboardHelper(txt(R.string.extension_version), "5.5.0 $hash $built")
                        }
                    }
                ),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Sets one body style for every text in the row, so version, bullets, hash and date
            // match.
            ProvideTextStyle(MaterialTheme.typography.bodyMedium) {
                Text("5.5.0")
                if (hash != "") {
                    Text("•")
                    Text(hash)
                }
                Text("•")
                Text(built)
            }
        }
    }
}
