/*
 * Holds a fixed set of colour palettes, each pairing an id, English and Urdu names and a style
 * resource name with five ARGB colour ints built by hex. byId resolves a possibly null id to a
 * palette, and ids exposes the ids in LIST order.
 */
package com.cyvorix.app

/**
 * Seven selectable colour palettes, looked up by id. Unknown ids fall back
 * to the [DEFAULT_ID] palette.
 */
object Themes {
    /**
     * This value must equal the id of an entry in LIST, because byId's fallback uses first, which
     * throws if no entry matches.
     */
    const val DEFAULT_ID = "emerald"

    /**
     * The five colour fields are opaque ARGB ints; dark is set only on the midnight entry.
     */
    data class Palette(
        val id: String, val nameEn: String, val nameUr: String, val styleResName: String,
        val primary: Int, val deep: Int, val accent: Int, val soft: Int, val bg: Int,
        val dark: Boolean = false,
    )

    /** Parses "#RRGGBB" into an opaque ARGB colour. */
    private fun hex(value: String): Int = (value.removePrefix("#").toLong(16) or 0xFF000000L).toInt()

    /**
     * Every hex call runs once, when the object is initialised. For example, "#1E7B4F" parses to
     * 0x1E7B4F, the OR adds alpha to give 0xFF1E7B4F, and toInt yields a negative Int because the
     * alpha sets the sign bit.
     */
    val LIST = listOf(
        Palette("emerald", "Emerald Guard", "زمرد", "Theme.CyvoRix.Emerald",
            hex("#1E7B4F"), hex("#14532D"), hex("#F08A24"), hex("#E2F1E7"), hex("#F6FBF7")),
        Palette("ocean", "Ocean Blue", "سمندری نیلا", "Theme.CyvoRix.Ocean",
            hex("#1565C0"), hex("#0D3B73"), hex("#FF8F00"), hex("#E1EEFA"), hex("#F4F9FE")),
        Palette("royal", "Royal Purple", "شاہی بنفشی", "Theme.CyvoRix.Royal",
            hex("#6A3EC9"), hex("#40237F"), hex("#FFB300"), hex("#EDE6FA"), hex("#F9F6FE")),
        Palette("rose", "Rose Pink", "گلابی", "Theme.CyvoRix.Rose",
            hex("#C2185B"), hex("#7E0E3B"), hex("#00897B"), hex("#FBE4EE"), hex("#FEF6F9")),
        Palette("sunset", "Sunset Orange", "غروب نارنجی", "Theme.CyvoRix.Sunset",
            hex("#E65100"), hex("#8F3400"), hex("#2E7D32"), hex("#FDEBDD"), hex("#FFF8F2")),
        Palette("teal", "Teal Fit", "فیروزی", "Theme.CyvoRix.Teal",
            hex("#00796B"), hex("#00463E"), hex("#FF7043"), hex("#DFF2EF"), hex("#F3FAF8")),
        Palette("midnight", "Midnight Dark", "آدھی رات", "Theme.CyvoRix.Midnight",
            hex("#3D5AFE"), hex("#10142E"), hex("#FFB300"), hex("#2A2F45"), hex("#161A2C"), dark = true),
    )

    /**
     * A null or unmatched id falls through firstOrNull to the default palette, so callers always
     * receive a Palette.
     */
    fun byId(id: String?): Palette = LIST.firstOrNull { it.id == id } ?: LIST.first { it.id == DEFAULT_ID }
    /**
     * The order follows LIST, so the default emerald comes first.
     */
    fun ids(): List<String> = LIST.map { it.id }
}
