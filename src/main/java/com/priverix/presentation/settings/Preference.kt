/*
 * Describes a settings screen as data for PreferenceScreen to render. Groups hold items, and each
 * item type carries the Pref it reads and writes, its labels and its callbacks. Where a
 * constructor takes one argument under two names, the two are merged with ?:, and the first name
 * wins when both are given. Required arguments then go through requireNotNull, so building an item
 * with neither name throws IllegalArgumentException at construction.
 */
package com.priverix.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import com.priverix.common.preference.DataPreferenceStore.Pref
import kotlinx.collections.immutable.ImmutableList

/**
 * One entry of a settings screen: a titled group of items, or an item on its own. An item's
 * onValueChanged gets the new value first; when it returns true the item stores the value itself.
 * Several items take the same argument under more than one name, as their callers pass it.
 */
sealed class Preference {
    abstract val title: String
    abstract val enabled: Boolean

    /**
     * The screen ANDs a group's enabled flag with each item's own flag, so a disabled group
     * disables every item in it.
     */
    class PreferenceGroup(
        override val title: String,
        val preferenceItems: ImmutableList<PreferenceItem<*>>,
        override val enabled: Boolean = true,
    ) : Preference()

    /**
     * T is the stored value type; TextPreference (String), CustomPreference and InfoPreference
     * (Unit) hold no Pref of that type.
     */
    sealed class PreferenceItem<T> : Preference() {
        abstract val subtitle: String?
        abstract val icon: Painter?

        class SwitchPreference(
            pref: Pref<Boolean>? = null,
            override val title: String,
            override val subtitle: String? = null,
            override val icon: Painter? = null,
            override val enabled: Boolean = true,
            preference: Pref<Boolean>? = null,
            val onValueChanged: (Boolean) -> Boolean = { true },
        ) : PreferenceItem<Boolean>() {
            // pref wins over preference, and if neither is given requireNotNull throws.
            val pref: Pref<Boolean> = requireNotNull(pref ?: preference)
        }

        class SliderPreference(
            pref: Pref<Int>? = null,
            override val title: String,
            subtitle: String? = null,
            range: IntRange? = null,
            override val icon: Painter? = null,
            override val enabled: Boolean = true,
            val onValueChanged: (Int) -> Boolean = { true },
            value: Pref<Int>? = null,
            description: String? = null,
            valueRange: IntRange? = null,
        ) : PreferenceItem<Int>() {
            // The same rule applies to pref/value and range/valueRange; a missing range throws,
            // while a missing subtitle and description only leave subtitle null.
            val pref: Pref<Int> = requireNotNull(pref ?: value)
            override val subtitle: String? = subtitle ?: description
            val range: IntRange = requireNotNull(range ?: valueRange)
        }

        /**
         * The Pref's value is looked up as a key in entries to find the shown label, so both must
         * use the same T.
         */
        class ListPreference<T>(
            pref: Pref<T>? = null,
            entries: Map<T, String>? = null,
            override val title: String,
            override val subtitle: String? = null,
            override val icon: Painter? = null,
            override val enabled: Boolean = true,
            val onValueChanged: (T) -> Boolean = { true },
            val content: (@Composable () -> Unit)? = null,
            preference: Pref<T>? = null,
            values: Map<T, String>? = null,
        ) : PreferenceItem<T>() {
            val pref: Pref<T> = requireNotNull(pref ?: preference)
            val entries: Map<T, String> = requireNotNull(entries ?: values)
        }

        /**
         * There is no onValueChanged here; the screen writes each toggled set straight to pref.
         */
        class MultiSelectListPreference<T>(
            val pref: Pref<Set<T>>,
            val entries: Map<T, String>,
            override val title: String,
            override val subtitle: String? = null,
            override val icon: Painter? = null,
            override val enabled: Boolean = true,
        ) : PreferenceItem<Set<T>>()

        /**
         * Holds no Pref; onClick defaults to a no-op, and summary is used only when subtitle is
         * null.
         */
        class TextPreference(
            override val title: String,
            subtitle: String? = null,
            override val icon: Painter? = null,
            override val enabled: Boolean = true,
            val onClick: () -> Unit = {},
            summary: String? = null,
        ) : PreferenceItem<String>() {
            override val subtitle: String? = subtitle ?: summary
        }

        /**
         * The screen draws content as given and ignores the computed enabled flag for this type,
         * so a disabled group does not reach it.
         */
        class CustomPreference(
            override val title: String,
            val content: @Composable () -> Unit,
        ) : PreferenceItem<Unit>() {
            override val subtitle: String? = null
            override val icon: Painter? = null
            override val enabled: Boolean = true
        }

        /**
         * Shown as small muted text built from the title alone.
         */
        class InfoPreference(
            override val title: String,
        ) : PreferenceItem<Unit>() {
            override val subtitle: String? = null
            override val icon: Painter? = null
            override val enabled: Boolean = true
        }
    }
}
