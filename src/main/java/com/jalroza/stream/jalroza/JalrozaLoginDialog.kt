/*
 * Drives sign-in: it prompts once on first launch, opens the auth screen, and has a dialog flow
 * for login and sign-up. The dialog methods build forms with field and form and wire their buttons
 * once the dialog is shown. Each button passes a suspend lambda to run, which calls the backend
 * off the main thread. Each lambda returns null on success or an error text. On success run
 * registers the device, dismisses the dialog and calls JalrozaAuthGate.runRetry; on failure it
 * shows the error as a toast. The showing flag is shared by both dialogs and is reset only by
 * their dismiss listeners.
 */
package com.jalroza.stream.jalroza

import android.app.Activity
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.jalroza.stream.CloudStreamApp
import com.jalroza.stream.utils.DataStore.getKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Login and sign-up entry points; [show] opens [JalrozaAuthActivity].
 * After a successful login or sign-up the device is registered with the backend.
 */
object JalrozaLoginDialog {
    /**
     * Set when a dialog is built and reset by that dialog's dismiss listener, so a second request
     * while one is open returns early.
     */
    @Volatile
    private var showing = false

    /** One-time optional prompt on first launch (user may skip). */
    fun showFirstLaunch(activity: Activity) {
        // A stored token means the user is already signed in, so no prompt is shown.
        if (JalrozaApi.token.isNotBlank()) return
        val alreadyPrompted =
            CloudStreamApp.context?.getKey<String>("jalroza_login_prompted") == "1"
        if (alreadyPrompted) return
        // The flag is saved before the prompt opens, so skipping or cancelling still counts as
        // prompted and the prompt never comes back.
        CloudStreamApp.setKey("jalroza_login_prompted", "1")
        show(activity, firstLaunch = true)
    }

    /**
     * An activity that is not finishing always hands off to JalrozaAuthActivity and returns before
     * any dialog code runs.
     */
    fun show(activity: Activity, firstLaunch: Boolean = false) {
        if (!activity.isFinishing) {
            JalrozaAuthActivity.open(activity, firstLaunch)
            return
        }
        // In-place dialog login, only reached when the activity is finishing
        if (showing || activity.isFinishing) return
        showing = true
        val email = field(activity, "Email", email = true)
        val pass = field(activity, "Password", password = true)
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Log in to watch")
            .setMessage(
                if (firstLaunch) "Log in now, or skip and browse. You will need an account to play titles."
                else "You need a Jalroza account to play titles."
            )
            .setView(form(activity, email, pass))
            .setPositiveButton("Log in", null)
            .setNegativeButton("Cancel", null)
            .setNeutralButton("Sign up", null)
            .setOnDismissListener { showing = false }
            .create()
        // Buttons are given null listeners in the builder and rewired here, because the builder's
        // buttons dismiss the dialog on any click; the replacement listener keeps the dialog open
        // so a failed login can be corrected and retried.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                run(activity, dialog) {
                    // The email is trimmed but the password is sent as typed, so leading or
                    // trailing spaces stay part of the password.
                    JalrozaApi.login(email.text.toString().trim(), pass.text.toString())
                }
            }
            if (firstLaunch) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text = "Skip"
            }
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                dialog.dismiss()
                showSignUp(activity)
            }
        }
        dialog.show()
        tvHook(dialog)
    }

    private fun showSignUp(activity: Activity) {
        if (showing || activity.isFinishing) return
        showing = true
        val name = field(activity, "Name")
        val email = field(activity, "Email", email = true)
        val pass = field(activity, "Password", password = true)
        val pass2 = field(activity, "Confirm password", password = true)
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Create your Jalroza account")
            .setView(form(activity, name, email, pass, pass2))
            .setPositiveButton("Sign up", null)
            .setNegativeButton("Cancel", null)
            .setOnDismissListener { showing = false }
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                run(activity, dialog) {
                    register(
                        name.text.toString().trim(),
                        email.text.toString().trim(),
                        pass.text.toString(),
                        pass2.text.toString(),
                    )
                }
            }
        }
        dialog.show()
        tvHook(dialog)
    }

    /**
     * Returns null on success after storing the token in JalrozaApi; otherwise it returns a
     * message the caller can show, with "Network error" when post gives null.
     */
    internal suspend fun register(name: String, email: String, password: String, confirm: String): String? {
        val body = JalrozaApi.post(
            "/auth/register",
            mapOf(
                "name" to name,
                "email" to email,
                "password" to password,
                "password_confirmation" to confirm,
            ),
        ) ?: return "Network error"
        // The isNull check matters because org.json's optString turns a JSON null into the text
        // "null", which would otherwise be stored as a token.
        val token = body.optString("token").takeIf { !body.isNull("token") }.orEmpty()
        if (token.isNotBlank()) {
            JalrozaApi.token = token
            return null
        }
        // Only the first message of whichever key the iterator yields first is used; for example
        // {"errors":{"email":["taken"]}} yields "taken".
        val errors = body.optJSONObject("errors")
        if (errors != null && errors.keys().hasNext()) {
            val key = errors.keys().next()
            val arr = errors.optJSONArray(key)
            val msg = arr?.optString(0)
            if (!msg.isNullOrBlank()) return msg
        }
        // This is reached when there is no token and no usable field error; it uses the server's
        // message or the default text.
        return body.optString("message", "Sign up failed")
    }

    private fun field(activity: Activity, hint: String, password: Boolean = false, email: Boolean = false): EditText =
        EditText(activity).apply {
            this.hint = hint
            // When both flags are set, password wins, because the when takes the first matching
            // branch.
            inputType = when {
                password -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                email -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                else -> InputType.TYPE_CLASS_TEXT
            }
        }

    private fun form(activity: Activity, vararg fields: EditText): LinearLayout {
        // The padding is 20dp converted to pixels; at density 2.0 this gives 40 px on the sides,
        // 20 px on top and 0 at the bottom.
        val pad = (20 * activity.resources.displayMetrics.density).toInt()
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            for (f in fields) addView(f)
        }
    }

    private fun run(activity: Activity, dialog: androidx.appcompat.app.AlertDialog, work: suspend () -> String?) {
        // The scope is not tied to the activity, so the work and its callbacks still run if the
        // activity goes away.
        CoroutineScope(Dispatchers.IO).launch {
            val err = work()
            if (err == null) {
                // Device registration runs on the IO thread before switching to Main, so the
                // success toast shows only after that call returns.
                JalrozaApi.registerDevice(activity)
            }
            withContext(Dispatchers.Main) {
                if (err == null) {
                    dialog.dismiss()
                    Toast.makeText(activity, "You are signed in", Toast.LENGTH_LONG).show()
                    JalrozaAuthGate.runRetry()
                } else {
                    Toast.makeText(activity, err, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
