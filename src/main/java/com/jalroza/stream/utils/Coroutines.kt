package com.jalroza.stream.utils

import com.jalroza.stream.mvvm.logError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object Coroutines {
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Runs [work] in the background; whatever it throws is logged, never rethrown. */
    fun ioSafe(work: suspend CoroutineScope.() -> Unit): Job = io.launch {
        try {
            work()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logError(e)
        }
    }
}
