package com.jalroza.stream.utils

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import com.jalroza.stream4.compose.LocalFocusOutlineDefault
import com.jalroza.stream4.compose.Screen
import com.jalroza.stream4.compose.TV
import com.jalroza.stream4.compose.isLayout
import com.jalroza.stream4.theme.CloudStreamTheme
import com.priverix.presentation.settings.SearchableSettings

/** A fragment that shows its screen's compose Content in the app's theme. */
abstract class BaseComposeFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(inflater.context).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                CloudStreamTheme {
                    CompositionLocalProvider(LocalFocusOutlineDefault provides isLayout(TV)) {
                        Surface(Modifier.fillMaxSize()) {
                            when (val screen = this@BaseComposeFragment) {
                                is Screen -> screen.Content()
                                is SearchableSettings -> screen.Content()
                            }
                        }
                    }
                }
            }
        }
}
