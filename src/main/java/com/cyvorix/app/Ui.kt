/*
 * Builds screen widgets in code and appends each one to a given LinearLayout, picking its colours
 * from the palette returned by Prefs.theme at the moment it is built. Each builder is an Activity
 * extension that makes a view, sets text size, padding, colours and layout params, then adds it to
 * the parent. card and field also return the new container or input, so the caller can nest more
 * widgets inside it or read its text later. A second set of plain functions forwards to the
 * extensions, either with an explicit Activity or with the activity taken from the parent view's
 * context. Colours are read once per build, so views that already exist keep the palette they were
 * made with.
 */
package com.cyvorix.app

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Small helpers for building the simple card-based UI programmatically. Every
 * colour is read from the active [Themes.Palette], so pages restyle with Theme.
 */
object Ui {

    /**
     * Converts density-independent pixels to raw pixels with this activity's display density,
     * truncating toward zero: at density 2.75, dp(14) is 38.5, which becomes 38.
     */
    fun Activity.dp(v: Int): Int =
        (v * resources.displayMetrics.density).toInt()

    /**
     * Main text colour, chosen only by the palette's dark flag and not by its other fields;
     * headings and input text use it.
     */
    private fun Activity.ink() = if (Prefs.theme(this).dark) 0xFFF2F3F7.toInt() else 0xFF2E2A26.toInt()
    /**
     * Muted text colour for body text and field labels, switched on the same dark flag as ink().
     */
    private fun Activity.inkSoft() = if (Prefs.theme(this).dark) 0xFFB9BECB.toInt() else 0xFF6E6355.toInt()

    /**
     * Every builder below is meant to append into this container from activity_screen.xml, so the
     * layout must be set before root() is called or the lookup fails.
     */
    fun Activity.root(): LinearLayout = findViewById(R.id.contentRoot)

    /** Sets up the shared header row (title + back arrow) of activity_screen.xml. */
    fun Activity.setupHeader(titleRes: Int, tab: String?) {
        findViewById<TextView>(R.id.tvTitle).setText(titleRes)
        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }
        // The back-arrow fix, the navigation bar and the theme chrome are applied only when the
        // activity is a BaseActivity; other activities get just the title and the finish-on-back
        // button.
        if (this is BaseActivity) { fixBackArrow(); NavChrome.attach(this, tab); applyThemeChrome() }
    }

    /** A prominent heading inside a screen. */
    fun Activity.heading(parent: LinearLayout, text: String, size: Float = 17f) {
        val tv = TextView(this).apply {
            this.text = text
            textSize = size
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(ink())
            // Extra top padding (14 dp against 4 below) keeps a heading visually apart from
            // whatever sits above it.
            setPadding(0, dp(14), 0, dp(4))
        }
        parent.addView(tv)
    }

    /** Body text. */
    fun Activity.body(parent: LinearLayout, text: String, size: Float = 14.5f) {
        val tv = TextView(this).apply {
            this.text = text
            textSize = size
            setTextColor(inkSoft())
            setPadding(0, dp(2), 0, dp(2))
            // A 1.15 line-spacing multiplier loosens wrapped body text without changing its size.
            setLineSpacing(0f, 1.15f)
        }
        parent.addView(tv)
    }

    /** A rounded surface card that holds a group of related widgets. */
    fun Activity.card(parent: LinearLayout): LinearLayout {
        // The card is added to the parent before it is returned, so the caller only fills it;
        // adding the returned box to another parent as well would fail, since a view can have only
        // one parent.
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                // Background and stroke colours follow the same dark flag as the text colours, not
                // the palette's primary colour.
                setColor(if (Prefs.theme(this@card).dark) 0xFF232840.toInt() else 0xFFFFFDF8.toInt())
                cornerRadius = dp(16).toFloat()
                setStroke(dp(1), if (Prefs.theme(this@card).dark) 0xFF3A405C.toInt() else 0xFFE7DCC8.toInt())
            }
            setPadding(dp(14), dp(12), dp(14), dp(12))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(10) }
        }
        parent.addView(box)
        return box
    }

    /** A labelled text input. */
    fun Activity.field(
        parent: LinearLayout,
        label: String,
        hint: String,
        inputType: Int,
        prefill: String = ""
    ): EditText {
        // The label is a separate TextView added to the parent just above the input, so moving the
        // returned EditText later leaves its label behind.
        val tv = TextView(this).apply {
            text = label
            textSize = 13.5f
            setTextColor(inkSoft())
            setPadding(0, dp(10), 0, dp(3))
        }
        parent.addView(tv)
        val et = EditText(this).apply {
            this.hint = hint
            this.inputType = inputType
            // An empty prefill, the default, leaves the box blank so its hint shows.
            setText(prefill)
            textSize = 16f
            setTextColor(ink())
            background = GradientDrawable().apply {
                setColor(if (Prefs.theme(this@field).dark) 0xFF232840.toInt() else 0xFFFFFDF8.toInt())
                cornerRadius = dp(12).toFloat()
                setStroke(dp(1), if (Prefs.theme(this@field).dark) 0xFF3A405C.toInt() else 0xFFE7DCC8.toInt())
            }
            setPadding(dp(12), dp(10), dp(12), dp(10))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        parent.addView(et)
        return et
    }

    /** Filled primary button. */
    fun Activity.primaryButton(parent: LinearLayout, text: String, onClick: () -> Unit): Button {
        // The palette is read once, so the fill colour is fixed at build time.
        val pal = Prefs.theme(this)
        val b = Button(this).apply {
            this.text = text
            textSize = 16f
            // White text is set directly, not taken from the palette, because it sits on the
            // primary-colour fill.
            setTextColor(0xFFFFFFFF.toInt())
            background = GradientDrawable().apply {
                setColor(pal.primary)
                cornerRadius = dp(14).toFloat()
            }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(14) }
            setOnClickListener { onClick() }
        }
        parent.addView(b)
        return b
    }

    /** Outlined secondary button. */
    fun Activity.outlineButton(parent: LinearLayout, text: String, onClick: () -> Unit): Button {
        val pal = Prefs.theme(this)
        val b = Button(this).apply {
            this.text = text
            textSize = 15f
            setTextColor(pal.primary)
            background = GradientDrawable().apply {
                // A fully transparent fill leaves only the primary-colour outline and text, so the
                // button reads as secondary next to primaryButton.
                setColor(0x00000000)
                cornerRadius = dp(14).toFloat()
                setStroke(dp(1), pal.primary)
            }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(10) }
            setOnClickListener { onClick() }
        }
        parent.addView(b)
        return b
    }

    /** A hairline divider. */
    fun Activity.divider(parent: LinearLayout) {
        // A 1 dp tall full-width view, with more margin above (12 dp) than below (4 dp).
        val line = View(this).apply {
            setBackgroundColor(if (Prefs.theme(this@divider).dark) 0xFF3A405C.toInt() else 0xFFE7DCC8.toInt())
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(1)
            ).apply { topMargin = dp(12); bottomMargin = dp(4) }
        }
        parent.addView(line)
    }

    /**
     * A single-select row of chips. Tapping a chip restyles the row and
     * reports the picked index.
     */
    fun Activity.chipRow(
        parent: LinearLayout,
        options: List<String>,
        selected: Int,
        onPick: (Int) -> Unit
    ) {
        val pal = Prefs.theme(this)
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.START
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(6) }
        }
        // The chip list is filled as the loop runs, but it is only read inside click listeners,
        // which cannot fire before every chip has been added.
        val chips = ArrayList<TextView>()
        options.forEachIndexed { i, name ->
            val chip = TextView(this).apply {
                text = name
                textSize = 14.5f
                setPadding(dp(14), dp(8), dp(14), dp(8))
                isClickable = true
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = dp(8) }
                // A tap restyles every chip so that only the tapped index is marked, then reports
                // the index; nothing is stored here, so the caller keeps the choice itself. With
                // three options and selected 1, tapping chip 2 turns chip 1 off, turns chip 2 on,
                // and calls onPick(2).
                setOnClickListener {
                    chips.forEachIndexed { j, c -> styleChip(c, j == i, pal) }
                    onPick(i)
                }
            }
            // If selected is outside 0 until options.size, for example -1, no chip starts out
            // highlighted.
            styleChip(chip, i == selected, pal)
            chips.add(chip)
            row.addView(chip)
        }
        parent.addView(row)
    }

    // The screens call these helpers in two more forms: Ui.x(activity, parent, …), and, inside an
    // activity, Ui.x(parent, …), whose activity is the one the parent view was built with.
    private val LinearLayout.host: Activity get() = context as Activity

    /**
     * Unlike the extension above, this overload uses the system's display density rather than any
     * activity's.
     */
    fun dp(v: Int): Int = (v * android.content.res.Resources.getSystem().displayMetrics.density).toInt()
    /**
     * JvmName is needed because this function and the Activity.dp extension compile to the same
     * JVM signature (Activity, int); the other JvmName overloads below avoid the same clash.
     */
    @JvmName("dpOf") fun dp(a: Activity, v: Int): Int = a.dp(v)
    @JvmName("rootOf") fun root(a: Activity): LinearLayout = a.root()
    @JvmName("setupHeaderOf") fun setupHeader(a: Activity, titleRes: Int, tab: String?) = a.setupHeader(titleRes, tab)
    @JvmName("headingOf") fun heading(a: Activity, parent: LinearLayout, text: String, size: Float = 17f) = a.heading(parent, text, size)
    /**
     * This form takes its activity from parent.host, so it requires the parent's context to be an
     * Activity; otherwise the cast throws ClassCastException.
     */
    fun heading(parent: LinearLayout, text: String, size: Float = 17f) = parent.host.heading(parent, text, size)
    @JvmName("bodyOf") fun body(a: Activity, parent: LinearLayout, text: String, size: Float = 14.5f) = a.body(parent, text, size)
    fun body(parent: LinearLayout, text: String, size: Float = 14.5f) = parent.host.body(parent, text, size)
    @JvmName("cardOf") fun card(a: Activity, parent: LinearLayout): LinearLayout = a.card(parent)
    @JvmName("dividerOf") fun divider(a: Activity, parent: LinearLayout) = a.divider(parent)
    @JvmName("fieldOf") fun field(a: Activity, parent: LinearLayout, label: String, hint: String, inputType: Int, prefill: String = "") =
        a.field(parent, label, hint, inputType, prefill)
    fun field(parent: LinearLayout, label: String, hint: String, inputType: Int, prefill: String = "") =
        parent.host.field(parent, label, hint, inputType, prefill)
    @JvmName("primaryButtonOf") fun primaryButton(a: Activity, parent: LinearLayout, text: String, onClick: () -> Unit) = a.primaryButton(parent, text, onClick)
    fun primaryButton(parent: LinearLayout, text: String, onClick: () -> Unit) = parent.host.primaryButton(parent, text, onClick)
    @JvmName("outlineButtonOf") fun outlineButton(a: Activity, parent: LinearLayout, text: String, onClick: () -> Unit) = a.outlineButton(parent, text, onClick)
    fun outlineButton(parent: LinearLayout, text: String, onClick: () -> Unit) = parent.host.outlineButton(parent, text, onClick)
    @JvmName("chipRowOf") fun chipRow(a: Activity, parent: LinearLayout, options: List<String>, selected: Int, onPick: (Int) -> Unit) =
        a.chipRow(parent, options, selected, onPick)
    fun chipRow(parent: LinearLayout, options: List<String>, selected: Int, onPick: (Int) -> Unit) =
        parent.host.chipRow(parent, options, selected, onPick)

    /**
     * Shared by the first styling pass and every tap, so a chip looks the same whether it was
     * selected at build time or by a click.
     */
    private fun styleChip(chip: TextView, on: Boolean, pal: Themes.Palette) {
        chip.background = GradientDrawable().apply {
            setColor(if (on) pal.primary else pal.soft)
            // The radius is far larger than any chip's half-height, so GradientDrawable clamps it
            // and both ends come out fully round.
            cornerRadius = 999f
        }
        chip.setTextColor(if (on) 0xFFFFFFFF.toInt() else pal.primary)
        chip.typeface = if (on) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }
}
