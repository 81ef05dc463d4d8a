/*
 * TrendView draws a weight chart on a Canvas. Each onDraw draws two axes, converts entries to view
 * points through TrendMath.scale, and joins those points with a stroked path and filled dots. It
 * then labels the lowest and highest weights. Assigning entries triggers a redraw.
 */
package com.cyvorix.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/** Canvas-drawn weight trend line chart. */
class TrendView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    /**
     * invalidate schedules onDraw, so new data appears without any further call.
     */
    var entries: List<WeightEntry> = emptyList(); set(value) { field = value; invalidate() }
    /**
     * Changing this does not invalidate, so it shows only on the next redraw.
     */
    var lineColor: Int = 0xFF1E7B4F.toInt()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Padding is 26dp in pixels, e.g. 52px at density 2.
        val pad = 26f * resources.displayMetrics.density
        val pts = TrendMath.scale(entries, width.toFloat(), height.toFloat(), pad)

        // The axes are drawn before the empty check, so an empty or too-small chart still shows
        // them.
        val axis = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFB9BECB.toInt(); strokeWidth = 2f }
        canvas.drawLine(pad, height - pad, width - pad / 2f, height - pad, axis)
        canvas.drawLine(pad, pad / 2f, pad, height - pad, axis)

        // This also skips the labels, whose minOf and maxOf would throw on an empty list.
        if (pts.isEmpty()) return
        val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = lineColor; strokeWidth = 3.5f; style = Paint.Style.STROKE
        }
        val path = Path()
        // Points arrive sorted by date from scale, so the line runs left to right.
        pts.forEachIndexed { i, p -> if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y) }
        canvas.drawPath(path, line)

        val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = lineColor; style = Paint.Style.FILL }
        // The dot radius is 6 raw pixels and does not scale with density.
        pts.forEach { canvas.drawCircle(it.x, it.y, 6f, dot) }

        val sorted = entries.sortedBy { it.date }
        // These are the actual extremes, not the 15 percent-padded range that scale uses.
        val min = sorted.minOf { it.kg }; val max = sorted.maxOf { it.kg }
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF6E6355.toInt(); textSize = 12f * resources.displayMetrics.density }
        canvas.drawText("%.1f kg".format(min), pad, height - 6f * resources.displayMetrics.density, textPaint)
        val maxLabel = "%.1f kg".format(max)
        // Subtracting the measured text width right-aligns the max label at the right padding.
        canvas.drawText(maxLabel, width - pad - textPaint.measureText(maxLabel),
            14f * resources.displayMetrics.density, textPaint)
    }
}
