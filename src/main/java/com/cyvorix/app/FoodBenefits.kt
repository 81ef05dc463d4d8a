/*
 * Checks model-written benefit and side-effect notes. isUncertainNote flags text containing any
 * doubt phrase, and the show helpers pair a present note with its stored flag. The MOST: helpers
 * split a leading MOST: line off the benefits text so its label and the body display separately.
 */
package com.cyvorix.app

/**
 * 判斷食物好處 / 副作用說明是否不確定（符合 [DOUBT_MARKERS]），並解析好處說明開頭的 `MOST:` 行。
 */
object FoodBenefits {
    private val DOUBT_MARKERS = listOf(
        "uncertain", "unsure", "not sure", "unclear", "possibly", "could be", "might be", "maybe",
        "looks like it could be", "difficult to identify", "hard to identify", "cannot identify",
    )

    fun isUncertainNote(note: String): Boolean {
        // Lowercasing makes the match case-insensitive, and markers are plain substrings, so they
        // also match inside longer words.
        val text = note.lowercase()
        return DOUBT_MARKERS.any { text.contains(it) }
    }

    /** 有好處說明且 [FoodEntry.benefitsUncertain] 時回傳 true。 */
    fun showDoubt(entry: FoodEntry): Boolean = entry.benefits != null && entry.benefitsUncertain

    /** 有副作用說明且 [FoodEntry.sideEffectsUncertain] 時回傳 true。 */
    fun showSideEffectsDoubt(entry: FoodEntry): Boolean =
        entry.sideEffects != null && entry.sideEffectsUncertain

    /**
     * 好處說明第一個非空行若為 `MOST:` 行，回傳其中的單一標籤。
     * 沒有 `MOST:` 行、標籤為空、`none`，或含多個標籤（`,`、` and `、` & `、`/`）時回傳 null。
     */
    fun mostBeneficialPart(benefits: String): String? {
        val firstLine = benefits.lineSequence().firstOrNull { it.isNotBlank() }?.trim() ?: return null
        if (!firstLine.startsWith("MOST:")) return null
        val part = firstLine.removePrefix("MOST:").trim()
        if (part.isEmpty()) return null
        if (part.equals("none", ignoreCase = true)) return null
        // For example, "MOST: seeds and skin" returns null, while "MOST: peel" returns "peel".
        if (part.contains(",") || part.contains(" and ") || part.contains(" & ") || part.contains("/")) return null
        return part
    }

    /** 顯示用的好處項目：去掉第一個非空的 `MOST:` 行。沒有 `MOST:` 行時，回傳完整文字。 */
    fun benefitsBody(benefits: String): String {
        val lines = benefits.lines()
        val mostIndex = lines.indexOfFirst { it.isNotBlank() }
        // Empty or all-blank text has no non-blank line and is returned unchanged.
        if (mostIndex < 0) return benefits
        if (!lines[mostIndex].trim().startsWith("MOST:")) return benefits
        // Only blank lines can come before the MOST: line, so dropping through it loses no
        // content, and trim removes blank lines left at either end.
        return lines.drop(mostIndex + 1).joinToString("\n").trim()
    }
}
