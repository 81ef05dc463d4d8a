/*
 * Shows a screen for logging bodyweight, built entirely from the Ui helpers inside the shared
 * screen layout. render() clears the content root and rebuilds every section from the current
 * AppStore data: an input prefilled from the profile weight, a trend chart with weekly pace once
 * at least two readings exist, the profile BMI, and a newest-first history. Saving a valid reading
 * writes it through Store.logWeight for today's date and calls render() again, which is how the
 * chart and the list pick up the new value.
 */
package com.cyvorix.app

import android.os.Bundle
import android.text.InputType
import android.widget.LinearLayout
import android.widget.Toast
import com.cyvorix.app.Ui.body
import com.cyvorix.app.Ui.dp
import com.cyvorix.app.Ui.field
import com.cyvorix.app.Ui.heading
import com.cyvorix.app.Ui.primaryButton
import com.cyvorix.app.Ui.root
import com.cyvorix.app.Ui.setupHeader

/**
 * Daily weight log with a trend chart. Log today's weight; the chart redraws
 * and the weekly pace is shown once there are enough points.
 */
class WeightActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_screen)
        // The header must be set up after setContentView, because it looks up views in that
        // layout.
        setupHeader(R.string.weight_title, NavSections.WEIGHT)
        render()
    }

    /**
     * Safe to call again at any time, because removeAllViews discards the previous build before
     * the sections are added again in order.
     */
    fun render() {
        val store   = AppStore.of(this)
        val data    = store.data
        val content = root()
        content.removeAllViews()

        // ---- Today's weight entry --------------------------------------
        val input = field(
            content, getString(R.string.weight_today_label), "95.0",
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
            if (data.profile.weightKg > 0) data.profile.weightKg.toString() else ""
        )
        // The click handler reads store.data at the moment of the tap rather than the data
        // snapshot captured above, so the new entry is logged against the latest stored state.
        primaryButton(content, getString(R.string.weight_save)) {
            val kg = input.text.toString().trim().toDoubleOrNull()
            // Rejects text that does not parse and values outside 25 to 400 kg inclusive: "95.0"
            // and "25" pass, while "24.9", "abc" and an empty box show the error toast and save
            // nothing.
            if (kg == null || kg !in 25.0..400.0) {
                Toast.makeText(this, R.string.weight_invalid, Toast.LENGTH_LONG).show()
                return@primaryButton
            }
            store.save(Store.logWeight(store.data, Store.today(), kg))
            Toast.makeText(this, R.string.weight_saved, Toast.LENGTH_SHORT).show()
            render()
        }

        // ---- Trend chart -----------------------------------------------
        heading(content, getString(R.string.weight_trend_head))
        // Sorting compares the date strings as text; the same sorted list feeds the chart, the
        // pace and the history.
        val sorted = data.weights.sortedBy { it.date }
        // A trend line needs at least two points, so with zero or one reading the chart is
        // replaced by the empty-trend text.
        if (sorted.size < 2) {
            body(content, getString(R.string.weight_trend_empty))
        } else {
            val chart = TrendView(this).apply {
                entries = sorted
                lineColor = Prefs.theme(this@WeightActivity).primary
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(190))
            }
            content.addView(chart)
            // When weeklyPaceKg returns null, no pace line is shown; otherwise "%+.2f" always
            // prints a sign, so -0.35 shows as "-0.35" and 0.5 as "+0.50".
            Health.weeklyPaceKg(sorted)?.let { pace ->
                body(content, getString(R.string.weight_pace_line, "%+.2f".format(pace)))
            }
        }

        // ---- Current BMI (from profile) --------------------------------
        if (data.profile.isComplete()) {
            // BMI comes from the profile, not the newest logged reading, and is shown only when
            // the profile is complete.
            val bmi = Health.bmiOf(data.profile)
            body(
                content,
                getString(
                    R.string.main_bmi_line,
                    "%.1f".format(bmi),
                    getString(MainActivity.bmiCategoryRes(Health.bmiCategory(bmi)))
                )
            )
        }

        // ---- History list ---------------------------------------------
        heading(content, getString(R.string.weight_history_head))
        // Unlike the chart, the history is shown even with a single reading.
        if (sorted.isEmpty()) {
            body(content, getString(R.string.weight_history_empty))
        } else {
            // Reversing the ascending list puts the newest reading first, with each weight printed
            // to one decimal place.
            for (w in sorted.reversed()) body(content, "${w.date}  —  ${"%.1f".format(w.kg)} kg")
        }
    }
}
