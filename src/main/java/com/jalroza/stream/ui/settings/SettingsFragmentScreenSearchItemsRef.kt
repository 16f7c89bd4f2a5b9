/*
 * Wraps SettingsFragmentScreen.generateSearchItems as a two-argument function object tied to a
 * receiver, so it can be passed wherever a (Composer, Int) function is expected.
 */
package com.jalroza.stream.ui.settings

import androidx.compose.runtime.Composer
import com.priverix.presentation.settings.SettingsData
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.collections.immutable.PersistentList

/**
 * Bound function reference to generateSearchItems.
 */
internal class SettingsFragmentScreenSearchItemsRef(
    receiver: Any
) : FunctionReferenceImpl(
    2,
    receiver,
    SettingsFragmentScreen::class.java,
    "generateSearchItems",
    "generateSearchItems(Landroidx/compose/runtime/Composer;I)Lkotlinx/collections/immutable/PersistentList;",
    0
), Function2<Composer, Int, Any?> {
    /**
     * Casts the stored receiver back to SettingsFragmentScreen and forwards the composer and int;
     * a receiver of another type throws ClassCastException here.
     */
    override fun invoke(p1: Composer, p2: Int): PersistentList<SettingsData<Int>> =
        @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
        ((this.receiver as SettingsFragmentScreen)::generateSearchItems as (Composer, Int) -> PersistentList<SettingsData<Int>>)(p1, p2)
}
