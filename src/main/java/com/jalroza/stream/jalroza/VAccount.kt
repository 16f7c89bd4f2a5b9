/*
 * Holds one account's profile, plan limits, badges, devices and usage counts as plain values with
 * no logic of its own.
 */
package com.jalroza.stream.jalroza

internal class VAccount(
    val name: String,
    val email: String,
    val plan: String,
    val maxDevices: Int,
    val tier: String,
    val title: String?,
    val ring: String,
    val badges: List<String>,
    val devices: List<VDevice>,
    val createdAt: String?,
    val watchSeconds: Long,
    val titles: Int,
    val rooms: Int,
    val avatar: String?,
    val bio: String?,
    val showStats: Boolean,
)
