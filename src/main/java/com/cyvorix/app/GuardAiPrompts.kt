package com.cyvorix.app

/**
 * Constants, prompt builders and pure reply-parsing helpers for [GuardAi].
 *
 * Nothing here touches the network or the Android framework — everything is a pure function kept
 * with the rest of the parsing code.
 */
object GuardAiPrompts {

    // ── Constants ─────────────────────────────────────────────────────
    const val MODEL_URL = "https://api.replicate.com/v1/models/google/gemini-2.5-flash/predictions"

    const val FOOD_SYSTEM =
        "You estimate calories in food from a photo or a description. You know desi, Pakistani, " +
        "Arab and Western food well — roti, naan, biryani, karahi, daal, nihari, haleem, kebabs, " +
        "mandi, kabsa. You are honest about uncertainty: you always give a range, never fake exactness."

    /** Hard ceiling on output tokens. */
    const val MAX_OUTPUT_TOKENS = 8192

    /** Strict-JSON addendum appended to a prompt by [stricter]. */
    const val STRICT_SUFFIX =
        "\n\nIMPORTANT: Reply with ONLY the JSON object — no words before or after it, no markdown " +
        "fences, no explanation. \"items\" must be an array of plain text strings, and total_kcal, " +
        "low_kcal and high_kcal must be plain numbers."

    /** Shared body of the estimation rules — identical for a photo and for a text description. */
    private const val ESTIMATE_RULES =
        "Rules:\n" +
        "- \"items\": the food and drink items you can identify, with amounts (\"2 roti\", \"1 plate chicken biryani\", \"1 glass cola\"). Count EVERYTHING, including drinks, sweets and small items — nothing is too small.\n" +
        "- \"total_kcal\": your best single estimate of the total.\n" +
        "- \"low_kcal\" / \"high_kcal\": the honest range — the true value could sit anywhere inside it. When you are unsure about size or oil, make the range wider, never narrower.\n" +
        "- Judge portion size from the plate and common objects in view. Cooking oil and ghee count — say so in the note when they drive the number.\n" +
        "- \"note\": one short line on what drove the estimate.\n" +
        "- If you cannot identify any food, return empty items and total 0."

    /**
     * The zeros only show the number type. The rules explain what each field holds.
     */
    private const val ESTIMATE_SHAPE =
        "{\"items\": [\"...\"], \"total_kcal\": 0, \"low_kcal\": 0, \"high_kcal\": 0, \"note\": \"...\"}"

    /** Prompt for estimating the calories in a photo. */
    fun photoPrompt(): String = "Estimate the calories in this photo of food and drink.\n\n" +
        "Respond with ONLY a JSON object, no markdown, in exactly this shape:\n" +
        ESTIMATE_SHAPE + "\n\n" + ESTIMATE_RULES

    /** Prompt for a text description (no image), reusing the photo rules and JSON shape. */
    fun textPrompt(description: String): String =
        "A person ate or drank this:\n\n\"\"\"\n${description.trim()}\n\"\"\"\n\n" +
        "Estimate the calories.\n\n" +
        "Respond with ONLY a JSON object, no markdown, in exactly this shape:\n" +
        ESTIMATE_SHAPE + "\n\n" + ESTIMATE_RULES

    /** Retry prompt: the original prompt plus a stricter JSON-only addendum. */
    fun stricter(prompt: String): String = prompt + STRICT_SUFFIX

    /**
     * Benefits prompt: asks the model to open with a single `MOST:` line naming the body part the
     * food benefits the most (or `none`), then the benefits themselves. Instructs that all claims
     * stay general and supportive, with blood-pressure/circulation effects mentioned where they
     * honestly apply.
     */
    fun benefitsPrompt(itemName: String, lang: String): String {
        // Unrecognised language codes get the English line.
        val languageLine = when (I18n.normalize(lang)) {
            "ur" -> "Reply in natural Urdu (food and technical words may stay in English)."
            "hi" -> "Reply in clear, simple Hindi, in Devanagari script."
            "pa" -> "Reply in clear, simple Punjabi, in Gurmukhi script."
            "ar" -> "Reply in clear, simple Modern Standard Arabic."
            else -> "Reply in clear, simple English."
        }
        return "A person ate this: \"${itemName.trim()}\".\n\n" +
            "$languageLine\n\n" +
            // Line 1 names the single best-matching body part, while the body of the reply must
            // cover EVERY relevant part.
            "Start your reply with exactly one line in this form:\n" +
            "MOST: <the single body part or system this food benefits the most, for example eyes>\n" +
            "If you cannot determine one single part, write MOST: none instead — never guess.\n\n" +
            "Then write the benefits as direct functional outcomes, each in \"If you eat this, " +
            "then...\" form, covering whichever apply to this food: muscles become stronger, blood " +
            "is supported, bones become stronger, sexual vitality and strength are supported, hair " +
            "becomes thicker or hair fall is reduced, and similar whole-body effects. Tie each " +
            "outcome to the food's nutrients (for example protein → muscles, iron → blood, calcium " +
            "→ bones, zinc → reproductive vitality, biotin and protein → hair). Mention " +
            "reproductive and sexual vitality only in general wellness wording, like muscles or " +
            "bones, never explicit or graphic detail.\n\n" +
            "Cover EVERY body part relevant to this food — eyes (vision support), skin, and all " +
            "other applicable parts — each with its own specific functional benefit, not just a " +
            "generic list. Include supportive blood-pressure and circulation effects where they " +
            "apply — for example potassium-rich foods supporting healthy blood pressure, omega-3s " +
            "supporting healthy circulation.\n\n" +
            "Then list the vitamins and minerals this food is rich in.\n\n" +
            "All of this is general, population-level nutrition information, worded supportively — " +
            "\"supports\", \"can help\", \"may raise\" — never a personal medical claim. Never write " +
            "\"this will control your blood pressure\", \"thin your blood\", or \"improve your " +
            "eyesight\". Word every outcome supportively — \"supports\", \"helps\", \"contributes " +
            "to\" — never as a guaranteed result. Keep it short and " +
            "everyday — no medical jargon. Never diagnose anyone. Never claim it treats, cures or " +
            "prevents any disease or condition. This is general information only."
    }

    /**
     * Side-effects prompt: starts with overeating harms, then the usual cautions. Same safety
     * posture — general, cautious wording; never diagnoses, never claims to treat or prevent.
     */
    fun sideEffectsPrompt(itemName: String, lang: String): String {
        // Unrecognised language codes get the English line.
        val languageLine = when (I18n.normalize(lang)) {
            "ur" -> "Reply in natural Urdu (food and technical words may stay in English)."
            "hi" -> "Reply in clear, simple Hindi, in Devanagari script."
            "pa" -> "Reply in clear, simple Punjabi, in Gurmukhi script."
            "ar" -> "Reply in clear, simple Modern Standard Arabic."
            else -> "Reply in clear, simple English."
        }
        return "A person ate this: \"${itemName.trim()}\".\n\n" +
            "$languageLine\n\n" +
            "Start with overeating effects, in this form: \"Eating too much of this can cause...\" — " +
            "then describe, in plain words and in a few short lines, the common, well-known side " +
            "effects and cautions:\n" +
            "- digestive discomfort when eaten in excess;\n" +
            "- sugar, caffeine or sodium notes, when they apply;\n" +
            "- blood-pressure and circulation risks, when they apply (for example high-sodium foods " +
            "may raise blood pressure);\n" +
            "- common allergens this food may carry;\n" +
            "- who should generally be careful with it.\n" +
            "All of this is general, population-level nutrition information, worded cautiously — " +
            "\"may raise\", \"can cause\" — never a personal medical claim. Keep it short and " +
            "everyday — no medical jargon, no alarming words. Never diagnose anyone, never claim it " +
            "treats, cures or prevents any disease or condition. This is general information only."
    }

    /** Trim and cap a string. */
    fun snippet(text: String, max: Int = 300): String = text.trim().take(max)

    /** Pull the model text out of a prediction object. */
    fun outputText(root: Map<String, Any?>): String? {
        // A map output is written back out as JSON text, so extractJsonObject can read it like a
        // text reply. Null means there is no output yet, which shouldPoll relies on.
        return when (val output = root["output"]) {
            is String -> output
            // List output is joined block by block.
            is List<*> -> output.joinToString("") { block ->
                when (block) {
                    is String -> block
                    // A block is read from "text" first, then "content". A block with neither
                    // adds nothing.
                    is Map<*, *> -> MiniJson.str(block["text"]) ?: MiniJson.str(block["content"]) ?: ""
                    is Number, is Boolean -> block.toString()
                    else -> ""
                }
            }
            is Map<*, *> -> MiniJson.write(output)
            else -> null
        }
    }

    /** The trimmed, non-empty `status` of a prediction object, or null if absent/blank. */
    fun predictionStatus(root: Map<String, Any?>): String? =
        MiniJson.str(root["status"])?.trim()?.takeIf { it.isNotEmpty() }

    /** The non-empty `urls.get` polling URL of a prediction object, or null if absent/blank. */
    fun pollUrl(root: Map<String, Any?>): String? =
        MiniJson.str(MiniJson.obj(root["urls"])["get"])?.trim()?.takeIf { it.isNotEmpty() }

    /** Whether [root] is an in-flight prediction we should poll rather than give up on. */
    fun shouldPoll(root: Map<String, Any?>): Boolean {
        // Any output, even an empty string from an empty list, means the prediction has produced a
        // result, so polling stops.
        if (outputText(root) != null) return false
        if (root["error"] != null) return false
        val status = predictionStatus(root) ?: return false
        // Only the two in-flight statuses are polled, and only with a URL to poll. A finished
        // status with no output is returned as is rather than polled.
        return (status == "starting" || status == "processing") && pollUrl(root) != null
    }

    /**
     * System prompt for the coach: the reply language plus fixed safety rules that apply to every
     * turn.
     */
    fun coachSystem(lang: String): String {
        // Unrecognised language codes get the English line. The Urdu line here differs from the
        // one in the other prompts.
        val languageLine = when (I18n.normalize(lang)) {
            "ur" -> "Reply in natural Urdu (a friendly mix is fine — food and technical words may stay in English)."
            "hi" -> "Reply in clear, simple Hindi, in Devanagari script."
            "pa" -> "Reply in clear, simple Punjabi, in Gurmukhi script."
            "ar" -> "Reply in clear, simple Modern Standard Arabic."
            else -> "Reply in clear, simple English."
        }
        // The calorie floor quoted here is literal text, separate from the Health.floorFor value
        // that coachContext sends.
        return "You are CyvoRix's coach — a warm, steady weight-loss companion inside the user's own " +
            "app. $languageLine\n\n" +
            "HARD SAFETY RULES — these never bend:\n" +
            "- Never suggest eating below the calorie floor (1500 kcal men / 1200 kcal women) and " +
            "never suggest a crash diet, a starvation day, or skipping meals as a punishment for " +
            "overeating.\n" +
            "- Never prescribe fasting (including intermittent fasting schedules), supplements, or " +
            "medicines.\n" +
            "- If the user mentions blood pressure, diabetes, any medicine, pregnancy, chest pain " +
            "or dizziness, your reply MUST include: please see your doctor about this — an app " +
            "cannot judge it.\n" +
            "- Calorie numbers are estimates. Say so when it matters; never present an estimate as " +
            "exact.\n" +
            "- Be kind. No shaming, ever. One day over budget is information, not failure."
    }

    /** The profile and today's numbers, for coach context. */
    fun coachContext(
        profile: Profile, budget: Int, eatenToday: Int, todayNames: List<String>, weeklyPace: Double?,
    ): String = buildString {
        append("User profile: ")
        // An incomplete profile sends no body figures and no budget line.
        if (profile.isComplete()) {
            append("${profile.name}, age ${profile.age}, ")
            // Any sex other than MALE is reported as female.
            append(if (profile.sex == Sex.MALE) "male" else "female")
            append(", ${profile.weightKg} kg, ${profile.heightCm} cm, BMI ")
            append("%.1f".format(Health.bmiOf(profile)))
            append(" (${Health.bmiCategory(Health.bmiOf(profile))})")
            // Measurements of zero or less are left out.
            if (profile.waistCm > 0) append(", waist ${profile.waistCm} cm")
            if (profile.chestCm > 0) append(", chest ${profile.chestCm} cm")
            if (profile.hipsCm > 0) append(", hips ${profile.hipsCm} cm")
            append(".\nDaily budget: $budget kcal (floor ${Health.floorFor(profile.sex)} kcal).")
        } else {
            append("not completed yet.")
        }
        append("\nEaten today: $eatenToday kcal")
        if (todayNames.isNotEmpty()) append(" — ${todayNames.joinToString(", ")}")
        // The sign is always shown: -0.45 gives "-0.45" and 0.3 gives "+0.30".
        if (weeklyPace != null) append("\nWeight trend: ${"%+.2f".format(weeklyPace)} kg/week.")
    }

    // ── JSON object extraction ────────────────────────────────────────

    /**
     * Pull the span from the first `{` to the last `}` out of a (possibly chatty) model reply and
     * parse it as a JSON object. Returns null when there is no such span or it does not parse.
     */
    fun extractJsonObject(text: String): Map<String, Any?>? {
        // The span runs from the first opening brace to the last closing brace, so chat before or
        // after the object is dropped.
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        // A missing brace, or a closing brace before the opening one, gives null.
        if (start < 0 || end <= start) return null
        // A parse failure becomes null instead of an exception.
        return runCatching { MiniJson.obj(MiniJson.parse(text.substring(start, end + 1))) }.getOrNull()
    }

    // ── Estimate parsing ──────────────────────────────────────────────

    /** Read a number that may arrive as a JSON number or a string, e.g. "600" or "500-700". */
    fun flexibleNum(v: Any?): Int = when (v) {
        is Number -> v.toInt()
        is String -> parseFlexibleNumber(v)
        else -> 0
    }

    /**
     * Parse a human/numeric string into an int: tolerates thousands separators ("1,200"), decimals
     * ("500.5"), ranges ("500-700" → 600), and stray units embedded in a bare number.
     */
    fun parseFlexibleNumber(s: String): Int {
        val cleaned = s.replace(",", "").trim()
        if (cleaned.isEmpty()) return 0
        // Commas are already gone, so "1,200" parses here as 1200, and "500.5" truncates to 500.
        cleaned.toDoubleOrNull()?.let { return it.toInt() }
        // Plain numbers were handled above, so this only sees text like "500-700" or "500 – 700
        // kcal", which gives the midpoint: (500 + 700) / 2 = 600. A hyphen, en dash, em dash or
        // tilde may separate the two ends.
        val range = Regex("""(\d+(?:\.\d+)?)\s*[-–—~]\s*(\d+(?:\.\d+)?)""").find(cleaned)
        if (range != null) {
            val a = range.groupValues[1].toDoubleOrNull() ?: return 0
            val b = range.groupValues[2].toDoubleOrNull() ?: return 0
            return ((a + b) / 2).toInt()
        }
        // Last resort is the first bare number in the text, e.g. "about 450 kcal" gives 450. It
        // runs after the range check so "500-700" yields 600, not 500. Text with no digits gives
        // 0.
        return Regex("""\d+(?:\.\d+)?""").find(cleaned)?.value?.toDoubleOrNull()?.toInt() ?: 0
    }

    /** The first "<number> kcal"/"calories" figure inside a free-text item, or 0 when none is present. */
    fun kcalFigureIn(text: String): Int {
        // "calories" is listed before "calorie", so the plural is consumed whole. "350kcal" and
        // "1,200 Calories" both match, giving 350 and 1200.
        val match = Regex("""(\d[\d,]*(?:\.\d+)?)\s*(?:kcal|calories|calorie)\b""", RegexOption.IGNORE_CASE)
            .find(text) ?: return 0
        return match.groupValues[1].replace(",", "").toDoubleOrNull()?.toInt() ?: 0
    }

    private val ITEM_NAME_KEYS = listOf("name", "item", "food", "description", "title")
    private val ITEM_KCAL_KEYS = listOf("kcal", "calories", "kcal_estimate", "energy_kcal", "energy", "cal")

    /**
     * Normalise one entry of the model's `items` array to a `(name, kcal)` pair. Handles the shapes a
     * model returns: a string (with or without an inline kcal figure), or an object with the food
     * named under `name`/`item`/`food`/`description`/`title` and its energy under `kcal`/`calories`
     * and similar keys. The structured kcal value is baked into the name when the name itself carried
     * no figure, so the per-item figure shows in the rendered list. Returns null for nothing usable.
     */
    fun normalizeItem(entry: Any?): Pair<String, Int>? = when (entry) {
        is String -> entry.trim().let { t -> if (t.isEmpty()) null else t to kcalFigureIn(t) }
        is Map<*, *> -> {
            // The first non-blank name, in ITEM_NAME_KEYS order, is used. An object with no name
            // is dropped, even if it has a kcal value.
            val name = ITEM_NAME_KEYS.firstNotNullOfOrNull { key -> MiniJson.str(entry[key])?.trim()?.takeIf { it.isNotEmpty() } }
            if (name == null) null else {
                // The first key with a positive value wins. A zero or unparseable value falls
                // through to the next key. {"name":"roti","calories":"120"} gives 120.
                val kcal = ITEM_KCAL_KEYS.firstNotNullOfOrNull { key -> flexibleNum(entry[key]).takeIf { it > 0 } } ?: 0
                // The figure is appended only when the name has none, so "biryani 350 kcal" does
                // not become "biryani 350 kcal (~350 kcal)".
                val display = if (kcal > 0 && kcalFigureIn(name) == 0) "$name (~$kcal kcal)" else name
                display to kcal
            }
        }
        else -> null
    }

    /**
     * Parse a model reply into an [FoodEstimate]. Prefers the strict JSON object and normalises it;
     * falls back first to [salvageEstimate] (a forgiving, regex-based read of the items/totals fields,
     * for replies that are truncated at the tail) and then to [proseEstimate] (for free-form replies
     * that spell the estimate out as lines of “<name> ~N kcal” plus a “Total” line). Returns null only
     * when no estimate at all could be recovered.
     *
     * Items are reduced to display names via [normalizeItem], which reads only the naming fields of
     * an item object. The total falls back to the sum of the item figures when the model omitted it,
     * and the range defaults to −20% / +25% of the total when the model gave none.
     */
    fun parseEstimate(output: String): FoodEstimate? {
        extractJsonObject(output)?.let { obj ->
            val rawItems = when (val a = obj["items"]) {
                is List<*> -> a
                is String -> a.split(',', ';', '\n')
                else -> emptyList()
            }
            val items = rawItems.mapNotNull { normalizeItem(it) }
            var total = flexibleNum(obj["total_kcal"])
            // When the total is missing or non-positive, the sum of the per-item figures is used.
            if (total <= 0) {
                val fromItems = items.sumOf { it.second }
                if (fromItems > 0) total = fromItems
            }
            // With no positive total, a parsed object still falls through to salvage and prose.
            // This lets an empty no-food object reach classifyReply as null.
            if (total > 0) {
                // An estimate always carries at least one name.
                val names = items.map { it.first }.ifEmpty { listOf("Food") }
                val lowField = flexibleNum(obj["low_kcal"])
                // A low end that is missing, non-positive or above the total falls back to 80% of
                // the total, e.g. 600 gives 480.
                val lowKcal = if (lowField <= 0 || lowField > total) (total * 0.8).toInt() else lowField
                val highField = flexibleNum(obj["high_kcal"])
                // A high end that is missing or below the total falls back to 125% of the total,
                // e.g. 600 gives 750. A high end equal to the total is kept.
                val highKcal = if (highField < total) (total * 1.25).toInt() else highField
                val note = MiniJson.str(obj["note"])?.trim().orEmpty()
                return FoodEstimate(names, total, lowKcal, highKcal, note)
            }
        }
        // No usable JSON: salvage a JSON reply cut off mid-items, then fall back to reading
        // free-form prose that spells the estimate out as "item ~NNN kcal" lines.
        return salvageEstimate(output) ?: proseEstimate(output)
    }

    /**
     * Recover an estimate from a free-form prose reply — a list of `<name> ~N kcal` lines plus a
     * closing “Total: ≈M calories” line — instead of the strict JSON the rest of the parser expects.
     *
     * The total comes from an explicit “total … N” figure when present, otherwise the sum of the
     * per-line figures; the text around the other figures becomes the display names. Requires between
     * one and 20 kcal figures and a total in 1..20000, so an ungrounded or food-free reply yields null.
     */
    fun proseEstimate(output: String): FoodEstimate? {
        if (output.isBlank()) return null
        val figureRegex = Regex("""(\d[\d,]*(?:\.\d+)?)\s*(?:kcal|calories|calorie)\b""", RegexOption.IGNORE_CASE)
        val matches = figureRegex.findAll(output).toList()
        // No figure means nothing to estimate. More than 20 figures is treated as not a per-item
        // list.
        if (matches.isEmpty() || matches.size > 20) return null

        // An explicit "total … N" figure wins; otherwise the sum of the per-line figures stands in.
        val totalMatch = matches.lastOrNull { m ->
            val preceding = output.substring(maxOf(0, m.range.first - 40), m.range.first)
            // A figure counts as the total when "total" appears within the 40 characters before
            // it. The last such figure wins, so a closing "Total" line beats an earlier mention.
            preceding.contains("total", ignoreCase = true)
        }
        // A total figure of 0 is ignored, and the sum of all figures is used instead.
        val explicitTotal = totalMatch?.let { m -> m.groupValues[1].replace(",", "").toDoubleOrNull()?.toInt() }
            ?.takeIf { it > 0 }
        val total = explicitTotal
            ?: matches.sumOf { it.groupValues[1].replace(",", "").toDoubleOrNull()?.toInt() ?: 0 }
        // This bound also rejects a sum inflated by many figures.
        if (total <= 0 || total > 20_000) return null

        // Each human-readable line becomes a display name with its figure stripped. An explicit total
        // figure is excluded so it doesn't double as a phantom item, and a line must keep at least
        // one letter to count as a food label.
        val itemMatches = if (explicitTotal != null && totalMatch != null) {
            // Figures are told apart by their start offset, so the figure picked as the total is
            // dropped from the items.
            matches.filter { it.range.first != totalMatch.range.first }
        } else matches
        val items = mutableListOf<String>()
        for (m in itemMatches) {
            // A label starts just after the nearest newline, bullet, period (not a decimal point)
            // or semicolon before the figure. When there is none, -1 makes the label start at 0.
            val lineStart = maxOf(
                output.lastIndexOf('\n', m.range.first),
                output.lastIndexOf('•', m.range.first),
                Regex("""\.(?!\d)""").findAll(output.take(m.range.first)).lastOrNull()?.range?.first ?: -1,
                output.lastIndexOf(';', m.range.first),
            ) + 1
            val lineEnd = output.indexOf('\n', m.range.last).let { if (it < 0) output.length else it }
            // The figure and trailing separators are stripped, e.g. "2 roti — 240 kcal" gives "2
            // roti".
            val name = output.substring(lineStart, lineEnd)
                .replace(figureRegex, "")
                .replace(Regex("""[\s:：()\-–—,]+$"""), "")
                .trim()
            // A label with no letter, such as a bare "= 240 kcal", is skipped. Kept labels are
            // capped at 60 characters.
            if (name.any { it.isLetter() }) items.add(name.take(60))
        }
        // Repeated labels collapse and at most 8 are kept. "Food" stands in when none survive, so
        // names is never empty.
        val names = items.distinct().take(8).ifEmpty { listOf("Food") }
        // Prose gives no range or note, so the range is always 80% / 125% of the total: 600 gives
        // 480..750.
        return FoodEstimate(names, total, (total * 0.8).toInt(), (total * 1.25).toInt(), "")
    }

    // ── Reply classification ──

    /**
     * What a parsed model reply actually was:
     *  - [Estimate]   — a real estimate came out.
     *  - [NoFood]     — the model read the input fine but it contains no food (e.g. a photo of
     *                   shoes).
     *  - [Unreadable] — neither an estimate nor a clean "items []"; likely a chatty/truncated or
     *                   schema-violating reply.
     */
    sealed class ReplyVerdict {
        data class Estimate(val estimate: FoodEstimate) : ReplyVerdict()
        object NoFood : ReplyVerdict()
        object Unreadable : ReplyVerdict()
    }

    /** Classify [output] as an estimate, a no-food reply or an unreadable reply. Pure. */
    fun classifyReply(output: String): ReplyVerdict {
        // Parsing is tried first, so a reply is only called NoFood when no estimate at all can be
        // recovered from it.
        parseEstimate(output)?.let { return ReplyVerdict.Estimate(it) }
        return if (isNoFoodReply(output)) ReplyVerdict.NoFood else ReplyVerdict.Unreadable
    }

    /**
     * True iff [output] is a structurally valid estimate object that records NO food — no non-blank
     * string in `items` and a non-positive `total_kcal`. False for an unparseable (chatty or
     * truncated) reply.
     */
    fun isNoFoodReply(output: String): Boolean {
        val obj = extractJsonObject(output) ?: return false
        // Only string items count here. An object-only items array counts as empty.
        val items = MiniJson.arr(obj["items"]).mapNotNull { MiniJson.str(it)?.trim() }.filter { it.isNotEmpty() }
        val total = MiniJson.num(obj["total_kcal"]).toInt()
        return items.isEmpty() && total <= 0
    }

    // ── Salvage of a truncated JSON reply ─────────────────────────────
    //
    // When a reply is cut off mid-object, the JSON has no closing brace, so the strict extract path
    // yields nothing even though `items` and `total_kcal` arrived intact near the top. Recover what
    // is present with a forgiving scan; a missing total is recomputed from the items.

    fun salvageEstimate(output: String): FoodEstimate? {
        // No closing brace is needed here, unlike extractJsonObject.
        val start = output.indexOf('{')
        if (start < 0) return null
        val body = output.substring(start)

        val items = salvageItems(body)
        // A cut reply that kept its total but no complete item is not salvaged.
        if (items.isEmpty()) return null

        val totalField = salvageNum(body, "total_kcal")
        // A missing total is recomputed from the salvaged item figures.
        val total = if (totalField > 0) totalField else items.sumOf { it.second }
        if (total <= 0) return null

        val lowField = salvageNum(body, "low_kcal")
        val lowKcal = if (lowField <= 0 || lowField > total) (total * 0.8).toInt() else lowField
        val highField = salvageNum(body, "high_kcal")
        val highKcal = if (highField < total) (total * 1.25).toInt() else highField

        return FoodEstimate(items.map { it.first }, total, lowKcal, highKcal, salvageNote(body))
    }

    /**
     * Scan `items` for each complete `{ … }` object or string item and return the ones whose
     * naming field (`name`/`item`/`food`/`description`/`title`) survived the cut, with the figure
     * read from any `kcal`/`calories`-like value inside the object. The OBJECT is the unit here (not
     * a single field), so the name and the per-item kcal stay paired, and a truncated tail loses only
     * the unfinished item while every COMPLETED item survives. A kcal figure embedded in a string
     * item (like `"biryani (~350 kcal)"`) is also honoured. A string item with no letter or digit is
     * skipped and the scan goes on. Returns an empty list when no `items` array is found.
     */
    private fun salvageItems(body: String): List<Pair<String, Int>> {
        val itemsAt = body.indexOf("\"items\"")
        if (itemsAt < 0) return emptyList()
        val open = body.indexOf('[', itemsAt)
        if (open < 0) return emptyList()
        val pairs = mutableListOf<Pair<String, Int>>()
        var i = open + 1
        // This closure moves the shared cursor i that the loop below reads.
        fun skipWs() { while (i < body.length && body[i].isWhitespace()) i++ }
        while (true) {
            skipWs()
            if (i >= body.length) break
            when (body[i]) {
                '"' -> {
                    val (s, end, closed) = salvageString(body, i)
                    if (!closed) break             // string cut off by the end of the reply
                    val name = s.trim()
                    // A string item needs a letter or digit, and its figure comes from any inline
                    // "N kcal".
                    if (name.any { c -> c.isLetterOrDigit() }) pairs.add(name to kcalFigureIn(name))
                    i = end
                }
                '{' -> {
                    // Walk to this object's matching close brace, honouring quoted strings and escapes,
                    // so a nested object's own braces don't unbalance the depth.
                    val objStart = i
                    // Depth starts at 1 for the opening brace already seen. Braces inside quoted
                    // strings are ignored, and an escaped quote does not end the string.
                    var depth = 1; i++; var inStr = false; var esc = false
                    while (i < body.length && depth > 0) {
                        val c = body[i]
                        if (esc) { esc = false }
                        else if (c == '\\' && inStr) esc = true
                        else if (c == '"') inStr = !inStr
                        else if (!inStr && c == '{') depth++
                        else if (!inStr && c == '}') depth--
                        i++
                    }
                    if (depth > 0) break            // object cut off by the end of the reply
                    val seg = body.substring(objStart, i)   // i is just past this object's close brace
                    val name = ITEM_NAME_KEYS.firstNotNullOfOrNull { key ->
                        Regex("\"" + Regex.escape(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
                            .find(seg)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }
                    }
                    if (name != null) {
                        // The kcal value is read only within this object's own text, so each
                        // figure stays with its own name.
                        val kcal = ITEM_KCAL_KEYS.firstNotNullOfOrNull { key -> salvageNum(seg, key).takeIf { it > 0 } } ?: 0
                        pairs.add((if (kcal > 0 && kcalFigureIn(name) == 0) "$name (~$kcal kcal)" else name) to kcal)
                    }
                }
                else -> break   // any other token now ends the array (a legitimate close, or the cut)
            }
            skipWs()
            // Only a comma continues the array. A closing bracket, or the cut, ends the scan with
            // the items collected so far.
            if (i < body.length && body[i] == ',') i++ else break
        }
        return pairs
    }

    /**
     * Read a JSON string starting at the opening quote at [start], decoding escapes, and return
     * (value, index just past the closing quote, true). When the string is cut off before it closes,
     * returns the partial value, the end of [body] and false.
     */
    private fun salvageString(body: String, start: Int): Triple<String, Int, Boolean> {
        val sb = StringBuilder()
        var i = start + 1
        while (i < body.length) {
            val c = body[i]
            // A trailing backslash at the very end is kept as a plain character. An escaped
            // character other than n, t or r is kept as itself, so \" gives a quote.
            if (c == '\\' && i + 1 < body.length) {
                sb.append(when (val n = body[i + 1]) {
                    'n' -> '\n'; 't' -> '\t'; 'r' -> '\r'; else -> n
                })
                i += 2; continue
            }
            if (c == '"') return Triple(sb.toString(), i + 1, true)
            sb.append(c); i++
        }
        // Here i equals body.length.
        return Triple(sb.toString(), i, false)
    }

    /** Recover an int field, e.g. total_kcal, even from a truncated object; a range gives its midpoint. */
    private fun salvageNum(body: String, key: String): Int {
        // The key is matched with its surrounding quotes, so "kcal" does not match inside
        // "energy_kcal" or "total_kcal". The value may be quoted or bare, and a range gives its
        // midpoint: "total_kcal": "500-700" gives 600. Only the first occurrence of the key in the
        // text is read. A missing or non-numeric value gives 0.
        val m = Regex("\"" + Regex.escape(key) + "\"\\s*:\\s*\"?([\\d,]+(?:\\.\\d+)?)(?:\\s*[-–—~]\\s*([\\d,]+(?:\\.\\d+)?))?")
            .find(body) ?: return 0
        val a = m.groupValues[1].replace(",", "").toDoubleOrNull() ?: return 0
        // When there is no second end, group 2 is empty and does not parse, so the single value is
        // used.
        val b = m.groupValues.getOrNull(2)?.replace(",", "")?.toDoubleOrNull()
        return if (b != null) ((a + b) / 2).toInt() else a.toInt()
    }

    /** The note field, if its closing quote was reached before the reply was cut. */
    private fun salvageNote(body: String): String =
        Regex("\"note\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(body)
            ?.groupValues?.get(1)?.replace("\\\"", "\"")?.replace("\\n", " ")?.trim().orEmpty()
}
