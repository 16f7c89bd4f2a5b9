package com.jalroza.stream.ui.subtitles

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.jalroza.stream.CloudStreamApp
import com.jalroza.stream.utils.DataStore.getKey
import com.jalroza.stream4.compose.ColorDialog
import com.jalroza.stream4.compose.WhiteButton
import com.jalroza.stream4.theme.CloudStreamTheme
import com.priverix.material.BaseSliderItem
import com.priverix.presentation.settings.widget.TextPreferenceWidget

/** The subtitle style: text and background colours and text size, kept under [key]. */
data class SubtitleStyle(val foregroundColor: Int = Color.White.toArgb(), val backgroundColor: Int = Color.Transparent.toArgb(), val textSize: Int = 20)

open class SubtitlesFragment : DialogFragment() {
    protected open val key = "subtitle_settings"
    protected open val title = "Subtitle style"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(inflater.context).apply {
            if (arguments?.getBoolean(HIDE) == true) dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            setContent { CloudStreamTheme { Surface { StyleEditor() } } }
        }

    @androidx.compose.runtime.Composable
    private fun StyleEditor() {
        var style by remember { mutableStateOf(CloudStreamApp.context?.getKey<SubtitleStyle>(key) ?: SubtitleStyle()) }
        var picking by remember { mutableStateOf<String?>(null) }
        fun save(s: SubtitleStyle) { style = s; CloudStreamApp.setKey(key, s) }
        Column(Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            TextPreferenceWidget("Text colour", "#%08X".format(style.foregroundColor), onClick = { picking = "Text colour" })
            TextPreferenceWidget("Background colour", "#%08X".format(style.backgroundColor), onClick = { picking = "Background colour" })
            BaseSliderItem(style.textSize, 10..40, { save(style.copy(textSize = it)) }, "Text size", "${style.textSize}sp")
            WhiteButton("Done") { dismiss() }
        }
        picking?.let { which ->
            val foreground = which == "Text colour"
            ColorDialog(which, Color(if (foreground) style.foregroundColor else style.backgroundColor), { picking = null }) {
                picking = null
                save(if (foreground) style.copy(foregroundColor = it.toArgb()) else style.copy(backgroundColor = it.toArgb()))
            }
        }
    }

    companion object {
        private const val HIDE = "hide"

        fun push(activity: Activity?, hide: Boolean) = show(activity, hide, SubtitlesFragment())

        internal fun show(activity: Activity?, hide: Boolean, fragment: SubtitlesFragment) {
            val fm = (activity as? FragmentActivity)?.supportFragmentManager ?: return
            fragment.arguments = Bundle().apply { putBoolean(HIDE, hide) }
            fragment.show(fm, fragment.key)
        }
    }
}

/** The same style for subtitles sent to a Chromecast. */
class ChromecastSubtitlesFragment : SubtitlesFragment() {
    override val key = "subtitle_settings_chromecast"
    override val title = "Cast subtitle style"

    companion object {
        fun push(activity: Activity?, hide: Boolean) = show(activity, hide, ChromecastSubtitlesFragment())
    }
}
