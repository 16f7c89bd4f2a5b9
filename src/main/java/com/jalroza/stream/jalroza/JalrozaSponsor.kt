/*
 * Shows sponsor overlays above a player fragment: a full-screen pre-roll before the first play, a
 * side card some time after a pause, and a recurring corner chip while live. The host must call
 * attach with its fragment and root view, then onStatus on each playback change, then detach with
 * the same fragment. All state sits in this singleton and is shared across attaches. The gen
 * counter is captured by every delayed callback and coroutine, which quit once attach or detach
 * has bumped it. Ads and timing rules come from JalrozaApi per slot, and views go into one holder
 * layer added to the root.
 */
package com.jalroza.stream.jalroza

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView

import androidx.fragment.app.Fragment

import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import qrcode.QRCode

// Sponsor placements shown over the player:
//   - pre-roll (QR code on TV, visit button elsewhere) before content, at most once per prerollEvery
//   - pause card after the user pauses
//   - corner chip during live. Premium users see none.
object JalrozaSponsor {

  private const val TAG = "JalrozaSponsor"
  private fun log(s: String) = Log.i(TAG, s)

  /**
   * Preferences file that holds only "preroll_at", the time the last pre-roll was shown.
   */
  private const val PREFS = "jalroza_sponsor"
  /**
   * 300,000 ms. Cached answers are reused only when fetch is called with useCache, which the pause
   * and live slots do and the pre-roll fetch does not.
   */
  private const val CACHE_MS = 5 * 60 * 1000L

  // Brand palette
  private const val RED = 0xFFD4202F.toInt()
  private const val INK = 0xFFF4ECE0.toInt()
  private const val MUTED = 0xFFA8998A.toInt()
  /**
   * Card gradient colors carry an alpha byte of F2, so cards are slightly see-through over the
   * video.
   */
  private const val CARD_TOP = 0xF21D1311.toInt()
  private const val CARD_BOT = 0xF20E0909.toInt()

  /**
   * One parsed sponsor; text fields are "" when the JSON value is null, and parse fills in
   * defaults for button and initials.
   */
  private class Ad(
    val id: Int, val name: String, val platform: String, val handle: String,
    val tagline: String, val button: String, val link: String,
    val image: String, val video: String, val initials: String
  )

  /**
   * Server timing rules converted to milliseconds, except skipSec and maxSec, which stay in
   * seconds for the pre-roll ticker. With a null object the defaults are a pre-roll every 30 min,
   * skip after 5 s, auto-close at 10 s, a 2 s pause delay, a live chip every 15 min shown for 20
   * s, and 60 s of grace.
   */
  private class Rules(obj: JSONObject?) {
    val prerollEvery = (obj?.optInt("prerollEveryMin", 30) ?: 30) * 60_000L
    val skipSec = obj?.optInt("prerollSkipSec", 5) ?: 5
    val maxSec = obj?.optInt("prerollMaxSec", 10) ?: 10
    val pauseDelay = (obj?.optInt("pauseDelaySec", 2) ?: 2) * 1000L
    val liveEvery = (obj?.optInt("liveEveryMin", 15) ?: 15) * 60_000L
    val liveShow = (obj?.optInt("liveShowSec", 20) ?: 20) * 1000L
    val grace = (obj?.optInt("graceSec", 60) ?: 60) * 1000L
  }

  /**
   * All delayed work goes through this handler, so detach can cancel it in one call.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * SupervisorJob keeps one failed child from cancelling the other coroutines in the scope.
   */
  private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

  /**
   * Weak references keep the singleton from holding a finished fragment or its views alive; the
   * callbacks below are held strongly until detach clears them.
   */
  private var host: WeakReference<Fragment>? = null
  private var holder: WeakReference<FrameLayout>? = null
  private var pauseFn: (() -> Unit)? = null
  private var playFn: (() -> Unit)? = null

  /**
   * Bumped by attach and detach. Anything scheduled under an older value does nothing.
   */
  private var gen = 0

  private var rules = Rules(null)
  private var live = false
  private var tv = false

  /**
   * Set on the first play of each attach, whether or not an ad was ready, so a fetch that finishes
   * late is dropped.
   */
  private var prerollDone = false
  /**
   * While true, a pause card can't appear behind the pre-roll.
   */
  private var prerollShowing = false
  /**
   * Pre-roll ad fetched during attach and held until the first play.
   */
  private var pending: Ad? = null

  /**
   * Raised on every play and every pause; a delayed pause callback only proceeds if no newer
   * status arrived since.
   */
  private var pauseToken = 0
  private var pauseCard: View? = null
  private var chip: View? = null

  /**
   * Truncates to whole pixels; for example 16 dp at density 2.75 gives 44 px.
   */
  private fun dp(c: Context, v: Int) = (v * c.resources.displayMetrics.density).toInt()
  private fun now() = System.currentTimeMillis()

  fun attach(f: Fragment, root: ViewGroup, pause: () -> Unit, play: () -> Unit) {
    try {
      // Clears any earlier overlay layer first, so re-attaching doesn't stack holders; the gen
      // bump then voids work from the earlier attach.
      detachViews()
      gen++
      host = WeakReference(f)
      pauseFn = pause
      playFn = play
      live = JalrozaWatching.liveCtx != null
      // A failing TV check counts as not TV.
      tv = try { JalrozaTvSignIn.isTv() } catch (_: Throwable) { false }
      prerollDone = false
      prerollShowing = false
      pending = null

      val c = root.context
      val h = FrameLayout(c)
      // The raised Z draws the holder above sibling views with lower elevation.
      h.translationZ = 200f
      // -1 is MATCH_PARENT, so the layer covers the whole root.
      root.addView(h, ViewGroup.LayoutParams(-1, -1))
      holder = WeakReference(h)

      // The holder is already in place, so premium users get an empty layer and nothing is
      // scheduled.
      if (JalrozaAds.premium == true) { log("premium, off"); return }
      log("attach live=$live tv=$tv")

      if (live) {
        val g = gen
        // The first live chip attempt comes one minute after attach.
        scheduleLive(g, 60_000L)
      } else if (!JalrozaWatchSession.active && prerollDue(c)) {
        // fetch in background, show at play time
        val g = gen
        // The fetch runs now and the ad is shown at the first play. If play starts before the
        // fetch returns, prerollDone is already set and the ad is discarded.
        scope.launch {
          val ad = fetch(if (tv) "tv" else "preroll", false)
          // Rechecks gen, prerollDone and the timing because the fetch may finish after detach,
          // after the first play or after rules changed.
          if (g == gen && !prerollDone && prerollDue(c)) {
            pending = ad
            log("preroll ready ${ad?.id}")
          }
        }
      }
    } catch (t: Throwable) { log("attach failed $t") }
  }

  // First play shows the pre-roll, a pause shows the pause card.
  fun onStatus(f: Fragment, playing: Boolean, paused: Boolean) {
    try {
      // Reports from any fragment other than the attached one are ignored.
      if (host?.get() !== f) return
      if (playing) {
        // Raising the token voids any pause card still waiting on its delay.
        pauseToken++
        removePause()
        if (!prerollDone && !live) {
          prerollDone = true
          val ad = pending
          pending = null
          // The pre-roll is skipped if a watch session became active since attach.
          if (ad != null && !JalrozaWatchSession.active) showPreroll(ad)
        }
      } else if (paused && !live && !prerollShowing && !JalrozaWatchSession.active && JalrozaAds.premium != true) {
        // The card waits rules.pauseDelay (2 s by default). Resuming or detaching in that time
        // stops it, and it is checked again after the fetch.
        val tok = ++pauseToken
        val g = gen
        main.postDelayed({
          if (tok == pauseToken && g == gen) scope.launch {
            val ad = fetch("pause", true)
            if (ad != null && tok == pauseToken && g == gen && !prerollShowing) showPause(ad)
          }
        }, rules.pauseDelay)
      }
    } catch (t: Throwable) { log("status failed $t") }
  }

  fun detach(f: Fragment) {
    // A stale fragment can't tear down a newer attach.
    if (host?.get() !== f) return
    gen++
    main.removeCallbacksAndMessages(null)
    detachViews()
    host = null
    pauseFn = null
    playFn = null
    prerollShowing = false
    pending = null
  }

  private fun detachViews() {
    // Removes every overlay together with the holder; the view fields are then cleared so the show
    // functions start fresh.
    holder?.get()?.let { h -> h.removeAllViews(); (h.parent as? ViewGroup)?.removeView(h) }
    holder = null
    pauseCard = null
    chip = null
  }

  // ---- timing ----

  private fun prerollDue(c: Context): Boolean {
    // never during the grace period after process start
    if (SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime() < rules.grace) return false
    // 0 when never shown, so the first pre-roll is due once grace has passed. With the default 30
    // min, the next one needs 1,800,000 ms since the stored time.
    val last = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("preroll_at", 0L)
    return now() - last >= rules.prerollEvery
  }

  // ---- API ----

  private val cache = HashMap<String, Pair<Long, Ad?>>()

  /**
   * A network failure or a non-object reply returns null without caching and leaves rules
   * unchanged. A successful reply always replaces rules, even when it has no ad, and that null ad
   * is cached too.
   */
  private suspend fun fetch(slot: String, useCache: Boolean): Ad? {
    val t = now()
    // For example, a reply cached at minute 0 is returned at minute 4, while at minute 6 the
    // server is asked again.
    if (useCache) cache[slot]?.let { if (t - it.first < CACHE_MS) return it.second }
    val obj = withContext(Dispatchers.IO) {
      try { JalrozaApi.get("/sponsors?slot=$slot") as? JSONObject } catch (_: Throwable) { null }
    } ?: return null
    rules = Rules(obj.optJSONObject("rules"))
    val ad = obj.optJSONObject("ad")?.let { parse(it) }
    cache[slot] = t to ad
    return ad
  }

  private fun parse(j: JSONObject): Ad? {
    // Ads whose link doesn't start with "http" are dropped, so callers see the same result as
    // having no ad.
    val link = j.optString("link")
    if (!link.startsWith("http")) return null
    // Maps JSON null to "" instead of the text optString would return for it.
    fun str(k: String) = if (j.isNull(k)) "" else j.optString(k)
    return Ad(
      j.optInt("id"), str("name"), str("platform"), str("handle"), str("tagline"),
      str("buttonLabel").ifBlank { "Visit" }, link, str("imageUrl"), str("videoUrl"),
      str("initials").ifBlank { "V" }
    )
  }

  /**
   * Fire-and-forget reporting; failures are swallowed and nothing waits on the result.
   */
  private fun event(id: Int, type: String, slot: String) {
    scope.launch {
      try { withContext(Dispatchers.IO) { JalrozaApi.post("/sponsors/$id/event", mapOf("type" to type, "slot" to slot)) } }
      catch (_: Throwable) { }
    }
  }

  /**
   * Downloads the whole body, reads only the bounds, then decodes with a power-of-two sample. Each
   * step is taken only while halving would leave a side at least maxPx. A 4000x3000 image with
   * maxPx 1280 gets sample 2 and decodes at 2000x1500. Any error gives null.
   */
  private suspend fun bitmap(url: String, maxPx: Int): Bitmap? {
    if (url.isBlank()) return null
    return withContext(Dispatchers.IO) {
      try {
        val conn = (URL(url).openConnection() as HttpURLConnection)
        conn.connectTimeout = 6000; conn.readTimeout = 8000
        val bytes = try { conn.inputStream.use { it.readBytes() } } finally { conn.disconnect() }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= maxPx || bounds.outHeight / (sample * 2) >= maxPx) sample *= 2
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
      } catch (_: Throwable) { null }
    }
  }

  /**
   * The tap is reported before launching, so it is counted even if no app can open the link.
   * NEW_TASK lets a non-activity context start the view intent.
   */
  private fun open(c: Context, ad: Ad, slot: String) {
    event(ad.id, "tap", slot)
    log("tap ${ad.id} $slot")
    try { c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ad.link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Throwable) { }
  }

  private fun markPreroll(c: Context) {
    // Written when a pre-roll is shown, not when it ends, so prerollDue measures from the start of
    // the last one.
    c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("preroll_at", now()).apply()
  }

  // ---- UI ----

  private fun txt(c: Context, s: String, size: Float, color: Int, bold: Boolean = false) =
    TextView(c).apply {
      text = s; textSize = size; setTextColor(color)
      if (bold) typeface = Typeface.DEFAULT_BOLD
    }

  /**
   * Oval red gradient with an accent ring and centered initials sized in pixels to size/2.6; a 165
   * px avatar gets text of about 63 px.
   */
  private fun avatar(c: Context, ad: Ad, size: Int): View {
    val a = jalrozaAccent(c)
    return FrameLayout(c).apply {
      background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(RED, 0xFF7A0F18.toInt())).apply {
        shape = GradientDrawable.OVAL
        setStroke(dp(c, 2), a)
      }
      addView(txt(c, ad.initials, 12f, 0xFFFFFFFF.toInt(), true).apply {
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size / 2.6f)
      }, FrameLayout.LayoutParams(-1, -1))
      layoutParams = LinearLayout.LayoutParams(size, size)
    }
  }

  private fun platformTag(c: Context, p: String): TextView {
    // Any platform outside the four known ones is labeled "Website", but its fill is only brown
    // when the value is exactly "website".
    val label = when (p) {
      "youtube" -> "YouTube"
      "tiktok" -> "TikTok"
      "instagram" -> "Instagram"
      "facebook" -> "Facebook"
      else -> "Website"
    }
    return txt(c, label, 10f, 0xFFFFFFFF.toInt(), true).apply {
      setPadding(dp(c, 6), dp(c, 1), dp(c, 6), dp(c, 1))
      background = GradientDrawable().apply {
        cornerRadius = dp(c, 4).toFloat()
        setColor(if (p == "tiktok") 0xFF111111.toInt() else if (p == "website") 0xFF3A2A1C.toInt() else RED)
        if (p == "tiktok") setStroke(dp(c, 1), 0xFF555555.toInt())
      }
    }
  }

  /**
   * A filled button is white on red; an outlined one uses the accent color for its text and
   * border.
   */
  private fun button(c: Context, s: String, filled: Boolean): TextView {
    val a = jalrozaAccent(c)
    val fg = if (filled) 0xFFFFFFFF.toInt() else a
    return txt(c, s, 14f, fg, true).apply {
      setPadding(dp(c, 16), dp(c, 10), dp(c, 16), dp(c, 10))
      gravity = Gravity.CENTER
      isFocusable = true; isClickable = true
      background = GradientDrawable().apply {
        cornerRadius = dp(c, 10).toFloat()
        if (filled) setColor(RED) else { setColor(0x00000000); setStroke(dp(c, 1), a) }
      }
    }
  }

  private fun cardBg(c: Context, radius: Int) = GradientDrawable(
    GradientDrawable.Orientation.TL_BR, intArrayOf(CARD_TOP, CARD_BOT)
  ).apply {
    cornerRadius = dp(c, radius).toFloat()
    setStroke(dp(c, 2), jalrozaAccent(c))
  }

  /**
   * Avatar beside a column that takes the remaining width. The subline joins the handle and
   * tagline that are not blank, and it is left out when both are blank.
   */
  private fun nameRow(c: Context, ad: Ad, avatarDp: Int, nameSize: Float): LinearLayout {
    return LinearLayout(c).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      addView(avatar(c, ad, dp(c, avatarDp)))
      addView(LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(c, 12), 0, 0, 0)
        addView(LinearLayout(c).apply {
          orientation = LinearLayout.HORIZONTAL
          gravity = Gravity.CENTER_VERTICAL
          addView(txt(c, ad.name, nameSize, INK, true).apply { maxLines = 1 })
          addView(platformTag(c, ad.platform), LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(c, 8) })
        })
        val sub = listOf(ad.handle, ad.tagline).filter { it.isNotBlank() }.joinToString("  |  ")
        if (sub.isNotBlank()) addView(txt(c, sub, 12.5f, MUTED).apply { maxLines = 2 })
      }, LinearLayout.LayoutParams(0, -2, 1f))
    }
  }

  private fun qrView(c: Context, ad: Ad, sizeDp: Int): View? {
    // When QR rendering fails the caller just gets null and leaves the QR out.
    val bmp = qrBitmap(ad.link) ?: return null
    return ImageView(c).apply {
      setImageBitmap(bmp)
      setBackgroundColor(0xFFFFFFFF.toInt())
      setPadding(dp(c, 6), dp(c, 6), dp(c, 6), dp(c, 6))
      layoutParams = LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp))
    }
  }

  private fun qrBitmap(text: String): Bitmap? = try {
    // The library renders PNG bytes, which are decoded back into a Bitmap for the ImageView.
    val png = QRCode.ofSquares().build(text).renderToBytes()
    BitmapFactory.decodeByteArray(png, 0, png.size)
  } catch (t: Throwable) { log("qr failed $t"); null }

  // ---- pre-roll ----

  private fun showPreroll(ad: Ad) {
    // Pauses playback and records the show time before building the overlay, which then covers the
    // whole holder and takes clicks and focus.
    val h = holder?.get() ?: return
    val c = h.context
    val slot = if (tv) "tv" else "preroll"
    val a = jalrozaAccent(c)
    prerollShowing = true
    pauseFn?.invoke()
    markPreroll(c)
    log("preroll show ${ad.id}")

    // Declared as a no-op first so the visit button's listener, built earlier, can capture the
    // var; the real body is assigned below. The closed flag makes it run once.
    var finish: (Boolean, Boolean) -> Unit = { _, _ -> }
    var closed = false
    val root = FrameLayout(c).apply {
      isClickable = true; isFocusable = true
      background = GradientDrawable(
        GradientDrawable.Orientation.TL_BR, intArrayOf(0xFF3B2A33.toInt(), 0xFF1A1014.toInt(), 0xFF060405.toInt())
      )
    }
    val art = ImageView(c).apply {
      scaleType = ImageView.ScaleType.CENTER_CROP
      alpha = 0.55f
    }
    root.addView(art, FrameLayout.LayoutParams(-1, -1))

    val video = if (ad.video.isNotBlank()) VideoView(c) else null
    video?.let {
      root.addView(it, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
      try {
        it.setVideoURI(Uri.parse(ad.video))
        // Ad video loops. Returning true from the error listener marks errors as handled, so
        // VideoView shows no dialog and the card stays up.
        it.setOnPreparedListener { mp -> mp.isLooping = true; it.start() }
        it.setOnErrorListener { _, _, _ -> true }
      } catch (_: Throwable) { }
    }

    val card = LinearLayout(c).apply {
      orientation = LinearLayout.VERTICAL
      background = cardBg(c, 16)
      setPadding(dp(c, 18), dp(c, 16), dp(c, 18), dp(c, 16))
      addView(nameRow(c, ad, 60, 18f))
      addView(LinearLayout(c).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, dp(c, 14), 0, 0)
        if (tv) {
          qrView(c, ad, 110)?.let { addView(it) }
          addView(txt(c, "Scan with your phone\n${ad.link.removePrefix("https://").removePrefix("www.")}", 13f, INK).apply {
            setPadding(dp(c, 14), 0, 0, 0)
          })
        } else {
          addView(button(c, ad.button, true).apply {
            // Opening the link closes the pre-roll without resuming playback or counting a skip.
            setOnClickListener { open(c, ad, slot); finish(false, false) }
          })
        }
      })
    }
    // 64% of the screen width, capped at 520 dp; a 1080 px screen at density 2.625 gives 691 px,
    // under the 1365 px cap.
    val cardW = minOf((c.resources.displayMetrics.widthPixels * 0.64f).toInt(), dp(c, 520))
    // With a video the card sits near the bottom so the video stays visible; otherwise it is
    // centered.
    if (video != null) {
      root.addView(card, FrameLayout.LayoutParams(cardW, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
        bottomMargin = dp(c, 28)
      })
    } else {
      root.addView(card, FrameLayout.LayoutParams(cardW, -2, Gravity.CENTER))
    }

    root.addView(txt(c, "SPONSORED", 11f, a, true).apply {
      letterSpacing = 0.12f
      setPadding(dp(c, 10), dp(c, 3), dp(c, 10), dp(c, 3))
      background = GradientDrawable().apply {
        cornerRadius = dp(c, 20).toFloat(); setColor(0x8C000000.toInt()); setStroke(dp(c, 1), a)
      }
    }, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START).apply {
      setMargins(dp(c, 16), dp(c, 14), 0, 0)
    })

    val skip = txt(c, "", 13f, INK, true).apply {
      setPadding(dp(c, 14), dp(c, 7), dp(c, 14), dp(c, 7))
      background = GradientDrawable().apply {
        cornerRadius = dp(c, 8).toFloat(); setColor(0x99000000.toInt()); setStroke(dp(c, 1), 0x40FFFFFF.toInt())
      }
    }
    root.addView(skip, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END).apply {
      setMargins(0, dp(c, 12), dp(c, 14), 0)
    })

    val prog = View(c).apply { setBackgroundColor(a) }
    val progParams = FrameLayout.LayoutParams(0, dp(c, 4), Gravity.BOTTOM or Gravity.START)
    root.addView(prog, progParams)

    // resume decides whether playback restarts, and skipped whether a "skip" event is sent.
    finish = { resume, skipped ->
      if (!closed) {
        closed = true
        try { video?.stopPlayback() } catch (_: Throwable) { }
        (root.parent as? ViewGroup)?.removeView(root)
        prerollShowing = false
        if (skipped) event(ad.id, "skip", slot)
        if (resume) playFn?.invoke()
        log("preroll closed resume=$resume skipped=$skipped")
      }
    }

    h.addView(root, FrameLayout.LayoutParams(-1, -1))
    // Focus goes to the overlay so a TV remote acts on it.
    root.requestFocus()
    event(ad.id, "view", slot)

    scope.launch {
      val bmp = bitmap(ad.image, 1280)
      // The artwork loads in the background and is ignored if the pre-roll closed first.
      if (bmp != null && !closed) art.setImageBitmap(bmp)
    }

    // one-second ticker: progress bar + skip countdown, auto-finish at totalSec
    val totalSec = maxOf(rules.maxSec, rules.skipSec)
    var tick = 0
    val g = gen
    // Runs once at once for tick 0 and then re-posts itself each second. The bar width is
    // w*tick/totalSec, so 1920 px at tick 5 of 10 gives 960 px.
    object : Runnable {
      override fun run() {
        if (closed) return
        // After a gen change the ticker only marks itself closed; the views went with detachViews.
        if (g != gen) { closed = true; return }
        val w = root.width
        if (w > 0) {
          progParams.width = w * tick / maxOf(1, totalSec)
          prog.layoutParams = progParams
        }
        val remaining = rules.skipSec - tick
        if (remaining > 0) {
          skip.text = "Skip in $remaining"
        } else if (!skip.isClickable) {
          skip.text = if (tv) "Skip  >  press OK" else "Skip  >"
          skip.setTextColor(a)
          (skip.background as? GradientDrawable)?.setStroke(dp(c, 1), a)
          skip.isClickable = true; skip.isFocusable = true
          skip.setOnClickListener { finish(true, true) }
          if (tv) skip.requestFocus()
        }
        if (tick >= totalSec) {
          // Reaching the full length closes the pre-roll and resumes playback without a skip
          // event.
          finish(true, false)
        } else {
          tick++
          main.postDelayed(this, 1000L)
        }
      }
    }.run()
  }

  // ---- corner pause card ----

  private fun removePause() {
    // The field is cleared at once so a new card can appear while the old one fades out over 150
    // ms.
    val v = pauseCard ?: return
    pauseCard = null
    v.animate().alpha(0f).setDuration(150).withEndAction {
      (v.parent as? ViewGroup)?.removeView(v)
    }.start()
  }

  private fun showPause(ad: Ad) {
    val h = holder?.get() ?: return
    // Only one pause card at a time.
    if (pauseCard != null) return
    val c = h.context
    val a = jalrozaAccent(c)
    val card = LinearLayout(c).apply {
      orientation = LinearLayout.VERTICAL
      background = cardBg(c, 14)
      setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 14))
      isClickable = true
      val top = FrameLayout(c).apply {
        addView(txt(c, "WHILE YOU'RE PAUSED", 10.5f, a, true).apply { letterSpacing = 0.12f },
          FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_VERTICAL or Gravity.START))
        addView(txt(c, "X", 13f, MUTED, true).apply {
          setPadding(dp(c, 10), dp(c, 2), dp(c, 2), dp(c, 2))
          isClickable = true; isFocusable = true
          setOnClickListener { removePause() }
        }, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_VERTICAL or Gravity.END))
      }
      addView(top)
      addView(nameRow(c, ad, 44, 15f), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(c, 8) })
      if (tv) {
        qrView(c, ad, 96)?.let {
          addView(it, LinearLayout.LayoutParams(dp(c, 96), dp(c, 96)).apply { topMargin = dp(c, 10); gravity = Gravity.CENTER_HORIZONTAL })
        }
      } else {
        addView(button(c, ad.button, true).apply { setOnClickListener { open(c, ad, "pause") } },
          LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(c, 12) })
      }
    }
    // 36% of the screen width capped at 300 dp, but never under 220 dp; at 1080 px and density 3
    // the 388 px result is raised to 660 px.
    val w = minOf((c.resources.displayMetrics.widthPixels * 0.36f).toInt(), dp(c, 300)).coerceAtLeast(dp(c, 220))
    h.addView(card, FrameLayout.LayoutParams(w, -2, Gravity.END or Gravity.CENTER_VERTICAL).apply {
      rightMargin = dp(c, 18)
    })
    card.alpha = 0f
    // Starts 30 dp to the right and transparent, then slides in over 450 ms.
    card.translationX = dp(c, 30).toFloat()
    card.animate().alpha(1f).translationX(0f).setDuration(450).start()
    pauseCard = card
    event(ad.id, "view", "pause")
    log("pause card ${ad.id}")
  }

  // ---- live chip ----

  private fun scheduleLive(g: Int, delay: Long) {
    // Self-repeating loop: each run fetches the cached "live" ad, shows it if there is one, and
    // schedules the next run after rules.liveEvery. It stops once gen changes.
    main.postDelayed({
      if (g != gen) return@postDelayed
      scope.launch {
        val ad = fetch("live", true)
        if (g != gen) return@launch
        if (ad != null) showChip(ad)
        // The loop reschedules even when no ad came back or fetch failed.
        scheduleLive(g, rules.liveEvery)
      }
    }, delay)
  }

  private fun showChip(ad: Ad) {
    val h = holder?.get() ?: return
    // A chip already on screen blocks a new one.
    if (chip != null) return
    val c = h.context
    val a = jalrozaAccent(c)
    val row = LinearLayout(c).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(dp(c, 5), dp(c, 5), dp(c, 14), dp(c, 5))
      background = GradientDrawable().apply {
        cornerRadius = dp(c, 30).toFloat(); setColor(0xD10A0606.toInt()); setStroke(dp(c, 1), a)
      }
      addView(avatar(c, ad, dp(c, 30)))
      // On TV the row isn't clickable, so the tap hint is left off.
      addView(txt(c, "Presented by ${ad.name}${if (tv) "" else "  - tap to visit"}", 12.5f, INK).apply {
        setPadding(dp(c, 8), 0, 0, 0)
        maxLines = 1
      })
      if (!tv) {
        isClickable = true
        setOnClickListener { open(c, ad, "live") }
      }
    }
    h.addView(row, FrameLayout.LayoutParams(-2, -2, Gravity.START or Gravity.BOTTOM).apply {
      setMargins(dp(c, 16), 0, 0, dp(c, 64))
    })
    row.alpha = 0f
    row.animate().alpha(1f).setDuration(300).start()
    chip = row
    event(ad.id, "view", "live")
    log("live chip ${ad.id}")
    val g = gen
    main.postDelayed({
      // Only the chip created here is hidden, and only if it is still the current one, after
      // rules.liveShow (20 s by default).
      if (chip === row) {
        chip = null
        row.animate().alpha(0f).setDuration(300).withEndAction {
          (row.parent as? ViewGroup)?.removeView(row)
        }.start()
      }
    }, rules.liveShow)
    if (g != gen) chip = null
  }
}
