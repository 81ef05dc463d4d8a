/*
 * Builds the navigation overlay that screens share. go() maps a section id to the activity it
 * starts. attach() adds four views to the host's chromeOverlay frame, in this order: a bottom tab
 * bar, a dimming scrim, a slide-over panel and an edge handle. Tab cells and panel icons both take
 * their ids from NavSections.TABS and send taps through go(), while the panel's dot grid starts
 * SectionsActivity itself. The scrim, the handle's touch listener and the panel buttons share the
 * local panelOpen flag, and only openPanel() sets it. Each call to attach() adds a new set of
 * views.
 */
package com.cyvorix.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Thumb-friendly app-wide navigation chrome: a BOTTOM BAR with tappable tabs,
 * and an edge handle that opens an app "drawer" (slide-over), tap to
 * toggle/dismiss; from the panel a 3×3-dots button opens the full sections
 * grid. Screens leave CONTENT_CLEARANCE_DP of clearance for the bar.
 */
object NavChrome {

    /**
     * Bar height in dp; with the extra 30dp, screens reserve 92dp of clearance.
     */
    const val BOTTOM_BAR_DP = 62
    /** Content clearance screens leave for the bottom bar. */
    const val CONTENT_CLEARANCE_DP = BOTTOM_BAR_DP + 30

    /** Starts the screen for a section id; unknown ids do nothing. */
    fun go(activity: Activity, sectionId: String) {
        when (sectionId) {
            // REORDER_TO_FRONT brings an existing MainActivity instance forward instead of
            // stacking a new one; every other branch starts a new activity each time.
            NavSections.HOME -> activity.startActivity(
                Intent(activity, MainActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            )
            NavSections.PROFILE -> activity.startActivity(Intent(activity, ProfileActivity::class.java))
            NavSections.ACCOUNT -> activity.startActivity(Intent(activity, AccountActivity::class.java))
            NavSections.ADD -> activity.startActivity(Intent(activity, LogFoodActivity::class.java))
            NavSections.LOG -> activity.startActivity(Intent(activity, FoodLogActivity::class.java))
            NavSections.WEIGHT -> activity.startActivity(Intent(activity, WeightActivity::class.java))
            NavSections.PLAN -> activity.startActivity(Intent(activity, PlanActivity::class.java))
            NavSections.COACH -> activity.startActivity(Intent(activity, CoachActivity::class.java))
            NavSections.HARMFUL -> activity.startActivity(Intent(activity, HarmfulActivity::class.java))
            NavSections.SETTINGS -> activity.startActivity(Intent(activity, SettingsActivity::class.java))
            NavSections.ABOUT -> activity.startActivity(Intent(activity, AboutActivity::class.java))
        }
    }

    /** Attach bar + drawer to the host's R.id.chromeOverlay; no-op without it. */
    fun attach(activity: BaseActivity, currentTab: String?) {
        // Without this frame, nothing below runs and the screen gets no bar, panel or handle.
        val overlay = activity.findViewById<FrameLayout>(R.id.chromeOverlay) ?: return
        val d = activity.resources.displayMetrics.density
        // Truncates toward zero: at density 2.75, dp(62) is 170.5, which becomes 170 px.
        fun dp(v: Int) = (v * d).toInt()
        // RTL comes from the app-language preference, not from the view's layout direction, and it
        // decides which way the panel slides and which swipe opens it.
        val rtl = I18n.isRtl(Prefs.appLang(activity))
        val th = Prefs.theme(activity)
        val muted = if (th.dark) 0xFFB9BECB.toInt() else 0xFF8A7D6B.toInt()
        val card = if (th.dark) 0xFF1E2233.toInt() else 0xFFFFFDF8.toInt()
        val border = if (th.dark) 0xFF3A405C.toInt() else 0xFFE7DCC8.toInt()

        // ---- Bottom bar: real tappable tabs --------------------------------
        val bar = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(card)
            elevation = dp(10).toFloat()
            // Full width, fixed height, pinned to the bottom edge.
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, dp(BOTTOM_BAR_DP),
                Gravity.BOTTOM)
        }
        // A 1dp border line along the top of the bar.
        bar.addView(View(activity).apply {
            setBackgroundColor(border)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(1))
        })
        val row = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            // Zero height with weight 1 lets the row fill the bar's height minus the 1dp border.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
        }
        for (tabId in NavSections.TABS) {
            // Every id in TABS is present in NavSections.LIST, so section() finds a match here.
            val sec = NavSections.section(tabId)
            val active = tabId == currentTab
            val cell = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                isClickable = true
                isFocusable = true
                // Zero width with weight 1 gives each of the five tabs an equal share of the bar's
                // width.
                layoutParams = LinearLayout.LayoutParams(0, MATCH_PARENT, 1f)
                setOnClickListener {
                    // Tapping the tab of the current screen does nothing, except Home, which still
                    // calls go() so MainActivity is brought to the front.
                    if (!active || tabId == NavSections.HOME) go(activity, tabId)
                }
            }
            cell.addView(TextView(activity).apply {
                text = sec.icon
                textSize = 20f
                gravity = Gravity.CENTER
            })
            cell.addView(TextView(activity).apply {
                // Labels come from tabTitleRes, so the Add tab can use a different string from its
                // section title.
                text = activity.getString(NavSections.tabTitleRes(tabId))
                textSize = 11.5f
                gravity = Gravity.CENTER
                if (active) typeface = Typeface.DEFAULT_BOLD
                setTextColor(if (active) th.primary else muted)
            })
            row.addView(cell)
        }
        bar.addView(row)
        overlay.addView(bar)

        // ---- Drawer: scrim + slide-over panel + edge handle ----------------
        val panelW = dp(96)
        val scrim = View(activity).apply {
            setBackgroundColor(0x66000000)
            visibility = View.GONE
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }
        // It covers the whole overlay while the panel is open, and tapping it closes the panel.
        overlay.addView(scrim)

        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(8), dp(14), dp(8), dp(14))
            elevation = dp(12).toFloat()
            background = GradientDrawable().apply {
                setColor(if (th.dark) 0xF22A2F45.toInt() else 0xF2FFFFFF.toInt())
                cornerRadius = dp(18).toFloat()
                setStroke(dp(1), border)
            }
            layoutParams = FrameLayout.LayoutParams(
                panelW, WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL
            ).apply {
                marginEnd = dp(10)
                // The 70dp top and bottom margins are larger than the 62dp bar, so the centred
                // panel does not overlap the bar.
                bottomMargin = dp(70)
                topMargin = dp(70)
            }
            visibility = View.GONE
        }

        var panelOpen = false
        fun openPanel(open: Boolean) {
            if (open) {
                scrim.visibility = View.VISIBLE
                panel.visibility = View.VISIBLE
                // The panel sits at the end edge, so it starts one panel width beyond that edge:
                // +96dp to the right in LTR and −96dp to the left in RTL. It then animates to 0.
                val off = if (rtl) -panelW.toFloat() else panelW.toFloat()
                panel.translationX = off
                panel.animate().translationX(0f).setDuration(180).start()
            } else {
                // The scrim hides at once, but the panel only goes GONE after the slide-out
                // animation ends.
                scrim.visibility = View.GONE
                val off = if (rtl) -panelW.toFloat() else panelW.toFloat()
                panel.animate().translationX(off).setDuration(160)
                    .withEndAction { panel.visibility = View.GONE }.start()
            }
            // The flag changes as soon as the call is made, not when the animation ends, so a
            // quick second tap reverses the direction straight away.
            panelOpen = open
        }
        scrim.setOnClickListener { openPanel(false) }
        overlay.addView(panel)

        // Panel (top → bottom): the 5 bottom-bar tabs, a separator, then the
        // "all sections" button at the very bottom that opens the full grid.
        for (tabId in NavSections.TABS) {
            val sec = NavSections.section(tabId)
            panel.addView(TextView(activity).apply {
                text = sec.icon
                textSize = 24f
                gravity = Gravity.CENTER
                isClickable = true
                isFocusable = true
                setPadding(dp(6), dp(9), dp(6), dp(9))
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                // Closes the panel before navigating, so it is not left open when the user returns
                // to this screen.
                setOnClickListener { openPanel(false); go(activity, tabId) }
            })
        }
        panel.addView(View(activity).apply {
            setBackgroundColor(border)
            layoutParams = LinearLayout.LayoutParams(dp(40), dp(1)).apply {
                topMargin = dp(6)
                bottomMargin = dp(6)
                gravity = Gravity.CENTER_HORIZONTAL
            }
        })
        // The whole 3×3 grid is one click target. Its dot views are not clickable, so taps on them
        // reach the grid's listener.
        val grid = GridLayout(activity).apply {
            columnCount = 3
            isClickable = true
            isFocusable = true
            setPadding(dp(8), dp(8), dp(8), dp(8))
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            setOnClickListener {
                openPanel(false)
                activity.startActivity(Intent(activity, SectionsActivity::class.java))
            }
        }
        // Nine dots in three columns make three rows.
        for (i in 0 until 9) {
            grid.addView(View(activity).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(th.primary)
                }
                layoutParams = GridLayout.LayoutParams().apply {
                    width = dp(6); height = dp(6)
                    setMargins(dp(2), dp(2), dp(2), dp(2))
                }
            })
        }
        panel.addView(grid)

        // Edge handle — tap toggles; a horizontal swipe opens or closes.
        val handle = TextView(activity).apply {
            text = "⋮"
            textSize = 20f
            gravity = Gravity.CENTER
            setTextColor(0xFFFFFFFF.toInt())
            elevation = dp(6).toFloat()
            background = GradientDrawable().apply {
                setColor(th.primary)
                cornerRadius = dp(12).toFloat()
            }
            layoutParams = FrameLayout.LayoutParams(dp(24), dp(84), Gravity.END or Gravity.CENTER_VERTICAL)
            isClickable = true
            isFocusable = true
        }
        var downX = 0f
        var dragged = false
        // Consuming DOWN, MOVE and UP makes this listener handle every tap and swipe itself.
        handle.setOnTouchListener { v, ev ->
            when (ev.action) {
                // Each gesture resets dragged, so a swipe in one gesture does not suppress the tap
                // toggle in the next.
                MotionEvent.ACTION_DOWN -> { downX = ev.rawX; dragged = false }
                MotionEvent.ACTION_MOVE -> {
                    val dx = ev.rawX - downX
                    // dx is measured from the down point. At density 2, the threshold is 56 px, so
                    // in LTR a drag 60 px to the left gives dx = −60, which opens the panel.
                    val open = if (rtl) dx > dp(28) else dx < -dp(28)
                    val close = if (rtl) dx < -dp(28) else dx > dp(28)
                    when {
                        // Once the panel has opened, the same gesture closes it only if the finger
                        // moves back more than 28dp past the starting point in the other
                        // direction.
                        !panelOpen && open -> { openPanel(true); dragged = true }
                        panelOpen && close -> { openPanel(false); dragged = true }
                    }
                }
                MotionEvent.ACTION_UP -> if (!dragged) {
                    openPanel(!panelOpen)
                    // Reports the tap as a click, for example to accessibility services. The
                    // handle has no click listener, so this does not toggle the panel a second
                    // time.
                    v.performClick()
                }
                else -> return@setOnTouchListener false
            }
            true
        }
        overlay.addView(handle)
    }
}
