/*
 * Runs the sign-in or sign-up call on the IO dispatcher, registers the device once it succeeds,
 * then re-enables the submit button. It either shows the error in red or advances onboarding.
 */
package com.jalroza.stream.jalroza

import android.content.Context
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Suspend body of the accountScreen sign-in / sign-up coroutine. */
internal suspend fun finishAccountSubmit(
    `fragment`: JalrozaOnboardingFragment,
    `busy`: Ref.BooleanRef,
    `go`: Cta,
    `label`: String,
    `hint`: TextView,
    `create`: Boolean,
    `email`: String,
    `password`: String,
    `app`: Context,
) {
                val err = withContext(Dispatchers.IO) {
                    val e = if (create) fragment.register(email, password) else JalrozaApi.login(email, password)
                    if (e == null) JalrozaApi.registerDevice(app)   // register this device for the new session
                    e
                }
                // If the fragment was detached during the call, every UI update is skipped and
                // busy stays true.
                if (!fragment.isAdded) return
                busy.element = false
                go.text = label
                go.isEnabled = true
                // A null error means success. Sign-up moves to step 3 and sign-in to step 6.
                if (err != null) { hint.setTextColor(ERRC); hint.text = err } else fragment.go(if (create) 3 else 6)
            
}
