/*
 * Shows a screen with a three-column grid holding one tappable cell per entry in NavSections.LIST.
 * Each cell shows the section's icon text and localized title, colored with the current theme's
 * soft and primary colors. Tapping a cell passes that section's id to NavChrome.go.
 */
package com.cyvorix.app

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * "All sections" screen. A 3-column grid of every section with its icon and localized
 * name; tapping one jumps to that screen.
 */
class SectionsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_screen)
        Ui.setupHeader(this, R.string.sections_title, null)
        val p = Prefs.theme(this)
        val root = Ui.root(this)

        // 3-column grid; each cell a tappable icon + label.
        val grid = GridLayout(this).apply {
            columnCount = 3
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        root.addView(grid)

        // Cells are added in list order, and GridLayout starts a new row after every third cell.
        for (sec in NavSections.LIST) {
            val cell = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                // These padding values are raw pixels, unlike the margin below, which is scaled by
                // density.
                setPadding(8, 18, 8, 18)
                background = GradientDrawable().apply {
                    setColor(p.soft)
                    cornerRadius = 18f
                }
                isClickable = true
                isFocusable = true
                // Each loop pass captures its own sec, so every cell goes to its own section id.
                setOnClickListener { NavChrome.go(this@SectionsActivity, sec.id) }
            }
            cell.addView(TextView(this).apply {
                text = sec.icon
                textSize = 26f
                gravity = Gravity.CENTER
            })
            cell.addView(TextView(this).apply {
                text = getString(sec.titleRes)
                textSize = 12.5f
                gravity = Gravity.CENTER
                setTextColor(p.primary)
                typeface = Typeface.DEFAULT_BOLD
                setPadding(0, 6, 0, 0)
            })
            val d = resources.displayMetrics.density
            val lp = GridLayout.LayoutParams().apply {
                // Width 0 with a column weight of 1f makes the three columns split the grid width
                // equally, so they don't size to their labels.
                width = 0
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                // Converts 5dp to whole pixels, for example 10px at density 2.0 or 13px at density
                // 2.625.
                val m = (5 * d).toInt()
                setMargins(m, m, m, m)
            }
            cell.layoutParams = lp
            grid.addView(cell)
        }
    }
}
