package com.cyvorix.app

/** Pure geometry for the trend chart. */
object TrendMath {

    data class Pt(val x: Float, val y: Float)

    /**
     * Scale entries into view coordinates. Returns [] for no entries or a
     * view too small for the padding; a single entry sits in the centre.
     * Day span and weight range are both clamped to at least 1.
     */
    fun scale(entries: List<WeightEntry>, width: Float, height: Float, pad: Float): List<Pt> {
        val pts = entries.sortedBy { it.date }
        if (pts.isEmpty() || width <= pad * 2f || height <= pad * 2f) return emptyList()
        if (pts.size == 1) return listOf(Pt(width / 2f, height / 2f))
        val min = pts.minOf { it.kg }
        val max = pts.maxOf { it.kg }
        /**
         * A flat series gets a 1 kg range so hi - lo is never zero. Example: 70 and 72 kg give
         * range 2, lo 69.7, hi 72.3.
         */
        val range = maxOf(1.0, max - min)
        val lo = min - range * 0.15
        val hi = max + range * 0.15
        val d0 = Health.epochDay(pts.first().date)
        val d1 = Health.epochDay(pts.last().date)
        /**
         * Entries all on one day get span 1, so every point lands at x = pad.
         */
        val span = maxOf(1L, d1 - d0)
        return pts.map { p ->
            val fx = ((Health.epochDay(p.date) - d0).toFloat() / span.toFloat())
            val fy = (((p.kg - lo) / (hi - lo)).toFloat())
            // Canvas y grows downward, so heavier weights are subtracted from the bottom edge.
            Pt(pad + fx * (width - pad * 2f), height - pad - fy * (height - pad * 2f))
        }
    }
}
