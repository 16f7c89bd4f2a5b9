package com.jalroza.stream.jalroza

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.jalroza.stream.CloudStreamApp
import com.jalroza.stream.R
import com.jalroza.stream.utils.DataStore.getKey

/**
 * Launcher-icon variants.
 *
 * The logo is a set of mutually exclusive activity-aliases, and switching
 * logos just toggles which alias is `enabled`. Only the enabled alias shows
 * up in the launcher.
 */
object JalrozaLogos {

    /**
     * Logo entry: id, display name, alias fqcn,
     * foreground resource for the picker UI preview.
     */
    class Logo(
        val id: String,
        val name: String,
        val alias: String,
        val fg: Int,
    )

    /**
     * Available logos. Order is the picker's display order.
     */
    private val all: List<Logo> = listOf(
        Logo("a", "Fold",  "com.jalroza.stream.LogoA", R.drawable.ic_launcher_foreground),
        Logo("b", "Facet", "com.jalroza.stream.LogoB", R.drawable.ic_logo_b_fg),
        Logo("c", "Spark", "com.jalroza.stream.LogoC", R.drawable.ic_logo_c_fg),
    )

    fun getAll(): List<Logo> = all

    /** Currently-active logo id. "a" by default. */
    fun current(): String {
        // Before the app context is available, this reports the default logo "a" instead of
        // reading the stored key.
        val ctx = CloudStreamApp.context ?: return "a"
        return ctx.getKey<String>("jalroza_logo") ?: "a"
    }

    /**
     * Switch to a logo. Enables the chosen alias and disables the others.
     */
    fun apply(ctx: Context, id: String) {
        val pm = ctx.packageManager
        // An unknown id returns before any alias is toggled or stored, so the launcher state and
        // the saved choice stay as they were.
        val target = all.firstOrNull { it.id == id } ?: return

        // Enable target.
        pm.setComponentEnabledSetting(
            ComponentName(ctx.packageName, target.alias),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP,
        )
        // Disable non-target variants.
        all.filter { it.id != id }.forEach { other ->
            pm.setComponentEnabledSetting(
                ComponentName(ctx.packageName, other.alias),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP,
            )
        }
        // The id is saved only after the components are toggled; current() reads this key, so the
        // picker's check mark follows the last applied choice.
        CloudStreamApp.setKey("jalroza_logo", id)
    }

    /**
     * Picker dialog listing the available logos.
     */
    fun showPicker(a: Activity) {
        // A finishing activity gets no dialog.
        if (a.isFinishing) return
        val builder = AlertDialog.Builder(a, R.style.AlertDialogCustom)
            .setTitle("App logo")
        // The builder's context carries the AlertDialogCustom theme, so the rows below pick up the
        // dialog's styling.
        val ctx = builder.context
        val density = ctx.resources.displayMetrics.density
        // Converts dp to pixels, truncating; at density 2.0, dp(16) = 32 px and dp(56) = 112 px.
        fun dp(n: Int) = (n * density).toInt()

        // Below API 26 only the first logo is offered.
        val supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        val options: List<Logo> = if (supported) all else all.take(1)

        val wrap = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(8))
        }
        // The row click listeners capture this before it is assigned below; a click can only
        // happen after show(), by which point it is set.
        lateinit var dialog: AlertDialog
        val current = current()
        for (logo in options) {
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(8), 0, dp(8))
            }

            // Preview tile: the foreground vector on the dark surface so the
            // user sees what they're picking.
            val preview = FrameLayout(ctx).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.parseColor("#15161C"))
                }
                layoutParams = LinearLayout.LayoutParams(dp(56), dp(56))
            }
            preview.addView(
                ImageView(ctx).apply {
                    setImageResource(logo.fg)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                },
                FrameLayout.LayoutParams(dp(56), dp(56)),
            )
            row.addView(preview)

            val label = TextView(ctx).apply {
                text = logo.name
                textSize = 17f
                setPadding(dp(16), 0, 0, 0)
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f,
                )
            }
            row.addView(label)

            val check = TextView(ctx).apply {
                // Only the stored id gets the mark; other rows get empty text.
                text = if (logo.id == current) "✓" else ""
                textSize = 20f
            }
            row.addView(check)

            row.setOnClickListener {
                apply(a, logo.id)
                Toast.makeText(
                    a,
                    "Logo changed to ${logo.name}. Your launcher may take a few seconds to update.",
                    Toast.LENGTH_LONG,
                ).show()
                dialog.dismiss()
            }
            wrap.addView(row)
        }

        dialog = builder
            .setView(wrap)
            .setNegativeButton("Close", null)
            .create()
        dialog.show()
        tvHook(dialog)
    }
}
