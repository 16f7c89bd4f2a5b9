package com.jalroza.stream.jalroza

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.google.android.material.navigation.NavigationBarView
import com.jalroza.stream.R

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

object JalrozaBell {
  /**
   * Weak references keep this singleton from holding the bell row or activity after they are torn
   * down.
   */
  private var bellRow: WeakReference<LinearLayout>? = null
  private var loungeAct: WeakReference<Activity>? = null
  /**
   * Walks the ContextWrapper chain down to the first Activity; returns null if the chain ends
   * without one, so the bell click then does nothing.
   */
  private fun act(c: Context): Activity? { var x: Context? = c; while (x is ContextWrapper) { if (x is Activity) return x; x = x.baseContext }; return null }
  fun dp(c: Context, v: Int) = (v * c.resources.displayMetrics.density).toInt()
  private fun accent(c: Context): Int { val tv = TypedValue(); return if (c.theme.resolveAttribute(R.attr.colorPrimary, tv, true)) tv.data else 0xFFE5484D.toInt() }
  fun tv(c: Context, t: String, sp: Float, color: Int, title: Boolean): TextView = TextView(c).apply {
    text = t; textSize = sp; setTextColor(color)
    // The title font falls back to DEFAULT_BOLD if loading fails or returns null. Weight 600
    // applies only on API 26 and later.
    if (title) { typeface = try { androidx.core.content.res.ResourcesCompat.getFont(c, R.font.bricolage_grotesque) } catch (e: Exception) { null } ?: android.graphics.Typeface.DEFAULT_BOLD; letterSpacing = 0.02f; if (Build.VERSION.SDK_INT >= 26) setFontVariationSettings("'wght' 600") }
  }
  // attach the bell to the row three levels above the anchor, before the anchor's group
  fun attach(anchor: View?) {
    try {
      // The row is the anchor's grandparent. Its own parent must be a LinearLayout, or nothing is
      // attached.
      val row = (anchor?.parent as? ViewGroup)?.parent as? ViewGroup ?: return
      val parent = row.parent as? LinearLayout ?: return
      bellRow = WeakReference(parent)
      // The tag marks an existing bell, so a repeated attach only refreshes the badge instead of
      // adding a second bell.
      if (parent.findViewWithTag<View>("jalroza_bell") != null) { refreshBell(parent); return }
      val c = parent.context
      val fl = FrameLayout(c).apply { tag = "jalroza_bell"; layoutParams = LinearLayout.LayoutParams(dp(c, 44), dp(c, 50)) }
      val icon = ImageView(c).apply { setImageResource(R.drawable.ic_jalroza_bell); contentDescription = "Notifications"; layoutParams = FrameLayout.LayoutParams(dp(c, 24), dp(c, 24), android.view.Gravity.CENTER) }
      val badge = TextView(c).apply {
        tag = "jalroza_bell_badge"; setTextColor(0xFFFFFFFF.toInt()); textSize = tvTs(10f); gravity = android.view.Gravity.CENTER; typeface = Typeface.DEFAULT_BOLD; minWidth = dp(c, 18); setPadding(dp(c, 4), 0, dp(c, 4), 0)
        background = GradientDrawable().apply { cornerRadius = dp(c, 9).toFloat(); setColor(accent(c)) }
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dp(c, 18), android.view.Gravity.TOP or android.view.Gravity.END).apply { setMargins(0, dp(c, 6), dp(c, 2), 0) }
      }
      fl.addView(icon); fl.addView(badge)
      fl.isClickable = true; fl.isFocusable = true
      fl.setOnClickListener { act(c)?.let { showList(it) } }
      // Inserting at the row's index places the bell just before the row.
      parent.addView(fl, parent.indexOfChild(row))
      JalrozaUnread.listen(bellFn)
      refreshBell(parent)
    } catch (e: Exception) {}
  }
  /**
   * Fixed lambda instances read the weak references, so a callback that fires after the row or
   * activity is gone does nothing.
   */
  private val bellFn: () -> Unit = { bellRow?.get()?.let { refreshBell(it) } }
  private val loungeFn: () -> Unit = { loungeAct?.get()?.let { applyLounge(it) } }
  private fun refreshBell(row: LinearLayout) {
    try { val b = row.findViewWithTag<TextView>("jalroza_bell_badge") ?: return
      // Zero hides the badge. Counts above 99 are capped, so 150 shows "99+".
      val n = JalrozaUnread.notif; b.visibility = if (n > 0) View.VISIBLE else View.GONE; b.text = if (n > 99) "99+" else n.toString()
    } catch (e: Exception) {}
  }
  // Lounge nav badge
  fun watchLounge(a: Activity) { loungeAct = WeakReference(a); JalrozaUnread.listen(loungeFn); applyLounge(a) }
  private fun applyLounge(act: Activity) {
    try { val nav = act.findViewById<NavigationBarView>(R.id.nav_view) ?: return
      val badge = nav.getOrCreateBadge(R.id.navigation_lounge); badge.backgroundColor = accent(act)
      // A mention count shows as a number. Otherwise a plain dot shows only while the lounge flag
      // is set.
      if (JalrozaUnread.mentions > 0) { badge.number = JalrozaUnread.mentions; badge.isVisible = true }
      else { badge.clearNumber(); if (JalrozaUnread.lounge) badge.isVisible = true else badge.isVisible = false }
    } catch (e: Exception) {}
  }
  /**
   * The local lounge flag clears immediately, and the server read is sent in the background with
   * errors swallowed.
   */
  fun onDestination(i: Int) { if (i == R.id.navigation_lounge) { JalrozaUnread.clearLounge(); kotlinx.coroutines.GlobalScope.launch(Dispatchers.IO) { try { JalrozaApi.post("/chat/rooms/lounge/read", mapOf()) } catch (e: Exception) {} } } }
  // shared helpers
  fun ago(s: String): String = try {
    val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    // Timestamps are read as UTC. For example, 90 minutes gives "1h" and 3000 minutes gives "2d".
    // A parse exception yields "".
    val m = (System.currentTimeMillis() - (f.parse(s)?.time ?: 0L)) / 60000
    when { m < 1 -> "now"; m < 60 -> "${m}m"; m < 1440 -> "${m / 60}h"; else -> "${m / 1440}d" }
  } catch (e: Exception) { "" }
  private fun nav(act: Activity, id: Int) { try { (act as? androidx.fragment.app.FragmentActivity)?.supportFragmentManager?.findFragmentById(R.id.nav_host_fragment)?.let { (it as? androidx.navigation.fragment.NavHostFragment)?.navController?.navigate(id) } } catch (e: Exception) {} }
  fun route(a: Activity, o: JSONObject) { try {
    // The type comes from data.type and falls back to the top-level channel when data is missing
    // or the type is blank.
    val d = o.optJSONObject("data"); val t = d?.optString("type").orEmpty().ifBlank { o.optString("channel") }; val cid = d?.optString("content_id").orEmpty()
    when (t) {
      "friend_request", "friend_accept" -> { if (a is androidx.fragment.app.FragmentActivity) FriendsDialog().show(a.supportFragmentManager, "jalroza_friends") }
      "episode", "drop" -> if (cid.isNotBlank() && a is androidx.fragment.app.FragmentActivity) JalrozaPushNav.openSeries(a, cid)
      "lounge", "social" -> nav(a, R.id.navigation_lounge)
      "support" -> if (a is androidx.fragment.app.FragmentActivity) JalrozaAsk.open(a)
      "live" -> nav(a, R.id.navigation_live)
      "premiere" -> if (a is androidx.fragment.app.FragmentActivity) JalrozaPremiere.open(a)
    } } catch (e: Exception) {} }
  // full-screen inbox
  fun showList(a: Activity) {
    val d = Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    // Top padding follows the system inset but never drops below 24dp.
    val root = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFF0B0806.toInt()); setPadding(0, dp(a, 28), 0, 0); setOnApplyWindowInsetsListener { v, ins -> v.setPadding(0, maxOf(ins.systemWindowInsetTop, dp(a, 24)), 0, 0); ins } }
    val head = LinearLayout(a).apply { gravity = android.view.Gravity.CENTER_VERTICAL; setPadding(dp(a, 8), 0, dp(a, 16), dp(a, 10)) }
    val back = tv(a, "\u2039", 32f, jalrozaAccent(a), false).apply { setPadding(dp(a, 12), 0, dp(a, 12), 0) }
    back.setOnClickListener { d.dismiss() }
    val title = tv(a, "INBOX", 30f, 0xFFF3EBDF.toInt(), false).apply { typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD); letterSpacing = 0.08f; layoutParams = LinearLayout.LayoutParams(0, -2, 1f) }
    val readAll = tv(a, "Mark all read", 12f, accent(a), false)
    head.addView(back); head.addView(title); head.addView(readAll)
    val scroll = ScrollView(a); val list = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }; scroll.addView(list)
    root.addView(head); root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
    readAll.setOnClickListener {
      kotlinx.coroutines.GlobalScope.launch(Dispatchers.IO) { try { JalrozaApi.post("/notifications/read", mapOf("all" to true)) } catch (e: Exception) {}; JalrozaUnread.setNotifValue(0) }
      // Rows are cleared on screen at once, without waiting for the server call; a failed post is
      // ignored. They are JalrozaInboxUi.fill's rows column (its last view), each marked by its read rail.
      val rows = list.getChildAt(list.childCount - 1) as? ViewGroup ?: list
      for (i in 0 until rows.childCount) rows.getChildAt(i).findViewWithTag<View>("udot")?.let { it.visibility = View.INVISIBLE; (it.parent as View).setBackgroundColor(0) }
    }
    d.setContentView(root)
    d.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.BLACK))
    d.window?.setLayout(-1, -1)
    // On API 28 and later the dialog may draw into the short-edge cutout.
    if (android.os.Build.VERSION.SDK_INT >= 28) d.window?.attributes?.let { it.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES; d.window?.attributes = it }
    d.show(); tvHook(d)
    load(a, d, list)
  }
  private fun load(act: Activity, d: Dialog, list: LinearLayout) {
    list.addView(tv(act, "Loading...", 14f, 0xFF8A9792.toInt(), false).apply { setPadding(dp(act, 20), dp(act, 20), 0, 0) })
    kotlinx.coroutines.GlobalScope.launch(Dispatchers.IO) {
      val res = try { JalrozaApi.get("/notifications") as? JSONObject } catch (e: Exception) { null }
      withContext(Dispatchers.Main) {
        // Clears the "Loading..." placeholder before showing results.
        list.removeAllViews()
        val items = res?.optJSONArray("items")
        if (res != null && items != null) {
          if (items.length() == 0) list.addView(tv(act, "You are all caught up.", 15f, 0xFF8A9792.toInt(), false).apply { setPadding(dp(act, 20), dp(act, 28), dp(act, 20), 0) })
          else for (i in 0 until items.length()) { items.optJSONObject(i)?.let { if (i == 0) JalrozaInboxUi.fill(act, d, list, items) { n -> route(act, n) } } }
        } else {
          JalrozaRadar.blank("Inbox", "Inbox could not load")
          list.addView(tv(act, "Could not load. Check your connection.", 14f, 0xFF8A9792.toInt(), false).apply { setPadding(dp(act, 20), dp(act, 20), dp(act, 20), 0) })
        }
      }
      // withContext waits for the list to render first. Notifications are marked read only when
      // the fetch succeeded.
      if (res != null) { try { JalrozaApi.post("/notifications/read", mapOf("all" to true)) } catch (e: Exception) {}; JalrozaUnread.setNotifValue(0) }
    }
  }
  private fun rowView(act: Activity, d: Dialog, n: JSONObject): View {
    // A missing "unread" field counts as read.
    val unread = n.optBoolean("unread", false)
    val row = LinearLayout(act).apply {
      gravity = android.view.Gravity.CENTER_VERTICAL; setPadding(dp(act, 14), dp(act, 14), dp(act, 16), dp(act, 14))
      if (unread) setBackgroundColor(0xFF161113.toInt())
    }
    val dot = View(act).apply { tag = "udot"; background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(accent(act)) }; visibility = if (unread) View.VISIBLE else View.INVISIBLE; layoutParams = LinearLayout.LayoutParams(dp(act, 8), dp(act, 8)).apply { setMargins(0, 0, dp(act, 12), 0) } }
    val col = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; layoutParams = LinearLayout.LayoutParams(0, -2, 1f) }
    col.addView(tv(act, n.optString("title"), 15f, 0xFFFFFFFF.toInt(), true))
    col.addView(tv(act, n.optString("body"), 13f, 0xFF93A19B.toInt(), false))
    val time = tv(act, ago(n.optString("createdAt")), 11f, 0xFF7C8984.toInt(), false)
    row.addView(dot); row.addView(col); row.addView(time)
    row.isClickable = true
    // Dismissing first keeps the routed screen from opening behind the full-screen dialog.
    row.setOnClickListener { d.dismiss(); route(act, n) }
    return row
  }
}
