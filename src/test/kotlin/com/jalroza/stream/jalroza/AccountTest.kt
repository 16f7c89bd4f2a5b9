/*
 * Drives the account features end to end under Robolectric against StubServer. Each test signs up
 * through JalrozaApi, then works the Compose account panel, household profiles with PINs, the shop
 * and style store, interests and teams, or the settings cards. A test either uses MainActivity's
 * own screens or swaps in one composable with host. Replies come back off the main thread, so
 * checks go through waitFor, which idles the main looper until the condition holds.
 * JalrozaApi.token is shared global state: helpers and tests swap it to act as another device or
 * account.
 */
package com.jalroza.stream.jalroza

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.EditText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onLast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.jalroza.stream.CloudStreamApp
import com.jalroza.stream.MainActivity
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * The rule launches MainActivity and answers semantics queries over its Compose content.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Flattens a view tree depth-first, each parent before its children, so dialogs built from
     * plain views can be searched by text.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * A null dialog, or one without a window, gives an empty list instead of failing.
     */
    private fun texts(d: Dialog?) = d?.window?.decorView?.let { views(it) }.orEmpty().filterIsInstance<TextView>()

    /** Runs the main looper until [cond] holds (network replies arrive on other threads). */
    private fun waitFor(cond: () -> Boolean) {
        // Polls for up to 15 seconds, sleeping 20 ms and idling the main looper between checks.
        // Unlike a Boolean wait, the final assert fails the test when time runs out.
        val until = System.currentTimeMillis() + 15_000
        while (!cond() && System.currentTimeMillis() < until) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        assertTrue(cond())
    }

    /**
     * With substring matching, the text also counts when it sits inside a longer node text.
     */
    private fun waitText(t: String) = waitFor { rule.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Shows a composable of this area in the running app, as the settings screen hosts it. */
    private fun host(content: @androidx.compose.runtime.Composable () -> Unit) = rule.runOnUiThread {
        // The activity's earlier content view is replaced, so the rule's queries only see the
        // hosted composable.
        rule.activity.setContentView(androidx.compose.ui.platform.ComposeView(rule.activity).apply { setContent(content) })
    }

    /** Taps a row of the panel, scrolled into view. */
    private fun row(t: String) = rule.onNodeWithText(t).performScrollTo().performClick()

    /**
     * Matching on hasSetTextAction picks the editable field over any plain text node that carries
     * the same label.
     */
    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())

    /**
     * first throws when no TextView in the dialog has exactly this text, so a missing button fails
     * the test at the tap.
     */
    private fun tap(d: Dialog?, t: String) = texts(d).first { it.text.toString() == t }.performClick()

    /** A new account, signed in on this device. */
    private fun signUp(name: String): String = runBlocking {
        // The account is registered through JalrozaApi, so the server must be running first.
        StubServer.ensureStarted()
        // A random email gives every call a distinct account, even when one test signs up twice.
        val email = "acc-${UUID.randomUUID()}@example.com"
        val res = JalrozaApi.post("/auth/register", mapOf("name" to name, "email" to email, "password" to "secret-pw", "password_confirmation" to "secret-pw"))!!
        // Storing the token in JalrozaApi signs this device in for the calls that follow.
        JalrozaApi.token = res.getString("token")
        // Registering the device counts it against the account, which is why the devices test
        // begins at two once otherDevice adds a second.
        JalrozaApi.registerDevice(CloudStreamApp.context!!)
        email
    }

    @Test
    fun accountPanelShowsTheAccountAndRenamesIt() {
        val email = signUp("Ada Viewer")
        // signed in, the home avatar opens Settings > Account
        rule.activity.findViewById<View>(com.jalroza.stream.R.id.home_head_profile_card).performClick()
        waitText("Account")
        waitText(email)
        rule.onNodeWithText("Ada Viewer").assertExists()
        row("Edit name")
        field("Name").performTextReplacement("Ada Viewer Lovelace")
        rule.onNodeWithText("Save").performClick()
        // Leaving out nodes with a set-text action waits for the name shown as plain text, not the
        // edit field that still holds the same value.
        waitFor { rule.onAllNodes(hasText("Ada Viewer Lovelace") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // The rename has to reach the server, not just the screen.
        assertEquals("Ada Viewer Lovelace", me().getString("name"))
    }

    @Test
    fun aWrongCurrentPasswordShowsTheServersMessage() {
        signUp("Pat")
        host { JalrozaAccountPanel() }
        waitText("Change password")
        row("Change password")
        field("Current password").performTextInput("not-it-at-all")
        field("New password").performTextInput("new-secret-pw")
        field("Confirm new password").performTextInput("new-secret-pw")
        rule.onNodeWithText("Change").performClick()
        // The message shown is the server's reply to the wrong current password.
        waitText("The current password is incorrect.")
        // A rejected password change keeps the user signed in.
        assertTrue(JalrozaApi.token.isNotBlank())
    }

    private fun me() = runBlocking { JalrozaApi.get("/auth/me") }!!.getJSONObject("user")

    /** A second sign-in of the same account on another device; its token. */
    private fun otherDevice(email: String, id: String): String = runBlocking {
        // A password login gives a second token for the same account. The device is registered
        // under that token, and then the caller's token is put back so the app keeps its own
        // session.
        val t = JalrozaApi.post("/auth/login", mapOf("email" to email, "password" to "secret-pw"))!!.getString("token")
        val mine = JalrozaApi.token
        JalrozaApi.token = t
        JalrozaApi.post("/device/register", mapOf("device_id" to id, "device_name" to "Den TV", "platform" to "androidtv"))
        JalrozaApi.token = mine
        t
    }

    @Test
    fun devicesReferralAndSigningOut() {
        val email = signUp("Dee")
        val other = otherDevice(email, "tv-" + UUID.randomUUID())
        host { JalrozaAccountPanel() }
        // Two devices are listed: this one from signUp and the one registered by otherDevice.
        waitText("Devices (2/2)")
        row("Devices (2/2)")
        // onLast takes the last Remove button in the list, which drops the count to one.
        rule.onAllNodes(hasText("Remove")).onLast().performClick()
        rule.onNodeWithText("Done").performClick()
        waitText("Devices (1/2)")

        // a referral: your own code is refused with the server's words, a friend's adds Premium
        val friend = runBlocking { JalrozaApi.get("/referral/status") }!!.getString("code")
        row("Referral")
        waitText("Your code: $friend")
        field("Friend's code or email").performTextInput(friend)
        rule.onNodeWithText("Apply").performClick()
        waitText("You can't refer yourself.")
        rule.onNodeWithText("Cancel").performClick()
        // signUp replaces the token with a second account's, whose code is read next. The first
        // account then signs back in by password before applying that code.
        signUp("Friend")
        val code = runBlocking { JalrozaApi.get("/referral/status") }!!.getString("code")
        JalrozaApi.token = runBlocking { JalrozaApi.post("/auth/login", mapOf("email" to email, "password" to "secret-pw")) }!!.getString("token")
        row("Referral")
        field("Friend's code or email").performTextInput(code)
        rule.onNodeWithText("Apply").performClick()
        // Applying another account's code must change the first account's tier on the server to
        // premium.
        waitFor { me().getString("tier") == "premium" }

        // log out everywhere ends the other sessions too
        JalrozaApi.token.let { mine -> assertTrue(mine.isNotBlank()) }
        row("Log out everywhere")
        // The row opens a confirmation whose button has the same label, so the last matching node
        // is the confirming button.
        rule.onAllNodes(hasText("Log out everywhere")).onLast().performClick()
        waitText("Log in or sign up")
        // After signing out, the stored token is an empty string.
        assertEquals("", JalrozaApi.token)
        JalrozaApi.token = other
        // The other device's token is now refused as well, which shows that every session ended.
        assertEquals("Unauthenticated.", runBlocking { JalrozaApi.get("/auth/me") }!!.getString("message"))
    }

    @Test
    fun deletingTheAccountNeedsItsPassword() {
        val email = signUp("Gone")
        host { JalrozaAccountPanel() }
        waitText(email)
        row("Delete account")
        field("Password").performTextInput("wrong-pw")
        rule.onNodeWithText("Delete").performClick()
        waitText("The password is incorrect.")
        // A wrong password must not end the session.
        assertTrue(JalrozaApi.token.isNotBlank())
        field("Password").performTextReplacement("secret-pw")
        rule.onNodeWithText("Delete").performClick()
        waitText("Log in or sign up")
        assertEquals("", JalrozaApi.token)
        // login returns null on success, as BrowseTest's signIn expects, and the server's message
        // otherwise. After the deletion the server rejects the same credentials.
        assertEquals("These credentials do not match our records.", runBlocking { JalrozaApi.login(email, "secret-pw") })
    }

    @Test
    fun aPickedPhotoIsUploadedShownAndRemoved() {
        signUp("Photo")
        host { JalrozaAccountPanel() }
        waitText("Change photo")
        // The content URI is made up; the shadow content resolver serves an 8 by 8 PNG from it, so
        // the picked file reads as a real image.
        val uri = Uri.parse("content://com.example.pictures/me.png")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        row("Change photo")
        // Tapping the row must start a picker for a result; the test then answers it with the
        // registered URI.
        val pick = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(rule.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor { rule.onAllNodes(hasContentDescription("Profile photo")).fetchSemanticsNodes().isNotEmpty() }
        // The uploaded photo is stored on the server under a /photos/ path.
        assertTrue(me().getString("avatarPath").startsWith("/photos/"))
        row("Remove photo")
        rule.onNodeWithText("Remove").performClick()
        waitFor { rule.onAllNodes(hasContentDescription("Profile photo")).fetchSemanticsNodes().isEmpty() }
        // Removing the photo leaves avatarPath as JSON null.
        assertTrue(me().isNull("avatarPath"))

        // a photo on another host is fetched without the user's token
        java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { srv ->
            srv.soTimeout = 15_000
            // The callback is ignored, because only the request headers matter here.
            JalrozaPhotos.fetch("http://127.0.0.1:${srv.localPort}/p.png") {}
            srv.accept().use { s ->
                s.soTimeout = 15_000
                // Reads the request head up to the blank line, then answers 404 with Connection:
                // close so that the fetch can finish.
                val head = s.getInputStream().bufferedReader().lineSequence().takeWhile { it.isNotEmpty() }.toList()
                s.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                // Even while signed in, the request to the foreign host carries no Authorization
                // header.
                assertTrue(head.none { it.startsWith("Authorization:", ignoreCase = true) })
            }
        }
    }

    @Test
    fun householdProfilesFromTheFamilyThanks() {
        signUp("Host")
        // Shows the thanks dialog directly on the UI thread with a JSON object whose family flag
        // is true.
        rule.runOnUiThread { JalrozaThanks.show(rule.activity, JSONObject("""{"family": true, "id": 1, "name": "Host"}""")) }
        tap(ShadowDialog.getLatestDialog(), "Add family profiles")
        // The picker dialog stays the same through the flow, and later taps go to whichever screen
        // it is showing.
        val picker = ShadowDialog.getLatestDialog()
        waitFor { texts(picker).any { it.text.toString() == "Host" } }
        tap(picker, "Manage profiles")
        tap(picker, "Add profile")
        // The form's first EditText is the name and the second is the PIN, in the order that views
        // returns them.
        val edits = views(picker.window!!.decorView).filterIsInstance<EditText>()
        edits[0].setText("Kid")
        edits[1].setText("12")
        tap(picker, "Save")
        // A two-digit PIN is refused with the four-digit rule; the same field is then corrected
        // and saved again.
        waitFor { texts(picker).any { it.text.toString() == "The PIN must be 4 digits." } }
        edits[1].setText("1234")
        tap(picker, "Save")
        waitFor { texts(picker).any { it.text.toString() == "Edit Kid" } }
        tap(picker, "Done")
        // The lock sign after the name marks the profile as PIN-protected, so choosing it opens
        // the keypad.
        tap(picker, "Kid  🔒")
        // Each keypad digit is a button labelled with that digit. A wrong PIN shows the error, and
        // the right one closes the picker.
        for (k in "1111") tap(picker, k.toString())
        waitFor { texts(picker).any { it.text.toString() == "WRONG PIN. TRY AGAIN" } }
        for (k in "1234") tap(picker, k.toString())
        waitFor { !picker.isShowing }
        // Choosing the kid's seat makes its id the selected key index in DataStoreHelper.
        val kid = JalrozaProfiles.seats.first { it.name == "Kid" }
        assertEquals(kid.id, com.jalroza.stream.utils.DataStoreHelper.selectedKeyIndex)

        // removing the seat in use goes back to the owner's keys
        rule.runOnUiThread { JalrozaProfiles.openPicker(rule.activity) }
        val again = ShadowDialog.getLatestDialog()
        waitFor { texts(again).any { it.text.toString() == "Manage profiles" } }
        tap(again, "Manage profiles")
        tap(again, "Edit Kid")
        tap(again, "Remove")
        waitFor { texts(again).none { it.text.toString() == "Edit Kid" } && texts(again).any { it.text.toString() == "Add profile" } }
        // Removing the selected seat sets the index back to 0, the owner's.
        assertEquals(0, com.jalroza.stream.utils.DataStoreHelper.selectedKeyIndex)
        // Only the owner's profile is left on the server.
        assertEquals(1, runBlocking { JalrozaApi.get("/profiles") }!!.getJSONArray("profiles").length())

        // an owner's PIN guards the list: asked before managing, then sent with the change
        tap(again, "Edit Host")
        // Sets 4321 as the owner's PIN through the second field.
        views(again.window!!.decorView).filterIsInstance<EditText>()[1].setText("4321")
        tap(again, "Save")
        waitFor { texts(again).any { it.text.toString() == "Add profile" } }
        // Clearing the remembered PIN makes the picker ask for it before managing.
        JalrozaProfiles.hostPin = ""
        tap(again, "Done")
        tap(again, "Manage profiles")
        // Entering 4321 on the keypad unlocks the manage list.
        for (k in "4321") tap(again, k.toString())
        waitFor { texts(again).any { it.text.toString() == "Add profile" } }
        tap(again, "Add profile")
        views(again.window!!.decorView).filterIsInstance<EditText>()[0].setText("Guest")
        tap(again, "Save")
        waitFor { texts(again).any { it.text.toString() == "Edit Guest" } }

        // a PIN verified over ten minutes ago is asked for again
        tap(again, "Done")
        // 11 * 60_000 ms is 660,000 ms, one minute past the ten-minute window, so the next Manage
        // asks for the PIN again.
        JalrozaProfiles.hostAt = System.currentTimeMillis() - 11 * 60_000L
        tap(again, "Manage profiles")
        // Checked right after the tap without waiting: the PIN prompt must show at once and the
        // list must not.
        assertTrue(texts(again).any { it.text.toString() == "Enter the PIN for Host" } && texts(again).none { it.text.toString() == "Add profile" })
    }

    @Test
    fun theShopListsThePlansAndNothingIsBought() {
        signUp("Shopper")
        host { JalrozaSettingsPremiumCard() }
        rule.onNodeWithText("OPEN SHOP").performClick()
        // Idling lets the shop dialog be created before it is read as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle()
        val shop = ShadowDialog.getLatestDialog()
        waitFor { texts(shop).any { it.text.toString() == "Premium · up to 4 devices" } }
        assertTrue(texts(shop).any { it.text.toString() == "100 credits" })
        val premium = texts(shop).first { it.text.toString() == "Premium · up to 4 devices" }
        // Looks for Buy among the views that share a parent with the plan's label, so the button
        // comes from the premium row.
        views(premium.parent as View).filterIsInstance<TextView>().first { it.text.toString() == "Buy" }.performClick()
        // Without a payment from the store, the purchase ends with this message.
        waitFor { texts(shop).any { it.text.toString() == "Nothing was bought: the store did not take a payment." } }
        // The tier on the server stays free.
        assertEquals("free", me().getString("tier"))
    }

    @Test
    fun theStyleStoreBuysWithCreditsThenEquips() {
        signUp("Stylist")
        // Switches the bottom navigation to the lounge tab, where the Style entry opens the style
        // store.
        rule.runOnUiThread { rule.activity.binding!!.navView.selectedItemId = com.jalroza.stream.R.id.navigation_lounge }
        waitFor { views(rule.activity.window.decorView).any { it is TextView && it.text.toString() == "Style" } }
        views(rule.activity.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == "Style" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val d = ShadowDialog.getLatestDialog()
        // A new account's starting balance of 50 credits is shown first.
        waitFor { texts(d).any { it.text.toString() == "Credits: 50" } }
        (texts(d).first { it.text.toString() == "Ember" }.parent as View).performClick()
        // Selecting Ember's tile brings up its buy button with the price.
        tap(d, "Buy Ember for 30 credits")
        // Confirms the purchase in the alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        tap(d, "Names")  // another tab while the buy is on its way: the ring is still what gets equipped
        waitFor { ShadowToast.getTextOfLatestToast() == "Equipped" }
        // 50 - 30 = 20 credits are left after buying Ember.
        assertTrue(texts(d).any { it.text.toString() == "Credits: 20" })
        // The server records the ring as equipped.
        assertEquals("ring_ember", runBlocking { JalrozaApi.get("/style") }!!.getJSONObject("equipped").getJSONObject("ring").getString("key"))

        // too few credits: the server's reason shows and nothing changes
        (texts(d).first { it.text.toString() == "Glow" }.parent as View).performClick()
        // Glow costs 60, more than the 20 credits left.
        tap(d, "Buy Glow for 60 credits")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Not enough credits") == true }
        // The refused purchase leaves the balance at 20.
        assertEquals(20, runBlocking { JalrozaApi.get("/credits") }!!.getInt("balance"))
        tap(d, "+ Get credits")
        shadowOf(Looper.getMainLooper()).idle()
        // Get credits opens a separate Shop dialog rather than staying in the style store.
        assertTrue(ShadowDialog.getLatestDialog() !== d && texts(ShadowDialog.getLatestDialog()).any { it.text.toString() == "Shop" })
    }

    @Test
    fun interestsAndTeamsKeepEachOther() {
        signUp("Fan")
        host { JalrozaSettingsInterestsCard() }
        rule.onNodeWithText("My interests").performClick()
        // The interests open as an alert dialog holding a list.
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val d = ShadowAlertDialog.getLatestAlertDialog()
        // Clicking position 7 toggles the eighth item, which the later check expects to be Anime.
        d.listView.performItemClick(null, 7, 7L)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Interests saved" }

        rule.onNodeWithText("My interests").performClick()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() !== d }
        // The neutral button of the interests dialog leads to the teams sheet.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitFor { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == "My teams" }
        val sheet = ShadowAlertDialog.getLatestAlertDialog()
        // This name is 38 characters long; take(30) keeps the first 30, so it is stored as "Harbor
        // Hawks Cricket Club of t".
        val long = "Harbor Hawks Cricket Club of the Coast"
        views(sheet.window!!.decorView).filterIsInstance<EditText>().first().setText(long)
        sheet.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Teams saved" }
        val saved = runBlocking { JalrozaApi.get("/profile/interests") }!!.getJSONArray("interests")
        // The team is stored as an interest prefixed team:, next to Anime.
        assertEquals(listOf("Anime", "team:" + long.take(30)), (0 until saved.length()).map { saved.getString(it) })
        assertEquals(listOf(long.take(30)), JalrozaMyTeams.teams)

        // A failed read of the interests saves no teams, so the other interests are not erased.
        val token = JalrozaApi.token
        // A bad token makes the interests read fail. The load callback puts the real token back
        // before opening the picker, so the save runs signed in and must still be refused.
        JalrozaApi.token = "expired"
        JalrozaMyTeams.load { JalrozaApi.token = token; JalrozaMyTeams.pick(rule.activity, emptyList()) {} }
        waitFor { ShadowAlertDialog.getLatestAlertDialog() !== sheet && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == "My teams" }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Could not save teams" }
        // Both earlier interests are still there: Anime and the team.
        assertEquals(2, runBlocking { JalrozaApi.get("/profile/interests") }!!.getJSONArray("interests").length())
        // Nor does the interests card open on a failed read.
        JalrozaApi.token = "expired"
        rule.onNodeWithText("My interests").performClick()
        // With the read failing, the card shows a toast instead of opening.
        waitFor { ShadowToast.getTextOfLatestToast() == "No connection" }
        JalrozaApi.token = token
    }

    @Test
    fun settingsCardsShowTheAccountAndClearTheCache() {
        // Starts StubServer without signing up and clears the token, so the test begins signed
        // out.
        StubServer.ensureStarted()
        JalrozaApi.token = ""
        // signed out, the home avatar asks for sign-in
        shadowOf(rule.activity).clearNextStartedActivities()
        rule.activity.findViewById<View>(com.jalroza.stream.R.id.home_head_profile_card).performClick()
        // Signed out, the avatar starts JalrozaAuthActivity instead of opening Settings.
        assertEquals(JalrozaAuthActivity::class.java.name, shadowOf(rule.activity).nextStartedActivity.component!!.className)
        rule.activity.binding!!.navView.selectedItemId = com.jalroza.stream.R.id.navigation_settings
        waitText("TAP TO SIGN IN")
        // The posters folder is expected to be wiped by Clear cache, while the http_cache folder
        // must be kept.
        val junk = File(rule.activity.cacheDir, "posters").apply { mkdirs(); File(this, "a.img").writeBytes(ByteArray(4096)) }
        val kept = File(rule.activity.cacheDir, "http_cache").apply { mkdirs(); File(this, "b").writeBytes(ByteArray(10)) }
        rule.onNodeWithText("CLEAR CACHE").performScrollTo().performClick()
        // Idles both the looper and Compose so the clearing finishes before the files are checked.
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitForIdle()
        assertTrue(!junk.exists() && kept.exists())

        // signing in from the hero: back in Settings, the hero shows the account
        rule.onNodeWithText("TAP TO SIGN IN").performScrollTo().performClick()
        assertEquals(JalrozaAuthActivity::class.java.name, shadowOf(rule.activity).nextStartedActivity.component!!.className)
        // Drops the activity to STARTED as if the sign-in screen were in front, signs up
        // meanwhile, then resumes it so that Settings reloads on return.
        rule.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.STARTED)
        signUp("Hero Person")
        rule.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
        // The hero shows the name in capitals, the tier and the figure 50.
        waitText("HERO PERSON")
        waitText("FREE")
        rule.onNodeWithText("50").assertExists()
    }
}
