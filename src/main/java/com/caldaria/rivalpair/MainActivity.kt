/*
 * Builds the app's entire single-activity interface in code: a scrolling body plus a four-item
 * bottom bar, rebuilt from scratch by render() whenever the tab, More subpage or folder-browse
 * position changes. Navigation state lives in a few string fields and survives rotation through
 * the saved-instance Bundle. render() rebuilds the views and keeps references to the few that show
 * live values; update() refreshes only those references, and a 1500 ms poll calls update() while
 * the activity is resumed. Feature work is handed to other objects and services (link, screen,
 * webcam, microphone, folder sync, file transfers); this class only starts them, stops them and
 * shows their state.
 */
package com.caldaria.rivalpair

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.format.Formatter
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.nio.file.Files
import java.util.Locale
import kotlin.math.hypot
import org.json.JSONObject

/**
 * Holds the navigation state, the live-status view references that update() writes to, and the
 * main-thread poll; none of these are shared outside the activity.
 */
class MainActivity : Activity() {
  /**
   * Main-looper handler that runs the status poll and the delayed ringtone stop, so both run on
   * the UI thread.
   */
  private val handler = Handler(Looper.getMainLooper())
  private var ringtone: Ringtone? = null
  private lateinit var body: LinearLayout
  private lateinit var nav: LinearLayout
  private var contentScroll: ScrollView? = null
  /**
   * Selected bottom-bar tab: "Home", "Files", "Photos", "Clipboard" or "More"; render() sends any
   * value it does not match explicitly to settings(), which is the More screen.
   */
  private var tab = "Home"
  /**
   * Feature subpage under More; empty means the More grid itself. Bottom-bar taps and the back
   * button clear it.
   */
  private var morePage = ""
  /**
   * Key of the last page drawn, compared in render() so the scroll position resets only when the
   * user really moves to another page and not on a poll-driven refresh.
   */
  private var renderedPage = ""
  /**
   * Id of the synced folder being browsed inside Folder sync; empty shows the folder list instead
   * of syncBrowser().
   */
  private var syncFolderID = ""
  private var remoteDraft = ""
  /**
   * Slash-separated path below the synced folder root; empty means the root. The back button and
   * the parent action remove one segment at a time.
   */
  private var syncPath = ""
  /**
   * Path of the open received subfolder, relative to the received-files root; empty shows the root
   * of the inbox.
   */
  private var receivedPath = ""
  /**
   * Scroll offset read from saved state, applied once after the first layout in onCreate.
   */
  private var restoredScroll = 0
  /**
   * This and the following view references point into the current page and are nulled at the start
   * of every render(), so update() writes only to views that are on screen now. A null reference
   * just skips that refresh.
   */
  private var connection: TextView? = null
  private var incoming: TextView? = null
  private var statusDot: View? = null
  private var screenStatus: TextView? = null
  private var wifiStatus: TextView? = null
  private var notificationStatus: TextView? = null
  private var cameraStatus: TextView? = null
  private var microphoneStatus: TextView? = null
  /**
   * Primary/secondary button pairs whose text, enabled state and colour update() keeps in step
   * with the matching feature's live state.
   */
  private var cameraButtons: Pair<TextView, TextView>? = null
  private var microphoneButtons: Pair<TextView, TextView>? = null
  private var transferStatus: TextView? = null
  private var connectionButtons: Pair<TextView, TextView>? = null
  private var screenButtons: Pair<TextView, TextView>? = null
  private var automaticClipboardButton: TextView? = null
  private var homeNotification: TextView? = null
  private var homeSync: TextView? = null
  /**
   * True from a Share screen tap until capture becomes active, fails, is refused, or 15 s pass;
   * while set, the screen buttons show "Starting…".
   */
  private var screenStarting = false
  private var screenStartedAt = 0L
  /**
   * Last FolderSync.version and FileTransfers.version drawn; when the value differs, update()
   * knows the list on screen is stale and calls render().
   */
  private var seenSyncVersion = 0
  private var seenFilesVersion = 0
  /**
   * Self-rescheduling poll. onResume removes any pending copy before posting it, and onPause
   * removes it, so at most one loop runs and it runs only while the activity is in front.
   */
  private val poll = object : Runnable {
    override fun run() {
      update()
      handler.postDelayed(this, 1500)
    }
  }

  /**
   * Checked each time it is read, so colours follow the system night mode at the moment the views
   * are built.
   */
  private val dark: Boolean get() = resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK == android.content.res.Configuration.UI_MODE_NIGHT_YES
  /**
   * Chooses the light or the night variant of a colour; every palette getter below depends on it.
   */
  private fun tone(light: Int, night: Int) = if (dark) night else light
  private val ink get() = tone(Color.rgb(20, 27, 38), Color.rgb(244, 247, 251))
  private val forest get() = tone(Color.rgb(0, 112, 240), Color.rgb(96, 185, 255))
  private val terra get() = tone(Color.rgb(0, 122, 255), Color.rgb(38, 151, 255))
  private val muted get() = tone(Color.rgb(103, 114, 130), Color.rgb(164, 178, 197))
  private val cream get() = tone(Color.rgb(231, 240, 253), Color.rgb(16, 21, 29))
  private val line get() = tone(Color.rgb(229, 235, 244), Color.rgb(48, 61, 78))
  private val white get() = tone(Color.WHITE, Color.rgb(27, 34, 44))
  private val accentSurface get() = tone(Color.rgb(234, 243, 255), Color.rgb(24, 49, 74))
  private val success get() = tone(Color.rgb(32, 139, 66), Color.rgb(112, 211, 139))
  /**
   * Private preferences file shared with the rest of the app; keys read here include
   * pendingClipboard, lastMacSeen, lastTransport and the pairing token removed on revoke.
   */
  private val prefs get() = getSharedPreferences("companion", Context.MODE_PRIVATE)
  /**
   * Converts dp to whole pixels by truncation; for example, at density 2.75, dp(20) gives 55 px.
   */
  private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

  /**
   * Rounded solid background. The corner radius is given in dp and an optional 1 dp border is
   * drawn only when a border colour is passed.
   */
  private fun bg(color: Int, radius: Int = 20, border: Int? = null) = GradientDrawable().apply {
    setColor(color)
    cornerRadius = dp(radius).toFloat()
    if (border != null) setStroke(dp(1), border)
  }

  /**
   * Diagonal two-colour gradient from top-left to bottom-right, always with a 1 dp border in the
   * line colour; used for cards and tiles.
   */
  private fun layered(start: Int, end: Int, radius: Int = 22) =
    GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(start, end)).apply {
      cornerRadius = dp(radius).toFloat()
      setStroke(dp(1), line)
    }

  /**
   * Maps an icon kind to its tile accent colour. Kinds not listed, such as folder or monitor, fall
   * back to terra.
   */
  private fun featureAccent(kind: String) = when (kind) {
    "camera", "photo" -> tone(Color.rgb(139, 77, 211), Color.rgb(190, 145, 255))
    "remote", "sync" -> tone(Color.rgb(0, 137, 120), Color.rgb(77, 211, 188))
    "bell" -> tone(Color.rgb(194, 113, 12), Color.rgb(255, 194, 91))
    "clipboard", "messages", "gear" -> tone(Color.rgb(94, 100, 201), Color.rgb(162, 169, 255))
    else -> terra
  }

  /**
   * Linear mix of two colours per channel, truncated to integers; alpha is dropped. Example: blend
   * of pure red and pure blue with f = .3 gives (178, 0, 76), since 255 × .7 = 178.5 and 255 × .3
   * = 76.5.
   */
  private fun blend(a: Int, b: Int, f: Float): Int {
    val i = 1 - f
    return Color.rgb((Color.red(a) * i + Color.red(b) * f).toInt(), (Color.green(a) * i + Color.green(b) * f).toInt(), (Color.blue(a) * i + Color.blue(b) * f).toInt())
  }

  /**
   * Standard text view factory. Size is in sp, and 3 dp of extra line spacing is added to every
   * label.
   */
  private fun text(value: String, size: Int, color: Int = ink, bold: Boolean = false) = TextView(this).apply {
    text = value
    textSize = size.toFloat()
    setTextColor(color)
    typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
    setLineSpacing(dp(3).toFloat(), 1f)
  }

  private fun stack() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

  private fun row() = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
  }

  private fun space(parent: LinearLayout, amount: Int = 16) {
    parent.addView(View(this), LinearLayout.LayoutParams(1, dp(amount)))
  }

  /**
   * Vertical card added to parent at full width. Its gradient runs from the given colour to a 30%
   * mix toward the accent surface. Returns the card so callers can fill it.
   */
  private fun card(parent: LinearLayout, color: Int = white, pad: Int = 20) =
    stack().apply {
      background = layered(color, blend(color, accentSurface, .30f))
      elevation = dp(1).toFloat()
      setPadding(dp(pad), dp(pad), dp(pad), dp(pad))
      parent.addView(this, LinearLayout.LayoutParams(-1, -2))
    }

  /**
   * Square vector symbol of the given dp size; the kind string doubles as the accessibility
   * description.
   */
  private fun icon(kind: String, color: Int = forest, size: Int = 24) =
    Symbol(this, kind, color).apply {
      layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
      contentDescription = kind
    }

  /**
   * Full-width button added to parent. Primary buttons are white on terra; secondary ones use the
   * accent surface. The view is returned so callers can restyle it later.
   */
  private fun action(parent: LinearLayout, title: String, primary: Boolean = true, onClick: () -> Unit) =
    TextView(this).apply {
      text = title
      textSize = 14f
      gravity = Gravity.CENTER
      setTypeface(typeface, Typeface.BOLD)
      setTextColor(if (primary) Color.WHITE else forest)
      background = bg(if (primary) terra else accentSurface, 14)
      setPadding(dp(14), dp(15), dp(14), dp(15))
      minHeight = dp(48)
      isClickable = true
      isFocusable = true
      setOnClickListener {
        // Every action is refused while a migration is running, so no feature can change data
        // mid-migration.
        if (MigrationManager.busy) {
          toast("Wait for migration to finish")
          return@setOnClickListener
        }
        // Any exception from the click body is shown as a toast instead of crashing the activity.
        try { onClick() } catch (error: Exception) { toast(error.localizedMessage ?: "Action unavailable") }
      }
      parent.addView(this, LinearLayout.LayoutParams(-1, -2))
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // When migration recovery has failed, only a plain message is shown and setup stops here. body
    // and nav stay uninitialised, which is why onResume also checks recoveryError and body's
    // initialisation.
    if (MigrationManager.recoveryError.isNotEmpty()) {
      setContentView(TextView(this).apply {
        text = "Restore recovery paused\n\n${MigrationManager.recoveryError}\n\nReconnect phone storage and restart RivalPair. Original files remain in the recovery directories. Do not uninstall or clear app data."
        setPadding(32, 40, 32, 32)
      })
      return
    }
    // Restores navigation and draft state from the Bundle. The keys mirror onSaveInstanceState,
    // and each falls back to its default on a fresh launch.
    tab = savedInstanceState?.getString("tab") ?: "Home"
    morePage = savedInstanceState?.getString("morePage") ?: ""
    remoteDraft = savedInstanceState?.getString("remoteDraft") ?: ""
    restoredScroll = savedInstanceState?.getInt("scrollY") ?: 0
    syncFolderID = savedInstanceState?.getString("syncFolderID") ?: ""
    syncPath = savedInstanceState?.getString("syncPath") ?: ""
    receivedPath = savedInstanceState?.getString("receivedPath") ?: ""
    // A screenSetup launch overrides the restored page and opens the requested More subpage,
    // Screen by default.
    if (intent.getBooleanExtra("screenSetup", false)) {
      tab = "More"
      morePage = intent.getStringExtra("feature") ?: "Screen"
    }
    window.statusBarColor = cream
    window.navigationBarColor = cream
    // Light status and navigation bar icons are asked for only in light mode, so they stay
    // readable on the cream bars.
    window.decorView.systemUiVisibility = if (dark) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
    val root = stack().apply {
      background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(cream, tone(Color.rgb(243, 238, 251), Color.rgb(23, 26, 39)), tone(Color.rgb(232, 244, 249), Color.rgb(15, 28, 35))))
    }
    contentScroll = ScrollView(this).apply {
      isFillViewport = true
      isVerticalScrollBarEnabled = false
      body = stack().apply { setPadding(dp(22), dp(20), dp(22), dp(24)) }
      addView(body)
      // Weight 1 with zero height makes the scroll area take all the height the fixed 68 dp bottom
      // bar leaves.
      root.addView(this, LinearLayout.LayoutParams(-1, 0, 1f))
    }
    nav = row().apply {
      background = bg(white, 28, line)
      setPadding(dp(8), dp(6), dp(8), dp(6))
      elevation = dp(3).toFloat(); clipToOutline = true
      root.addView(this, LinearLayout.LayoutParams(-1, dp(68)).apply {
        setMargins(dp(14), dp(4), dp(14), dp(10))
      })
    }
    setContentView(root)
    // Draws the first page. It must run after setContentView because render() fills body and nav,
    // which exist only from here on.
    render()
    // Posted so it runs after the first layout pass; scrolling before the content is measured
    // would be clamped to zero.
    contentScroll?.post { contentScroll?.scrollTo(0, restoredScroll) }
    // An incoming ring flag plays the ringtone as soon as the activity opens.
    if (intent.getBooleanExtra("ring", false)) ring()
  }

  /**
   * Saves what onCreate reads back: navigation, the unsent remote text, the browse paths and the
   * current scroll offset.
   */
  override fun onSaveInstanceState(outState: Bundle) {
    outState.putString("tab", tab)
    outState.putString("morePage", morePage)
    outState.putInt("scrollY", contentScroll?.scrollY ?: 0)
    outState.putString("remoteDraft", remoteDraft)
    outState.putString("syncFolderID", syncFolderID)
    outState.putString("syncPath", syncPath)
    outState.putString("receivedPath", receivedPath)
    super.onSaveInstanceState(outState)
  }

  private fun render() {
    // The page key joins tab, subpage, sync folder and sync path; for example "More/Folder
    // sync/abc/docs". It does not include receivedPath.
    val page = "$tab/$morePage/$syncFolderID/$syncPath"
    val changedPage = page != renderedPage
    renderedPage = page
    // Drops every live-view reference before rebuilding, so update() cannot write to views of the
    // page being discarded.
    automaticClipboardButton = null; homeNotification = null; homeSync = null; screenButtons = null; cameraButtons = null; microphoneButtons = null; microphoneStatus = null; connectionButtons = null
    incoming = null; connection = null; statusDot = null; wifiStatus = null; notificationStatus = null; screenStatus = null; cameraStatus = null; transferStatus = null
    // Clears both the body and the bottom bar; the bar is rebuilt every time so its highlight
    // follows the current tab.
    body.removeAllViews(); nav.removeAllViews()
    header()
    when (tab) {
      "Home" -> home()
      "Photos" -> photos()
      "Files" -> files()
      "Clipboard" -> clipboard()
      else -> settings()
    }
    // Builds the four bottom-bar items in a fixed order, each taking an equal share of the width.
    listOf("Home" to "home", "Files" to "folder", "Photos" to "photo", "More" to "grid").forEach { (name, kind) ->
      val active = tab == name || (name == "More" && tab == "Clipboard")
      val item = stack().apply {
        gravity = Gravity.CENTER
        background = bg(if (active) accentSurface else white, 23)
        isClickable = true; isFocusable = true; contentDescription = name
        addView(icon(kind, if (active) terra else muted, 22))
        space(this, 4)
        addView(text(name, 11, if (active) terra else muted, active).apply { gravity = Gravity.CENTER })
        nav.addView(this, LinearLayout.LayoutParams(0, -1, 1f).apply { leftMargin = dp(3); rightMargin = dp(3) })
        // Switching tabs always lands on the top-level page of that tab, because morePage is
        // cleared first.
        setOnClickListener { tab = name; morePage = ""; render() }
      }
    }
    // Fills the live values right after building, so the new page does not show placeholder text
    // until the next poll tick.
    update()
    // Posted after layout so that going to a different page starts at the top, while poll-driven
    // re-renders of the same page keep their position.
    if (changedPage) contentScroll?.post { contentScroll?.scrollTo(0, 0) }
  }

  /**
   * Top bar of every page: logo and name on Home, otherwise the subpage or tab title, with a
   * settings button on the right that opens the Settings subpage.
   */
  private fun header() {
    body.addView(row().apply {
      if (tab == "Home") {
        addView(ImageView(this@MainActivity).apply {
          setImageResource(R.drawable.rivalpair_mark)
          scaleType = ImageView.ScaleType.FIT_CENTER
          contentDescription = "RivalPair logo"
        }, LinearLayout.LayoutParams(dp(43), dp(43)).apply { rightMargin = dp(10) })
        addView(text("RivalPair", 29, ink, true), LinearLayout.LayoutParams(0, -2, 1f))
      } else {
        addView(stack().apply {
          addView(text("RivalPair", 11, muted, true))
          space(this, 4)
          // On More subpages the big title is the subpage name, for example "Webcam", instead of
          // "More".
          addView(text(if (tab == "More" && morePage.isNotEmpty()) morePage else tab, 29, ink, true))
        }, LinearLayout.LayoutParams(0, -2, 1f))
      }
      addView(FrameLayout(this@MainActivity).apply {
        background = bg(accentSurface, 16); isClickable = true; isFocusable = true; contentDescription = "Settings"
        setOnClickListener { openFeature("Settings") }
        addView(Symbol(this@MainActivity, "gear", ink), FrameLayout.LayoutParams(dp(23), dp(23), Gravity.CENTER))
      }, LinearLayout.LayoutParams(dp(44), dp(44)))
    })
    if (tab == "Home") {
      // The Home subtitle reflects LinkService.active only when the header is built; it is not
      // refreshed by update().
      space(body, 7); body.addView(text(if (LinkService.active) "Connected to your Mac" else "Your devices. Together.", 14, muted))
    }
    space(body, 24)
  }

  /**
   * Section heading with an optional muted subtitle, followed by a 14 dp gap.
   */
  private fun section(title: String, subtitle: String? = null) {
    body.addView(text(title, 18, ink, true))
    subtitle?.let { space(body, 4); body.addView(text(it, 13, muted)) }
    space(body, 14)
  }

  /**
   * Home page: a connection card, four feature tiles in two rows, a quick-status card and a link
   * to the clipboard. Only the connection line, the dot and the two quick-status values are kept
   * for update().
   */
  private fun home() {
    val status = card(body, white, 20).apply {
      background = layered(tone(Color.rgb(207, 228, 255), Color.rgb(25, 57, 91)), tone(Color.rgb(231, 236, 255), Color.rgb(39, 43, 76)))
    }
    status.addView(row().apply {
      addView(FrameLayout(this@MainActivity).apply {
        background = bg(accentSurface, 15)
        addView(Symbol(this@MainActivity, "macmini", muted), FrameLayout.LayoutParams(dp(38), dp(38), Gravity.CENTER))
      }, LinearLayout.LayoutParams(dp(60), dp(60)).apply { rightMargin = dp(16) })
      addView(stack().apply {
        addView(text("Mac mini", 19, ink, true)); space(this, 7)
        // The dot and the "Waiting" text are placeholders; update() recolours the dot and rewrites
        // the text from the last-contact time.
        addView(row().also { rowView ->
          val dot = View(this@MainActivity).apply { background = bg(success, 10) }
          statusDot = dot
          rowView.addView(dot, LinearLayout.LayoutParams(dp(6), dp(6)).apply { rightMargin = dp(6) })
          val waiting = text("Waiting for Mac", 12, muted)
          connection = waiting
          rowView.addView(waiting)
        })
      }, LinearLayout.LayoutParams(0, -2, 1f))
      addView(icon("chevron", muted, 14))
    })
    // The whole connection card opens the Connection subpage.
    status.apply { isClickable = true; isFocusable = true; contentDescription = "Mac mini connection"; setOnClickListener { openFeature("Connection") } }
    space(body, 14)
    body.addView(row().also { rowView ->
      rowView.tile("folder", "Files", "Send and receive") { tab = "Files"; render() }
      rowView.tile("monitor", "Screen", "Mirror and control") { openFeature("Screen") }
    })
    space(body, 12)
    body.addView(row().also { rowView ->
      rowView.tile("camera", "Camera", "Phone webcam") { openFeature("Webcam") }
      rowView.tile("remote", "Remote", "Trackpad & keyboard") { openFeature("Remote") }
    })
    space(body, 16)
    val quick = card(body, pad = 16)
    // The returned value label is stored so update() can switch it between "Allowed" and "Set up".
    homeNotification = quick.homeStatusRow("bell", "Notifications", if (NotificationBridge.enabled(this)) "Allowed" else "Set up") { openFeature("Notifications") }
    quick.addView(View(this).apply { setBackgroundColor(line) }, LinearLayout.LayoutParams(-1, dp(1)))
    // "Ready" is only a placeholder; update() replaces it with the folder count.
    homeSync = quick.homeStatusRow("sync", "Folder sync", "Ready") { openFeature("Folder sync") }
    space(body, 14)
    body.addView(text("Shared clipboard  ›", 13, forest, true).apply {
      setPadding(dp(6), dp(10), dp(6), dp(10)); isClickable = true; isFocusable = true; setOnClickListener { tab = "Clipboard"; render() }
    })
  }

  /**
   * Adds a clickable icon-and-title row to this layout, with a small value label at its end, and
   * returns that label so the caller can update it later.
   */
  private fun LinearLayout.homeStatusRow(kind: String, title: String, value: String, click: () -> Unit): TextView {
    val item = row().also {
      it.isClickable = true; it.isFocusable = true
      it.contentDescription = title; it.setPadding(0, dp(8), 0, dp(8))
      it.setOnClickListener { click() }
      it.addView(icon(kind, ink, 21)); it.addView(text("  $title", 13, ink), LinearLayout.LayoutParams(0, -2, 1f))
    }
    val status = text(value, 11, success)
    item.addView(status); addView(item); return status
  }

  /**
   * Adds one equal-width stat block with an icon, a bold value and a small label.
   */
  private fun LinearLayout.stat(kind: String, value: String, label: String) {
    val item = stack().apply {
      background = bg(white, 18, line); setPadding(dp(16), dp(16), dp(16), dp(16));
      addView(icon(kind, forest, 20)); space(this, 10); addView(text(value, 16, ink, true)); space(this, 3); addView(text(label, 11, muted))
    }
    // childCount is read before this view is added, so only the second and later blocks get a 12
    // dp left gap.
    addView(item, LinearLayout.LayoutParams(0, -2, 1f).apply { if (childCount > 0) leftMargin = dp(12) })
  }

  /**
   * Adds an equal-width feature tile whose tint comes from featureAccent. Tint strength is 10% to
   * 2.5% in light mode and 17% to 6% in dark mode.
   */
  private fun LinearLayout.tile(kind: String, title: String, detail: String, click: () -> Unit) {
    val tileColor = featureAccent(kind)
    val item = stack().apply {
      // The tile background fades from a stronger to a weaker mix of white and the accent colour.
      background = layered(blend(white, tileColor, if (dark) .17f else .10f), blend(white, tileColor, if (dark) .06f else .025f), 18)
      elevation = dp(2).toFloat(); setPadding(dp(17), dp(18), dp(14), dp(18))
      isClickable = true; isFocusable = true; contentDescription = title; setOnClickListener { click() }
      addView(FrameLayout(this@MainActivity).apply {
        background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(tileColor, blend(tileColor, ink, if (dark) .12f else .08f))).apply {
          cornerRadius = dp(13).toFloat(); setStroke(dp(1), line)
        }
        addView(Symbol(this@tile.context, kind, Color.WHITE), FrameLayout.LayoutParams(dp(29), dp(29), Gravity.CENTER))
      }, LinearLayout.LayoutParams(dp(46), dp(46)))
      space(this, 12); addView(text(title, 14, ink, true)); space(this, 3); addView(text(detail, 11, muted))
    }
    addView(item, LinearLayout.LayoutParams(0, -2, 1f).apply { if (childCount > 0) leftMargin = dp(12) })
  }

  /**
   * Files tab: share buttons with the live transfer line, then a browser of the received-files
   * tree, then the list of items currently shared out.
   */
  private fun files() {
    val inbox = card(body)
    inbox.addView(icon("folder", terra, 30)); space(inbox, 14); inbox.addView(text("Across devices. No cable.", 22, ink, true))
    space(inbox, 8); inbox.addView(text("Send from your Mac to this inbox, or choose files and folders below to make them available to your paired Mac.", 14, muted))
    space(inbox, 16)
    action(inbox, "Share files with Mac") { pickFiles(false) }; space(inbox, 10)
    action(inbox, "Share folder with Mac", primary = false) { pickFiles(true) }
    space(inbox, 16)
    val activityText = text(FileTransfers.activity, 12, forest)
    transferStatus = activityText
    inbox.addView(activityText)

    space(body, 24)
    section("Received from Mac", "Completed files only. Duplicate names are kept as numbered copies.")
    val tree = FileTransfers.received(this)
    // Resolves the open subfolder against the received-files root; canonicalFile collapses any "."
    // or ".." parts of the joined path.
    val directory = if (receivedPath.isEmpty()) tree else File(tree, receivedPath).canonicalFile
    if (receivedPath.isNotEmpty()) {
      action(body, "Back to inbox", primary = false) {
        receivedPath = ""
        render()
      }
      space(body, 12)
    }
    // Sorted by lower-cased name in the root locale, so order does not depend on the device
    // language. An unreadable directory, where listFiles returns null, becomes an empty list.
    val entries = directory.listFiles()?.sortedBy { it.name.lowercase(Locale.ROOT) }.orEmpty()
    if (entries.isEmpty()) body.addView(text("Nothing received yet. Send a file or folder from RivalPair on your Mac.", 14, muted))
    // At most 100 entries are drawn, which keeps this fully rebuilt list small.
    entries.take(100).forEach { entry ->
      val entryCard = card(body, pad = 16)
      entryCard.addView(row().also { item ->
        item.addView(icon(if (entry.isDirectory) "folder" else "clipboard", terra, 22))
        item.addView(text("  ${entry.name}", 14, ink, true), LinearLayout.LayoutParams(0, -2, 1f))
      })
      space(entryCard, 10)
      // Stores the path relative to the root, for example "photos/2", so it matches what the next
      // render resolves.
      if (entry.isDirectory) action(entryCard, "Open folder", primary = false) { receivedPath = entry.relativeTo(tree).path; render() }
      else {
        entryCard.addView(text(Formatter.formatFileSize(this, entry.length()), 12, muted))
        space(entryCard, 10)
        action(entryCard, "Open / share file", primary = false) {
          // Builds a content URI from the file's path relative to the inbox root; its type comes
          // from the content resolver so the share sheet can filter target apps.
          val contentUri = Uri.Builder().scheme("content").authority("com.caldaria.rivalpair.received")
            .path("/${entry.relativeTo(tree).path}").build()
          val intent = Intent(Intent.ACTION_SEND).setType(contentResolver.getType(contentUri))
            .putExtra(Intent.EXTRA_STREAM, contentUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          startActivity(Intent.createChooser(intent, "Open or save a copy"))
        }
      }
      space(body, 10)
    }

    space(body, 20)
    section("Shared with your Mac", "Only items you explicitly choose are available.")
    // JSON array of share offers; each object provides name, a tree flag for folders and the id
    // used to remove it.
    val offers = FileTransfers.shares(this)
    for (index in 0 until offers.length()) {
      val offer = offers.getJSONObject(index)
      val row = card(body, pad = 16)
      row.addView(text(offer.getString("name"), 14, ink, true))
      space(row, 5); row.addView(text(if (offer.getBoolean("tree")) "Shared folder" else "Shared file", 12, muted))
      space(row, 12)
      // Removes the offer by id and re-renders so the list reflects it at once.
      action(row, "Stop sharing", primary = false) { FileTransfers.removeShare(this, offer.getString("id")); render() }
      space(body, 10)
    }
    if (offers.length() == 0) body.addView(text("Choose Share files or Share folder above, then receive them from the Mac Files tab.", 14, muted))
    space(body, 16); body.addView(text("Your inbox belongs to RivalPair. Use Open / share file to save a copy elsewhere. Removing the app removes its inbox.", 12, muted))
  }

  /**
   * Opens the system picker: a whole folder tree, or any number of openable files of any type.
   * Persistable read permission is asked for so the offer stays readable later.
   */
  private fun pickFiles(folder: Boolean) {
    val intent = if (folder) Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
    else Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
      .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
    // Code 76 marks a folder pick and 75 a file pick; onActivityResult uses the code to tell
    // FileTransfers.share whether the URI is a tree.
    startActivityForResult(intent, if (folder) 76 else 75)
  }

  @Deprecated("Deprecated in Android")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // The screen-capture result is passed to the capture service as it is, since the consent data
    // is what the service needs to start.
    if (requestCode == 77) {
      if (resultCode == RESULT_OK && data != null) {
        // The service is started in the foreground with the result code and consent intent as
        // extras; screenStarting stays true until update() sees it become active, fail or time
        // out.
        startForegroundService(Intent(this, ScreenCaptureService::class.java)
          .putExtra("permissionCode", resultCode)
          .putExtra("permissionData", data))
        toast("Screen sharing is starting")
      } else {
        // A refused or cancelled consent ends the starting state at once, so the buttons go back
        // to idle.
        screenStarting = false
        toast("Screen sharing was not allowed")
      }
      return
    }
    // Sync folder pick; it goes on only when a tree URI came back with an OK result.
    if (requestCode == 79 && resultCode == RESULT_OK && data?.data != null) {
      try {
        val tree = data.data!!
        // Keeps only the read and write bits of the returned grant flags, because those are the
        // only ones takePersistableUriPermission accepts.
        val flags = data.flags and
          (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        if (flags and Intent.FLAG_GRANT_READ_URI_PERMISSION == 0 ||
          flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION == 0) throw IllegalArgumentException("Choose a writable folder")
        // Keeps the grant across restarts; without it the folder would become unreadable after the
        // process dies.
        contentResolver.takePersistableUriPermission(tree, flags)
        // selectTree runs off the main thread; success and failure both go back to the UI thread
        // for the toast and re-render.
        Thread {
          try {
            FolderSync.selectTree(this, tree)
            runOnUiThread { toast("Phone folder shared for sync. Pair it on Mac."); render() }
          } catch (error: Exception) {
            runOnUiThread { toast(error.message ?: "Folder unavailable") }
          }
        }.start()
      } catch (error: Exception) { toast(error.message ?: "Folder unavailable") }
      return
    }
    // Only successful file or folder share picks get past this point.
    if (resultCode != RESULT_OK || data == null || requestCode !in listOf(75, 76)) return
    // A multi-select result comes in clipData; a single pick comes only in data, and a missing one
    // gives an empty list.
    val uris = if (data.clipData != null) {
      val clip = data.clipData!!
      (0 until clip.itemCount).map { clip.getItemAt(it).uri }
    } else listOfNotNull(data.data)
    try {
      uris.forEach {
        // If the provider will not persist the grant, the SecurityException is ignored and the
        // item is still shared with the access granted for now.
        try { contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        catch (_: SecurityException) { }
        // Shares each URI in turn; an exception stops the loop, and the outer catch shows it as a
        // toast.
        FileTransfers.share(this, it, requestCode == 76)
      }
      // After a successful share, the view moves to the Files tab so the new offers are visible.
      toast("Available to your paired Mac"); tab = "Files"; render()
    } catch (error: Exception) { toast(error.localizedMessage ?: "Could not share this item") }
  }

  /**
   * Clipboard page: the automatic-sharing switch, then a selectable box showing text received from
   * the peer, with copy and clear actions. It is reached from Home and from More.
   */
  private fun clipboard() {
    val clipboardStatus = card(body)
    clipboardStatus.addView(text("Automatic clipboard", 18, ink, true))
    space(clipboardStatus, 10)
    clipboardStatus.addView(text("Share copied text with your paired Mac. Sensitive-marked clips are skipped; no history is saved.", 13, muted))
    space(clipboardStatus, 14)
    // The button label and style show the current switch state; tapping it flips the switch and
    // re-renders, and update() keeps the label in step with outside changes.
    automaticClipboardButton = action(clipboardStatus, if (AutomaticClipboard.enabled(this)) "✓ Automatic sharing on · Turn off" else "Enable automatic sharing", primary = !AutomaticClipboard.enabled(this)) {
      AutomaticClipboard.configure(this, !AutomaticClipboard.enabled(this)); render()
    }

    space(body, 18)
    val card = card(body)
    card.addView(icon("clipboard", terra, 30))
    space(card, 16)
    card.addView(text("Pick up where you left off", 22, ink, true))
    space(card, 8)
    card.addView(text("Send text using Clipboard in the Mac app, then copy it here.", 14, muted))

    space(card, 20)
    // Selectable so the user can copy part of the text by hand. Its content is filled from
    // preferences by update().
    val received = text("Nothing shared yet", 16, ink).apply {
      setTextIsSelectable(true)
      minHeight = dp(90)
    }
    // Stored for update(), which shows the pendingClipboard value or an empty-state hint.
    incoming = received
    card.addView(stack().apply { background = bg(cream, 14); setPadding(dp(16), dp(16), dp(16), dp(16)); addView(received) })
    space(card, 20)
    action(card, "Copy to phone clipboard") { copyText() }
    space(card, 10)
    action(card, "Clear received text", primary = false) {
      // Removes both the text and its time stamp, then refreshes the box straight away without a
      // full render.
      prefs.edit().remove("pendingClipboard").remove("clipboardTime").apply()
      update(); toast("Received text cleared")
    }
    space(body, 20)
    body.addView(text("Automatic sharing follows the switch above. You can also copy received text manually.", 12, muted))
  }

  /**
   * Codes 80 to 85 come from the permission buttons and refresh communications observation; 78 is
   * the camera request from the Webcam page.
   */
  override fun onRequestPermissionsResult(
    requestCode: Int, permissions: Array<out String>, grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // After any of these results PhoneCommunications.observe is called again so newly granted
    // access takes effect, then the page is rebuilt to show the new button states.
    if (requestCode in 80..85) {
      PhoneCommunications.observe(this)
      render()
      return
    }
    if (requestCode != 78) return
    // Only the first result is checked because the camera request asks for one permission. When
    // granted, the link service starts if needed and the rear camera is requested.
    if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
      if (!LinkService.active) startForegroundService(Intent(this, LinkService::class.java))
      WebcamHub.route(this, "start", JSONObject().put("facing", "back"))
      toast("Starting rear camera")
    } else toast("Camera permission is required to use the webcam")
  }

  /**
   * Opens a More subpage and resets the folder browser, so sync browsing never carries over from
   * an earlier visit.
   */
  private fun openFeature(page: String) {
    tab = "More"; morePage = page; syncFolderID = ""; syncPath = ""; render()
  }

  /**
   * Puts two buttons side by side in equal columns, primary on the left, and returns both for
   * later restyling by update().
   */
  private fun pairedActions(
    parent: LinearLayout,
    primaryTitle: String,
    secondaryTitle: String,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit
  ): Pair<TextView, TextView> {
    val actions = row()
    val first = stack()
    val second = stack()
    // Each column gives 5 dp toward the middle, leaving a 10 dp gap between the buttons.
    actions.addView(first, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dp(5) })
    actions.addView(second, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(5) })
    val primaryButton = action(first, primaryTitle, primary = true, onPrimary)
    val secondaryButton = action(second, secondaryTitle, primary = false, onSecondary)
    parent.addView(actions)
    return Pair(primaryButton, secondaryButton)
  }

  /**
   * Adds an icon, a title and a status line to parent, and returns the status line, which starts
   * as "Ready". Callers either overwrite it once or store it for update().
   */
  private fun featureStatus(parent: LinearLayout, label: String, kind: String): TextView {
    val header = row(); header.addView(FrameLayout(this).apply {
      background = bg(accentSurface, 18); addView(Symbol(this@MainActivity, kind, forest), FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER))
    }, LinearLayout.LayoutParams(dp(60), dp(60)).apply { rightMargin = dp(14) })
    val labels = stack(); labels.addView(text(label, 19, ink, true)); val status = text("Ready", 13, forest)
    space(labels, 5); labels.addView(status); header.addView(labels, LinearLayout.LayoutParams(0, -2, 1f))
    parent.addView(header); space(parent, 20); return status
  }

  /**
   * Opens this app's system settings page, where granted permissions can be reviewed or revoked.
   */
  private fun appPermissions() {
    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
  }

  /**
   * If any listed permission is unsupported on this device, only a note is shown and no button is
   * added.
   */
  private fun permissionAction(parent: LinearLayout, label: String, permissions: Array<String>, requestCode: Int) {
    if (permissions.any { !PhoneCommunications.supported(this, it) }) {
      parent.addView(text("$label · Not supported by this Android build", 13, muted))
      return
    }
    // Counts as allowed only when every listed permission is granted. Once allowed, the button
    // opens app settings, because a granted permission cannot be revoked from inside the app.
    val allowed = permissions.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    action(parent, if (allowed) "✓ $label allowed · Manage" else "Allow $label", primary = !allowed) {
      if (allowed) appPermissions() else requestPermissions(permissions, requestCode)
    }
  }

  /**
   * More tab: with no subpage it shows a header and a two-column grid of features; otherwise it
   * shows a back link and the chosen subpage. Any unmatched subpage name shows the About content.
   */
  private fun settings() {
    if (morePage.isEmpty()) {
      val header = card(body, pad = 18).apply {
        background = layered(tone(Color.rgb(209, 229, 255), Color.rgb(25, 53, 83)), tone(Color.rgb(232, 224, 252), Color.rgb(44, 37, 70)))
      }
      header.addView(row().also { rowView ->
        rowView.addView(FrameLayout(this@MainActivity).apply {
          background = bg(white, 16); addView(Symbol(this@MainActivity, "grid", terra), FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER))
        }, LinearLayout.LayoutParams(dp(48), dp(48)).apply { rightMargin = dp(13) })
        rowView.addView(stack().also { detail ->
          detail.addView(text("Your device toolkit", 19, ink, true)); space(detail, 5); detail.addView(text("Choose what your Mac can access.", 12, muted))
        }, LinearLayout.LayoutParams(0, -2, 1f))
      })
      space(body, 20)
      // Eight entries chunked in pairs give four rows of two tiles; each tile opens its subpage by
      // name.
      listOf(
        Triple("Screen", "monitor", "Mirror & control"), Triple("Webcam", "camera", "Front & rear camera"),
        Triple("Folder sync", "sync", "Keep folders together"), Triple("Remote", "remote", "Trackpad & slides"),
        Triple("Messages & calls", "messages", "SMS & call access"), Triple("Settings", "gear", "Connection & privacy"),
        Triple("Clipboard", "clipboard", "Copy between devices"), Triple("Notifications", "bell", "Permission & sharing")
      ).chunked(2).forEach { pair ->
        body.addView(row().also { rowView ->
          pair.forEach { (name, kind, detail) -> rowView.tile(kind, name, detail) { openFeature(name) } }
          // Tiles in a row are aligned to the top, so a taller tile does not push its neighbour
          // down.
          rowView.gravity = Gravity.TOP
        }); space(body, 12)
      }
      space(body, 6); body.addView(text("LOCAL & PRIVATE · You choose what to share", 10, forest, true))
      return
    }
    // Back link to the More grid; it clears only morePage, so the tab stays on More.
    body.addView(text("‹  More", 14, terra, true).apply {
      isClickable = true; isFocusable = true; setPadding(0, 0, 0, dp(18))
      setOnClickListener { morePage = ""; render() }
    })
    when (morePage) {
      "Webcam" -> {
        val webcam = card(body)
        cameraStatus = featureStatus(webcam, "Phone camera", "camera")
        webcam.addView(text("Use your phone as a Mac webcam. Keep it in landscape. Video only, shared with your paired Mac.", 14, muted))
        space(webcam, 22)
        // The primary label and action depend on camera permission: without it the button requests
        // permission with code 78; with it, the link service is started if needed and the camera
        // is started with the current facing.
        cameraButtons = pairedActions(webcam, if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) "Start camera" else "Allow camera", "Stop", {
          if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) requestPermissions(arrayOf(Manifest.permission.CAMERA), 78)
          else {
            if (!LinkService.active) startForegroundService(Intent(this, LinkService::class.java))
            WebcamHub.route(this, "start", JSONObject().put("facing", WebcamHub.facing))
          }
        }, { stopService(Intent(this, PhoneCameraService::class.java)); update() })
        space(webcam, 12)
        // Switching needs a running camera; it asks for the opposite of the current facing.
        action(webcam, "Switch front / rear", primary = false) {
          if (WebcamHub.active) WebcamHub.route(this, "switch", JSONObject().put("facing", if (WebcamHub.facing == "back") "front" else "back"))
          else toast("Start the camera first")
        }
        space(body, 18)
        val microphone = card(body)
        microphone.addView(text("Phone microphone", 17, ink, true))
        space(microphone, 8)
        val microphoneText = text(if (MicrophoneHub.active) "Microphone on" else "Microphone off", 13, forest)
        microphoneStatus = microphoneText
        microphone.addView(microphoneText)
        space(microphone, 12)
        // The microphone permission button uses code 85, which falls in the range that refreshes
        // observation and re-renders.
        permissionAction(microphone, "Microphone", arrayOf(Manifest.permission.RECORD_AUDIO), 85)
        space(microphone, 12)
        // Start and stop both re-render so the permission and status lines redraw; update() also
        // keeps these buttons in step.
        microphoneButtons = pairedActions(microphone, if (MicrophoneHub.active) "✓ Microphone on" else "Start microphone", "Stop microphone", {
          MicrophoneHub.route(this, "start"); render()
        }, { MicrophoneHub.route(this, "stop"); render() })
        space(body, 18); body.addView(text("A camera notification stays visible while sharing. Stop from either device whenever you’re done.", 12, muted))
      }
      "Screen" -> {
        val status = card(body); screenStatus = featureStatus(status, "Screen sharing", "monitor")
        status.addView(text("See and control your phone from your Mac. Android asks you to approve each sharing session.", 14, muted)); space(status, 22)
        // Screen page: the primary button begins a capture session and the secondary one stops the
        // capture service.
        screenButtons = pairedActions(status, "Share screen", "Stop", {
          // Marks the start time before asking for consent; update() drops the starting state 15 s
          // later if capture never becomes active.
          screenStarting = true; screenStartedAt = System.currentTimeMillis()
          update()
          if (!LinkService.active) startForegroundService(Intent(this, LinkService::class.java))
          // The link service is started before the consent prompt. The prompt's result comes back
          // as code 77 in onActivityResult.
          startActivityForResult((getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager).createScreenCaptureIntent(), 77)
        }, { stopService(Intent(this, ScreenCaptureService::class.java)); update() })
        space(body, 18); val control = card(body)
        control.addView(text("Keyboard & mouse control", 16, ink, true)); space(control, 7)
        control.addView(text("Enable RivalPair screen control in Accessibility to use taps, swipes and typing from your Mac.", 13, muted)); space(control, 14)
        // Control counts as allowed when PhoneControl.current is not null; either way, the button
        // opens the system Accessibility settings.
        action(control, if (PhoneControl.current != null) "✓ Screen control allowed · Manage" else "Allow screen control", primary = PhoneControl.current == null) { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
      }
      "Remote" -> remotePage()
      "Clipboard" -> clipboard()
      "Messages & calls" -> {
        // This status line is set once here; it is not kept for update().
        val status = card(body); featureStatus(status, "Messages & calls", "bell").text = "Permissions stay in your control"
        status.addView(text("View SMS and call alerts on your paired Mac. Review drafts in your phone’s messaging app, or optionally allow sending after confirmation on your Mac. Your phone plan applies. Calls keep audio on this phone.", 14, muted))
        space(status, 18)
        // Each permission group gets its own request code from 81 to 84, all inside the range that
        // refreshes observation after a result.
        permissionAction(status, "SMS reading", arrayOf(Manifest.permission.READ_SMS), 81)
        space(status, 10)
        permissionAction(status, "SMS sending (optional)", arrayOf(Manifest.permission.SEND_SMS), 84)
        space(status, 10)
        permissionAction(status, "Call alerts", arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG), 82)
        space(status, 10)
        permissionAction(status, "Answer / end calls", arrayOf(Manifest.permission.ANSWER_PHONE_CALLS), 83)
        space(body, 16); body.addView(text("Requires a working SIM for live calls and SMS. Mac requests can answer or end a real call after confirmation. Manage or revoke access in Android app permissions.", 12, muted))
      }
      "Notifications" -> {
        val status = card(body); notificationStatus = featureStatus(status, "Notification sharing", "bell")
        status.addView(text("See notifications on your paired Mac. Reply and dismiss where supported. No notification history is saved.", 14, muted))
        space(status, 22)
        // Notification access can be granted only in system settings, so the button opens the
        // listener settings screen.
        action(status, if (NotificationBridge.enabled(this)) "✓ Notifications allowed · Manage" else "Allow notifications", primary = !NotificationBridge.enabled(this)) { startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")) }
        space(body, 18); action(body, "Send test notification", primary = false) { TestNotifications.post(this); toast("Test notification sent") }
      }
      "Connection" -> {
        // The Wi-Fi status line is kept so update() can show the listening addresses and port, or
        // the last error.
        val connection = card(body); wifiStatus = featureStatus(connection, "Encrypted Wi-Fi", "link")
        connection.addView(text("Connect both devices to the same Wi-Fi. On your Mac, choose Settings → Pair phone, then scan its QR code here. No USB debugging is needed.", 14, muted)); space(connection, 22)
        // Connect starts the link service in the foreground and Disconnect stops it; update() then
        // reflects LinkService.active.
        connectionButtons = pairedActions(connection, "Connect", "Disconnect", { startForegroundService(Intent(this, LinkService::class.java)); update() }, { stopService(Intent(this, LinkService::class.java)); update() })
        space(connection, 14); action(connection, "Pair a Mac") { startActivity(Intent(this, PairMacActivity::class.java)) }
        space(body, 18); action(body, "Manage pairing", primary = false) {
          // Revoking needs confirmation. Keep pairing passes a null listener, so it only closes
          // the dialog.
          AlertDialog.Builder(this)
            .setTitle("Revoke paired Macs?")
            .setMessage("Your Mac will need to scan a new pairing code. This does not remove your files.")
            .setNegativeButton("Keep pairing", null)
            .setPositiveButton("Revoke") { _, _ ->
              stopService(Intent(this, LinkService::class.java))
              // Stops the link first, then deletes both the stored token and the pairing file, so
              // the old pairing can no longer be used.
              prefs.edit().remove("wifiToken").remove("publicPaired").apply()
              File(filesDir, "wifi-pair.json").delete()
              update()
            }
            .show()
        }
      }
      "Settings" -> {
        // Settings hub: links to the Connection, Notifications and About subpages, plus backup and
        // migration and app permissions.
        val settings = card(body); featureStatus(settings, "Your connection & privacy", "link").text = "Local & encrypted"
        listOf("Connection", "Notifications", "About").forEach { name ->
          action(settings, name, primary = false) { openFeature(name) }; space(settings, 12)
        }
        action(settings, "Backup, migration & updates", primary = false) {
          startActivity(Intent(this, MigrationActivity::class.java))
        }
        space(settings, 12)
        action(settings, "Android app permissions", primary = false) {
          startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        }
      }
      "Folder sync" -> {
        // While a folder is being browsed, this page becomes the in-folder browser.
        if (syncFolderID.isNotEmpty()) { syncBrowser(); return }
        val folders = card(body)
        featureStatus(folders, "Synced folders", "folder").text = "Managed by your paired Mac"
        folders.addView(text("Create a sync pair in the Mac app. Files sync both ways over Wi-Fi. Deletion handling follows each pair’s setting on the Mac. Edited conflicts keep both versions.", 14, muted))
        space(folders, 10)
        space(folders, 12)
        // Asks for a persistable read and write folder grant; onActivityResult with code 79 checks
        // that both grants came back.
        action(folders, "Choose phone folder") { startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), 79) }
        // JSON array of sync pairs with id, name, an optional paused flag and an optional treeUri.
        val pairs = FolderSync.folders(this)
        if (pairs.length() == 0) { space(body, 18); body.addView(text("No folders yet. On Mac, open Folder Sync → Add folder pair.", 14, muted)) }
        for (index in 0 until pairs.length()) {
          val pair = pairs.getJSONObject(index)
          space(body, 16)
          val folder = card(body)
          folder.addView(text(pair.getString("name"), 17, ink, true))
          space(folder, 6)
          // A missing paused flag counts as not paused.
          folder.addView(text(if (pair.optBoolean("paused")) "Paused on phone" else "Ready for Wi-Fi sync", 13, forest))
          space(folder, 12)
          pairedActions(folder, "Open folder", if (pair.optBoolean("paused")) "Resume" else "Pause", {
            // Folders picked by the user have a treeUri and open in an outside file viewer;
            // app-managed folders are browsed in place by setting syncFolderID.
            if (pair.has("treeUri")) {
              val uri = SelectedFolderSync.openUri(this, pair.getString("id"))
              startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, android.provider.DocumentsContract.Document.MIME_TYPE_DIR).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            } else { syncFolderID = pair.getString("id"); syncPath = ""; render() }
          }, { Thread { FolderSync.pause(this, pair.getString("id"), !pair.optBoolean("paused")); runOnUiThread { render() } }.start() })
        }
        space(body, 18); body.addView(text("Selected folders stay where you chose them. RivalPair-managed folders are removed if the app is uninstalled. Providers must support creating and renaming files. Previous versions are kept as .companion-version files; do not remove these if you need recovery.", 12, muted))
      }
      else -> {
        val about = card(body)
        // The status line under the title shows the device model and Android release.
        featureStatus(about, "RivalPair 0.4.3", "link").text = "${Build.MODEL} · Android ${Build.VERSION.RELEASE}"
        space(about, 8)
        about.addView(text("By Example Studio", 14, muted))
        space(about, 12)
        about.addView(text("Local by design. Wi-Fi uses pinned TLS encryption and a private pairing token. Files and app builds stay on your devices.", 14, muted))
        space(body, 22)
        section("USB setup")
        info("1", "Connect a data cable", "Connect your phone to the Mac and allow USB debugging for your trusted computer.")
        info("2", "Open RivalPair on Mac", "Pair once, then use Wi-Fi for your everyday connection.")
      }
    }
  }

  /**
   * Photos tab: media permission state plus a button to open the gallery. Backup itself is driven
   * from the peer.
   */
  private fun photos() {
    val photos = card(body)
    featureStatus(photos, "Photo & video backup", "camera").text =
      if (MediaGallery.allowed(this)) "Sharing allowed" else "Permission required"
    photos.addView(text("Browse photos and videos in the Mac Photos tab. Back up original files to your external SSD over encrypted Wi-Fi. Originals stay on this phone.", 14, muted))
    space(photos, 20)
    // From API 33 media access is split into image and video permissions; older releases use the
    // single external storage read permission.
    permissionAction(photos, "Photos & videos", if (Build.VERSION.SDK_INT >= 33)
      arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 80)
    space(photos, 12)
    action(photos, "Open phone gallery", primary = false) {
      startActivity(Intent(Intent.ACTION_VIEW).setType("vnd.android.cursor.dir/image"))
    }
    space(body, 20)
    body.addView(text("Automatic backup is controlled on the Mac; its optional background worker also runs after the dashboard quits. Stop Wi-Fi from Settings → Connection to stop sharing.", 13, muted))
  }

  /**
   * Remote page: a trackpad that sends pointer events, click buttons, a text field, and
   * presentation keys. Every input goes through RemoteControls.push.
   */
  private fun remotePage() {
    val status = card(body)
    featureStatus(status, "Mac remote", "monitor").text =
      if (RemoteControls.enabled) "Ready · connect from Mac" else "Stopped"
    // Enable only sets the flag; Stop calls RemoteControls.stop(). Both re-render so labels and
    // status follow.
    pairedActions(status, if (RemoteControls.enabled) "✓ Remote enabled" else "Enable remote", "Stop", {
      RemoteControls.enabled = true; render()
    }, { RemoteControls.stop(); render() })
    space(status, 16)
    status.addView(text("Connect in Mac → Remote. Two fingers scroll. Tap to click. Safe test pad is on by default on Mac.", 13, muted))
    space(status, 14)
    val pad = text("TRACKPAD\n\nMove one finger · tap to click\nTwo fingers to scroll", 15, forest, true).apply {
      gravity = Gravity.CENTER; background = bg(cream, 16); isClickable = true
      contentDescription = "Mac trackpad"
    }
    // Gesture state held by the touch listener. moved becomes true only when a second finger
    // touches down, and stays true until the next first touch.
    var lastX = 0f; var lastY = 0f; var downX = 0f; var downY = 0f; var downTime = 0L; var moved = false; var lastMove = 0L
    pad.setOnTouchListener { _, event ->
      when (event.actionMasked) {
        // A new first finger resets the gesture: both the tap start point and the delta base move
        // to the touch point.
        MotionEvent.ACTION_DOWN -> { lastX = event.x; lastY = event.y; downX = event.x; downY = event.y; downTime = event.eventTime; moved = false }
        // A second finger marks the gesture as a scroll. This blocks the tap on release and any
        // one-finger moves for the rest of the gesture.
        MotionEvent.ACTION_POINTER_DOWN -> { moved = true; lastY = event.y }
        // Send at most one move or scroll every 35 ms.
        MotionEvent.ACTION_MOVE -> if (event.eventTime - lastMove >= 35) {
          // Deltas are taken from the last sent position and turned from pixels into dp, so moves
          // skipped by the throttle add up into the next event. Example: 30 px at density 3 is 10
          // dp, sent as dx 16.
          val dx = (event.x - lastX) / resources.displayMetrics.density
          val dy = (event.y - lastY) / resources.displayMetrics.density
          // With two or more fingers, only vertical motion is sent, as a scroll of minus twice the
          // dp delta.
          if (event.pointerCount > 1) {
            RemoteControls.push("scroll", JSONObject().put("dy", -dy.toDouble() * 2)); moved = true
          } else if (!moved) {
            // Pointer motion is scaled 1.6 times and is sent only while no second finger has
            // touched during this gesture.
            RemoteControls.push("move", JSONObject().put("dx", dx.toDouble() * 1.6).put("dy", dy.toDouble() * 1.6))
          }
          // The base and the throttle time move only when an event is sent.
          lastX = event.x; lastY = event.y; lastMove = event.eventTime
        }
        // A click needs release under 300 ms after touch-down, less than 12 dp of travel from the
        // start point, and no two-finger phase; any longer or farther single-finger motion is not
        // a click.
        MotionEvent.ACTION_UP -> if (!moved && event.eventTime - downTime < 300 && hypot((event.x - downX).toDouble(), (event.y - downY).toDouble()) < dp(12)) RemoteControls.push("click")
      }
      // Returns true to consume every event, so the enclosing scroll view does not take over
      // trackpad drags.
      true
    }
    status.addView(pad, LinearLayout.LayoutParams(-1, dp(200))); space(status, 12)
    pairedActions(status, "Left click", "Right click", { RemoteControls.push("click") }, { RemoteControls.push("click", JSONObject().put("button", "right")) })
    space(body, 16); val keyboard = card(body); keyboard.addView(text("Keyboard", 17, ink, true)); space(keyboard, 12)
    // The draft is restored from remoteDraft, so typed text survives re-renders and configuration
    // changes.
    val draft = EditText(this).apply {
      hint = "Type for your Mac"; setText(remoteDraft); setTextColor(ink); setHintTextColor(muted)
      inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
      addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        // Mirrors every edit into the field that onSaveInstanceState stores.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { remoteDraft = s.toString() }
        override fun afterTextChanged(s: Editable?) {}
      })
    }
    keyboard.addView(draft); space(keyboard, 10)
    action(keyboard, "Send text", primary = false) {
      // Sends at most 1024 characters. The field is cleared only when push returns true; otherwise
      // the text stays for a retry.
      if (RemoteControls.push("text", JSONObject().put("text", draft.text.toString().take(1024)))) draft.setText("") else toast("Connect Mac Remote first")
    }
    space(keyboard, 10)
    pairedActions(keyboard, "Backspace", "Enter", { RemoteControls.push("key", JSONObject().put("key", "backspace")) }, { RemoteControls.push("key", JSONObject().put("key", "enter")) })
    space(body, 16); val presentation = card(body); presentation.addView(text("Presentation", 17, ink, true)); space(presentation, 12)
    pairedActions(presentation, "Previous", "Next", { RemoteControls.push("key", JSONObject().put("key", "previous")) }, { RemoteControls.push("key", JSONObject().put("key", "next")) })
    space(presentation, 10); action(presentation, "Black / restore slide", primary = false) { RemoteControls.push("key", JSONObject().put("key", "black")) }
  }

  /**
   * Back goes up one level inside the app before leaving: from a sync subfolder to its parent,
   * from the sync root to the folder list, and from any subpage to the More grid.
   */
  override fun onBackPressed() {
    if (tab == "More" && morePage == "Folder sync" && syncFolderID.isNotEmpty()) {
      // substringBeforeLast with an empty default drops the last segment; "a/b" becomes "a" and
      // "a" becomes empty.
      if (syncPath.isNotEmpty()) syncPath = syncPath.substringBeforeLast('/', "") else syncFolderID = ""
      render(); return
    }
    // From any other subpage, back returns to the More grid.
    if (tab == "More" && morePage.isNotEmpty()) { morePage = ""; render(); return }
    super.onBackPressed()
  }

  /**
   * Lists one directory of a synced folder: a parent or back action, a new-file action, then at
   * most 100 entries. Text files open in an editor and other files open in a share sheet.
   */
  private fun syncBrowser() {
    // If the folder id or path no longer resolves, browsing is cleared and the folder list is
    // drawn instead.
    val folder = try { FolderSync.localPath(this, syncFolderID, syncPath) } catch (_: Exception) {
      syncFolderID = ""; settings(); return
    }
    action(body, if (syncPath.isEmpty()) "‹ Synced folders" else "‹ Parent folder", primary = false) {
      if (syncPath.isEmpty()) syncFolderID = "" else syncPath = syncPath.substringBeforeLast('/', ""); render()
    }
    space(body, 16); body.addView(text(if (syncPath.isEmpty()) "Folder contents" else syncPath, 18, ink, true))
    space(body, 8); body.addView(text("Tap a text file to edit it here. Sync from your Mac to share changes.", 12, muted))
    space(body, 16); action(body, "New text file", primary = false) { editSyncText(null) }
    space(body, 18)
    // Symbolic links are left out; directories sort first, because false sorts before true for
    // !isDirectory, then names sort without regard to case.
    val entries = folder.listFiles()?.filterNot {
      Files.isSymbolicLink(it.toPath())
    }?.sortedWith(FileNameThenComparator(FileDirectoryComparator())).orEmpty()
    if (entries.isEmpty()) body.addView(text("This folder is empty", 14, muted))
    entries.take(100).forEach { entry ->
      body.addView(row().also { row ->
        row.background = bg(white, 14, line); row.setPadding(dp(14), dp(14), dp(14), dp(14))
        row.isClickable = true; row.isFocusable = true; row.contentDescription = entry.name
        row.addView(icon(if (entry.isDirectory) "folder" else "clipboard", terra, 22))
        row.addView(text("  ${entry.name}", 14, ink), LinearLayout.LayoutParams(0, -2, 1f))
        row.setOnClickListener {
          try {
            // Path of the entry relative to the synced folder, built the same way as syncPath so
            // it can be stored there directly.
            val relative = if (syncPath.isEmpty()) entry.name else "$syncPath/${entry.name}"
            // Entering a directory is done by extending syncPath and re-rendering.
            if (entry.isDirectory) { syncPath = relative; render(); return@setOnClickListener }
            val textExtensions = listOf("txt", "md", "json", "csv", "log")
            // Only the listed extensions up to 256 KiB, which is 262144 bytes, are edited inline;
            // larger or other files are shared instead.
            if (entry.extension.lowercase(Locale.ROOT) in textExtensions && entry.length() <= 256 * 1024)
              editSyncText(entry)
            else {
              // Content URI made of the folder id and the relative path under the synced-files
              // authority, so another app can read the file through the provider.
              val uri = Uri.Builder().scheme("content").authority("com.caldaria.rivalpair.synced").path("/$syncFolderID/$relative").build()
              startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType(contentResolver.getType(uri))
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Open or save a copy"))
            }
          } catch (error: Exception) { toast(error.message ?: "Cannot open file") }
        }
      })
      space(body, 8)
    }
  }

  /**
   * Dialog for creating a text file, when existing is null, or editing one. The save runs on a
   * background thread and the dialog stays open until it succeeds.
   */
  private fun editSyncText(existing: File?) {
    val layout = stack().apply { setPadding(dp(22), dp(12), dp(22), dp(8)) }
    val name = EditText(this).apply {
      inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
      hint = "note.txt"; isSingleLine = true; setText(existing?.name.orEmpty())
    }
    layout.addView(name)
    val content = EditText(this).apply {
      inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_MULTI_LINE
      hint = "Write something…"; minLines = 6; maxLines = 12; gravity = Gravity.TOP; setText(existing?.readText().orEmpty())
    }
    layout.addView(content)
    // Relative path of the edited file; null for a new file, whose path is built from the typed
    // name when saving.
    val relative = existing?.let { if (syncPath.isEmpty()) it.name else "$syncPath/${it.name}" }
    // Signature of the file as it stood when the editor opened, or "missing" for a new file; it is
    // passed to saveText with the new content.
    val base = relative?.let { FolderSync.localSignature(this, syncFolderID, it) } ?: "missing"
    // An existing file cannot be renamed here, because its path is fixed by relative.
    if (existing != null) name.isEnabled = false
    // The positive button is given no listener here, so its behaviour can be set after show.
    val dialog = AlertDialog.Builder(this).setTitle(if (existing == null) "New text file" else "Edit text")
      .setView(layout).setNegativeButton("Cancel", null).setPositiveButton("Save", null).create()
    // The click handler is attached once the dialog is shown; a handler set this way does not
    // close the dialog by itself, so validation errors keep it open.
    dialog.setOnShowListener {
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
        try {
          val fileName = name.text.toString()
          // Only a bare file name is accepted, which keeps new files inside the current directory.
          if ('/' in fileName || '\\' in fileName) throw IllegalArgumentException("Use a filename without slashes")
          // An existing file keeps its own path; a new one goes into the current syncPath.
          val destination = relative ?: if (syncPath.isEmpty()) fileName else "$syncPath/$fileName"
          // Folder id and content are captured before the thread starts, so later navigation or
          // edits do not change what gets saved.
          val folderID = syncFolderID; val value = content.text.toString()
          // Disabling the button prevents a second save while the first is still running.
          dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
          Thread {
            try {
              FolderSync.saveText(this, folderID, destination, base, value)
              // After a successful save the dialog closes and the browser redraws, but only if the
              // activity is not finishing.
              runOnUiThread { if (!isFinishing) { dialog.dismiss(); render(); toast("Saved. Sync on Mac to share changes.") } }
            } catch (error: Exception) {
              runOnUiThread {
                if (!isFinishing) {
                  // On failure the button is enabled again so the user can retry with the dialog
                  // still open.
                  dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = true
                  toast(error.message ?: "Could not save")
                }
              }
            }
          }.start()
        } catch (error: Exception) { toast(error.message ?: "Could not save") }
      }
    }
    dialog.show()
  }

  /**
   * Numbered instruction row: a small rounded number badge next to a title and a description,
   * aligned to the top.
   */
  private fun info(number: String, title: String, description: String) {
    body.addView(row().also { row ->
      row.gravity = Gravity.TOP; row.setPadding(0, dp(8), 0, dp(12))
      row.addView(text(number, 12, terra, true).apply {
        gravity = Gravity.CENTER; background = bg(accentSurface, 12)
      }, LinearLayout.LayoutParams(dp(34), dp(34)).apply { rightMargin = dp(14) })
      row.addView(stack().also { details ->
        details.addView(text(title, 14, ink, true)); space(details, 4); details.addView(text(description, 13, muted))
      }, LinearLayout.LayoutParams(0, -2, 1f))
    })
  }

  /**
   * Refreshes every live view reference from feature state. It runs after each render() and on
   * every poll tick, and calls render() itself when a watched list version has changed.
   */
  private fun update() {
    homeNotification?.text = if (NotificationBridge.enabled(this)) "Allowed" else "Set up"
    homeNotification?.setTextColor(if (NotificationBridge.enabled(this)) success else forest)
    homeSync?.text = "${FolderSync.folders(this).length()} folders"
    automaticClipboardButton?.text = if (AutomaticClipboard.enabled(this)) "✓ Automatic sharing on · Turn off" else "Enable automatic sharing"
    automaticClipboardButton?.background = bg(if (AutomaticClipboard.enabled(this)) forest else terra, 12)
    // The version is stored before render(); render() calls update() again, and that call sees
    // matching versions, so the recursion stops after one round.
    if (tab == "More" && morePage == "Folder sync" && seenSyncVersion != FolderSync.version) { seenSyncVersion = FolderSync.version; render(); return }
    // Starting ends when capture is active, an error is reported, or more than 15000 ms have
    // passed since Share screen was tapped.
    if (screenStarting && (ScreenHub.active || ScreenHub.error.isNotEmpty() || System.currentTimeMillis() - screenStartedAt > 15000)) {
      screenStarting = false
    }
    // Primary button: a check plus the active label when running, "Starting…" while starting,
    // otherwise the idle label; it is disabled unless idle. Secondary button: enabled and fully
    // opaque only when active or starting, otherwise dimmed to 45%.
    fun liveButtons(pair: Pair<TextView, TextView>?, active: Boolean, activeLabel: String, idleLabel: String, starting: Boolean = false) {
      pair?.let { (primary, secondary) ->
        primary.text = when { active -> "✓ $activeLabel"; starting -> "Starting…"; else -> idleLabel }
        primary.isEnabled = !active && !starting
        primary.background = bg(if (active) forest else terra, 12)
        secondary.isEnabled = active || starting
        secondary.alpha = if (active || starting) 1f else .45f
      }
    }
    liveButtons(screenButtons, ScreenHub.active, "Sharing screen", "Share screen", screenStarting)
    liveButtons(microphoneButtons, MicrophoneHub.active, "Microphone on", "Start microphone")
    microphoneStatus?.text = if (MicrophoneHub.active) "Sharing microphone · ${MicrophoneHub.frames} packets" else MicrophoneHub.error.ifEmpty { "Microphone off" }
    // The idle camera label follows the permission, so the button reads Allow camera until access
    // is granted.
    liveButtons(cameraButtons, WebcamHub.active, "Camera running", if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) "Start camera" else "Allow camera")
    liveButtons(connectionButtons, LinkService.active, "Wi-Fi enabled", "Connect")
    screenStatus?.text = if (ScreenHub.active) "Screen sharing on · ${if (PhoneControl.current != null) "Control ready" else "View only"}" else "Screen sharing off${if (ScreenHub.error.isNotEmpty()) " · ${ScreenHub.error}" else ""}"
    transferStatus?.text = FileTransfers.activity
    // A new transfer version rebuilds the Files page so new received items appear without user
    // action.
    if (tab == "Files" && seenFilesVersion != FileTransfers.version) { seenFilesVersion = FileTransfers.version; render(); return }
    // Shows the pending shared text, or a hint when there is none. The view is written only when
    // that changes, so a selection made by hand survives the poll.
    prefs.getString("pendingClipboard", "").orEmpty().ifEmpty { "Nothing shared yet. Send text from RivalPair on your Mac." }.let { if (incoming?.text?.toString() != it) incoming?.text = it }
    val lastContact = prefs.getLong("lastMacSeen", 0L)
    // The peer counts as connected when it was seen less than 30000 ms ago; a missing time stamp
    // of 0 always counts as not recent.
    val recent = System.currentTimeMillis() - lastContact < 30000
    // Transport name shown next to "Connected", with USB as the default when none has been stored.
    val route = prefs.getString("lastTransport", "USB")
    connection?.text = if (recent) "Connected · $route" else "Waiting for Mac app"
    // While the link is on, it shows every local address joined by commas, followed by the port
    // after a colon.
    wifiStatus?.text = if (LinkService.active)
      "Wi-Fi on · ${LinkIdentity.addresses().joinToString()}:${LinkService.port}"
    else "Wi-Fi is off${if (LinkService.lastError.isNotEmpty()) " · ${LinkService.lastError}" else ""}"
    cameraStatus?.text = if (WebcamHub.active)
      "Camera is on · ${WebcamHub.facing} · ${WebcamHub.width} × ${WebcamHub.height}"
    else WebcamHub.error.ifEmpty { "Camera is off" }
    // Three states: no access, access granted but no listener connected yet, and ready.
    notificationStatus?.text = if (NotificationBridge.enabled(this))
      if (NotificationBridge.current != null) "Notification sharing is ready"
      else "Permission granted · connecting" else "Notification access is off"
    // The home dot uses the same 30 s test as the connection text.
    statusDot?.background = bg(if (recent) success else muted, 10)
  }

  /**
   * Copies the pending shared text onto the system clipboard with the label "From Mac"; with
   * nothing pending it only shows a hint.
   */
  private fun copyText() {
    val shared = prefs.getString("pendingClipboard", "").orEmpty()
    if (shared.isEmpty()) { toast("Send text from your Mac first"); return }
    val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("From Mac", shared))
    toast("Copied to phone clipboard")
  }

  /**
   * Opens the system Downloads view; if nothing can handle it, a toast tells the user where to
   * look instead.
   */
  private fun openDownloads() {
    try { startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)) }
    catch (_: Exception) { toast("Open Downloads in your phone’s Files app") }
  }
  private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
  /**
   * Plays the default ringtone once. Any tone already playing is stopped first, so repeated rings
   * never overlap.
   */
  private fun ring() {
    ringtone?.stop()
    ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
    // Stops this tone after 15000 ms, so an earlier ring's timeout cannot cut a newer tone short.
    // onDestroy clears this callback and stops the tone too.
    ringtone?.play(); ringtone.let { tone -> handler.postDelayed({ tone?.stop() }, 15000) }
  }

  /**
   * setIntent replaces the stored intent, so later reads of intent see this one. Ring and
   * screen-setup flags are handled the same way as in onCreate.
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent); setIntent(intent)
    if (intent.getBooleanExtra("ring", false)) ring()
    if (intent.getBooleanExtra("screenSetup", false)) {
      tab = "More"; morePage = intent.getStringExtra("feature") ?: "Screen"; render()
    }
  }

  /**
   * Marks the app as in the foreground for clipboard sharing, rebuilds the page so state changed
   * in the background shows, and starts the poll.
   */
  override fun onResume() {
    super.onResume()
    if (MigrationManager.recoveryError.isNotEmpty()) return
    AutomaticClipboard.foreground = true
    AutomaticClipboard.start(this)
    // body is missing when onCreate stopped early, so the page is rebuilt only if it was created.
    if (::body.isInitialized) render()
    // Removing before posting keeps exactly one poll loop running, even after several resumes.
    handler.removeCallbacks(poll); handler.post(poll)
  }

  /**
   * Marks the app as in the background for clipboard sharing and stops the poll while the activity
   * is not visible.
   */
  override fun onPause() {
    AutomaticClipboard.foreground = false
    handler.removeCallbacks(poll); super.onPause()
  }

  /**
   * Clears every pending handler task, including the poll and the ringtone timeout, and silences
   * any tone that is still playing.
   */
  override fun onDestroy() { handler.removeCallbacksAndMessages(null); ringtone?.stop(); super.onDestroy() }
}
