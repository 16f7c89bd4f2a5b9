/*
 * NsdManager registration listener used by register; all four callbacks are empty, so registration
 * results are never acted on.
 */
package com.jalroza.stream.jalroza

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

internal class ServiceRegistrationListener : NsdManager.RegistrationListener {
            override fun onServiceRegistered(i: NsdServiceInfo) {}
            override fun onRegistrationFailed(i: NsdServiceInfo, c: Int) {}
            override fun onServiceUnregistered(i: NsdServiceInfo) {}
            override fun onUnregistrationFailed(i: NsdServiceInfo, c: Int) {}
        }
