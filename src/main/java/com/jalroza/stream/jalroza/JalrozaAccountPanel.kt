package com.jalroza.stream.jalroza

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.jalroza.stream.CloudStreamApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// The account panel (Settings > Account, and the toolbar avatar when signed in): the account from
// /auth/me, and the account calls of its pieces (changePassword, deleteAccount, updateName, ...).

/** One account call; (ok, the server's message). Every reply is a JSON object carrying "ok". */
internal suspend fun accountCall(method: String, path: String, body: Map<String, Any?> = emptyMap()): Pair<Boolean, String?> {
    val res = when (method) {
        "PATCH" -> JalrozaApi.patch(path, body)
        "PUT" -> JalrozaApi.put(path, body)
        "DELETE" -> JalrozaApi.delete(path, body)
        else -> JalrozaApi.post(path, body)
    } ?: return false to "No connection"
    return res.optBoolean("ok", false) to res.optString("message").ifBlank { null }
}

internal fun closeDialog(dialog: MutableState<String?>, err: MutableState<String?>, busy: MutableState<Boolean>) {
    dialog.value = null; err.value = null; busy.value = false
}

/** Forgets the session on this device only. */
internal fun signOutLocal(
    signedIn: MutableState<Boolean>, reload: MutableState<Int>, dialog: MutableState<String?>,
    err: MutableState<String?>, busy: MutableState<Boolean>
) {
    JalrozaApi.token = ""
    JalrozaAvatar.invalidate()
    closeDialog(dialog, err, busy)
    signedIn.value = false
    reload.value++
}

/** The /auth/me user as the panel shows it. */
internal fun parseAccount(u: JSONObject): VAccount {
    fun s(o: JSONObject?, k: String) = if (o == null || o.isNull(k)) null else o.optString(k).ifBlank { null }
    val plan = u.optJSONObject("plan")
    val stats = u.optJSONObject("stats")
    val b = u.optJSONArray("badges")
    val d = u.optJSONArray("devices")
    return VAccount(
        name = u.optString("name"), email = u.optString("email"),
        plan = s(plan, "name") ?: "Free", maxDevices = u.optInt("maxDevices", plan?.optInt("maxDevices", 1) ?: 1),
        tier = s(u, "tier") ?: s(plan, "slug") ?: "free", title = s(u, "title"), ring = u.optString("ring"),
        badges = (0 until (b?.length() ?: 0)).map { b!!.optString(it) },
        devices = (0 until (d?.length() ?: 0)).mapNotNull { d!!.optJSONObject(it) }.map {
            VDevice(s(it, "deviceId") ?: it.optString("device_id"), it.optString("name"), it.optBoolean("online"))
        },
        createdAt = s(u, "createdAt"), watchSeconds = stats?.optLong("watchSeconds") ?: 0L,
        titles = stats?.optInt("titles") ?: 0, rooms = stats?.optInt("rooms") ?: 0,
        avatar = s(u, "avatarPath"), bio = s(u, "bio"), showStats = u.optBoolean("showStats", true),
    )
}

private fun activityOf(ctx: Context): FragmentActivity? {
    var c: Context = ctx
    while (c is ContextWrapper && c !is FragmentActivity) c = c.baseContext
    return c as? FragmentActivity
}

@Composable
fun JalrozaAccountPanel() {
    val ctx = LocalContext.current
    // Replies may arrive on other threads; the account calls toast and touch views, so they resume on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val signedIn = remember { mutableStateOf(JalrozaApi.token.isNotBlank()) }
    val reload = remember { mutableStateOf(0) }
    val dialog = remember { mutableStateOf<String?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val refInfo = remember { mutableStateOf<JSONObject?>(null) }
    val statsOn = remember { mutableStateOf(true) }
    var acc by remember { mutableStateOf<VAccount?>(null) }
    var loadErr by remember { mutableStateOf<String?>(null) }
    var photo by remember { mutableStateOf<Bitmap?>(null) }
    val share = remember { mutableStateOf(JalrozaWatching.sharing) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { pickPhoto(ctx, uri, busy, reload) }
    }

    LaunchedEffect(signedIn.value, reload.value) {
        if (!signedIn.value) { acc = null; return@LaunchedEffect }
        val me = withContext(Dispatchers.IO) { JalrozaApi.get("/auth/me") }
        val a = me?.optJSONObject("user")?.let(::parseAccount)
        acc = a
        loadErr = if (a == null) me?.optString("message")?.ifBlank { null } ?: "No connection" else null
        if (a != null) statsOn.value = a.showStats
        photo = a?.avatar?.let { JalrozaPhotos.cached(it) }
        val p = a?.avatar
        if (p != null && photo == null) JalrozaPhotos.fetch(p) { if (acc?.avatar == p) photo = JalrozaPhotos.cached(p) }
        JalrozaWatching.syncSharing()
        share.value = JalrozaWatching.sharing
    }

    val S = MaterialTheme.colorScheme
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        val a = acc
        if (!signedIn.value || a == null) {
            Text(if (signedIn.value) loadErr ?: "Loading..." else "You are not signed in.", color = S.onBackground)
            if (!signedIn.value) Button(onClick = { JalrozaAuthGate.requestLogin?.invoke() }) { Text("Log in or sign up") }
            TextButton(onClick = { signedIn.value = JalrozaApi.token.isNotBlank(); reload.value++ }) { Text("Refresh") }
            return@Column
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(64.dp).clip(CircleShape).background(S.primary), contentAlignment = Alignment.Center) {
                val bmp = photo
                if (bmp != null) Image(bmp.asImageBitmap(), "Profile photo", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                else Text(a.name.take(1).uppercase(), color = S.onPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            }
            Column(Modifier.padding(start = 14.dp)) {
                Text(a.name, color = S.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(a.email, color = S.onSurfaceVariant)
                Text("${a.plan} plan · up to ${a.maxDevices} devices", color = S.onSurfaceVariant)
            }
        }
        if (a.tier !in setOf("premium", "family")) Button(onClick = {
            activityOf(ctx)?.let { ShopDialog().show(it.supportFragmentManager, "jalroza_shop") }
        }) { Text("Upgrade") }
        Text(a.bio ?: "No bio yet", color = S.onBackground)
        Text("Watched ${a.watchSeconds / 3600} h · ${a.titles} titles · ${a.rooms} rooms" +
            (a.createdAt?.let { " · member since ${it.take(10)}" } ?: ""), color = S.onSurfaceVariant)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Show my stats to others", Modifier.weight(1f), color = S.onBackground)
            Switch(statsOn.value, { on -> statsOn.value = on; scope.launch { saveShowStats(on, statsOn, ctx, ::toast) } })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Share what I'm watching with friends", Modifier.weight(1f), color = S.onBackground)
            Switch(share.value, { on -> scope.launch { applySharing(on, share) } })
        }
        val rows = listOf("Badges" to "badges", "Edit name" to "name", "Edit bio" to "bio", "Change photo" to "pick",
            "Remove photo" to "photo", "Change password" to "password", "Devices" to "devices", "Referral" to "referral")
        for ((label, key) in rows) {
            if (key == "photo" && a.avatar == null) continue
            TextButton(onClick = {
                if (key == "pick") picker.launch("image/*")
                else {
                    err.value = null; dialog.value = key
                    if (key == "referral") scope.launch { refInfo.value = JalrozaApi.get("/referral/status") }
                }
            }) { Text(if (key == "badges") "Badges (${a.badges.size})" else if (key == "devices") "Devices (${a.devices.size}/${a.maxDevices})" else label) }
        }
        TextButton(onClick = {
            val me = CloudStreamApp.getKey<String>("jalroza_device_id").orEmpty()
            scope.launch { logoutDevice(me) { signOutLocal(signedIn, reload, dialog, err, busy) }; toast(ctx, "Signed out") }
        }) { Text("Log out") }
        TextButton(onClick = { dialog.value = "logoutAll" }) { Text("Log out everywhere") }
        TextButton(onClick = { err.value = null; dialog.value = "delete" }) { Text("Delete account", color = S.error) }

        val close = { closeDialog(dialog, err, busy) }
        when (dialog.value) {
            "badges" -> AlertDialog(close, { TextButton(close) { Text("Done") } }, title = { Text("Badges") },
                text = { Text(if (a.badges.isEmpty()) "No badges yet" else a.badges.joinToString("\n")) })
            "devices" -> AlertDialog(close, { TextButton(close) { Text("Done") } }, title = { Text("Devices") }, text = {
                Column {
                    for (d in a.devices) Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${d.name} · ${if (d.online) "online" else "offline"}", Modifier.weight(1f))
                        TextButton({ scope.launch { removeDevice(d, reload) } }) { Text("Remove") }
                    }
                }
            })
            "name" -> FormDialog("Edit name", listOf("Name"), listOf(a.name), "Save", err.value, busy.value, close) {
                scope.launch { updateName(it[0].trim(), busy, err, dialog, reload, ctx, ::toast) }
            }
            "bio" -> FormDialog("Edit bio", listOf("Bio"), listOf(a.bio.orEmpty()), "Save", err.value, busy.value, close) {
                scope.launch { updateBio(it[0], busy, err, dialog, reload, ctx, ::toast) }
            }
            "password" -> FormDialog("Change password", listOf("Current password", "New password", "Confirm new password"),
                listOf("", "", ""), "Change", err.value, busy.value, close, secret = true) {
                scope.launch { changePassword(it, busy, err, dialog, ctx) }
            }
            "referral" -> FormDialog("Referral", listOf("Friend's code or email"), listOf(""), "Apply", err.value, busy.value, close,
                note = refInfo.value?.optString("code")?.let { "Your code: $it" }) {
                scope.launch { submitReferral(it[0].trim(), busy, err, dialog, refInfo, reload, ctx) }
            }
            "delete" -> FormDialog("Delete account", listOf("Password"), listOf(""), "Delete", err.value, busy.value, close,
                secret = true, note = "This removes your account for good.") {
                scope.launch { deleteAccount(it, busy, err, signedIn, reload, dialog, ctx) }
            }
            "photo" -> AlertDialog(close, { TextButton({ scope.launch { removeAvatarPhoto(dialog, err, busy, reload, ctx) } }) { Text("Remove") } },
                dismissButton = { TextButton(close) { Text("Cancel") } }, title = { Text("Remove your photo?") })
            "logoutAll" -> AlertDialog(close, {
                TextButton({ scope.launch { logoutAllDevices(signedIn, reload, dialog, err, busy, ctx) } }) { Text("Log out everywhere") }
            }, dismissButton = { TextButton(close) { Text("Cancel") } }, title = { Text("Log out on every device?") })
        }
    }
}

@Composable
private fun FormDialog(
    title: String, fields: List<String>, initial: List<String>, confirm: String, err: String?, busy: Boolean,
    close: () -> Unit, secret: Boolean = false, note: String? = null, onConfirm: (List<String>) -> Unit,
) {
    val values = remember { mutableStateListOf(*initial.toTypedArray()) }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton({ onConfirm(values.toList()) }, enabled = !busy) { Text(confirm) } },
        dismissButton = { TextButton(close) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (note != null) Text(note)
                fields.forEachIndexed { i, f ->
                    OutlinedTextField(values[i], { values[i] = it }, Modifier.fillMaxWidth(), label = { Text(f) }, singleLine = secret,
                        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None)
                }
                if (err != null) Text(err, color = MaterialTheme.colorScheme.error)
            }
        },
    )
}
