/*
 * Holds one device entry of an account: its id, name and online flag.
 */
package com.jalroza.stream.jalroza

internal class VDevice(val deviceId: String, val name: String, val online: Boolean)
