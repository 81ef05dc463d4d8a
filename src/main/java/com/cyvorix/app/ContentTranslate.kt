package com.cyvorix.app

/**
 * Öğün ayrıntılarının başka dile çevrilmesi için SAF (Android-bağımsız) parçalar:
 * istemin kurulması, cevabın okunup doğrulanması ve görünüm dilinin durum makinesi.
 */
object ContentTranslate {

    /** İstemde ve cevapta geçen alan adları. */
    const val KEY_NAME = "name"
    const val KEY_NOTE = "note"
    const val KEY_BENEFITS = "benefits"
    const val KEY_MOST_PART = "most_part"
    const val KEY_SIDE_EFFECTS = "side_effects"

    /** Modelden yalnızca verilen anahtarlarla bir JSON nesnesi isteyen çeviri istemi. */
    fun translatePrompt(targetLangName: String, segments: Map<String, String>): String {
        val keys = segments.keys.joinToString(", ") { "\"" + it + "\"" }
        // Values are written as JSON strings, but keys go in unescaped.
        val listed = segments.entries.joinToString("\n") { (key, value) -> "\"" + key + "\": " + MiniJson.write(value) }
        return "Translate the following meal details into " + targetLangName +
            ". Reply with ONLY a JSON object with exactly these keys, no markdown, no extra text: " +
            keys +
            ".\n\nRules:\n- Translate each value faithfully and completely, in plain text.\n- Keep every number and unit exactly as written.\n- Do not add, drop or rename any key.\n\n" +
            listed
    }

    /** Cevaptaki JSON'u okur; istenen anahtarlardan biri eksikse null döner. */
    fun parseTranslation(reply: String, wanted: List<String>): Map<String, String>? {
        val obj = GuardAiPrompts.extractJsonObject(reply) ?: return null
        val out = LinkedHashMap<String, String>()
        for (key in wanted) {
            // A missing or non-string value rejects the whole reply. Extra keys are ignored, and
            // the result follows the order of wanted.
            out[key] = MiniJson.str(obj[key]) ?: return null
        }
        return out
    }

    /**
     * Seslendirilecek metin: ad, açıklama, faydalar ve yan etkiler.
     * Boş parçalar düşürülür.
     */
    fun speakText(name: String, note: String, benefitsBody: String, sideEffects: String?): String =
        listOf(name, note, benefitsBody, sideEffects.orEmpty())
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(". ")

    /** Görünüm dilinin durumu ve dile göre çeviri önbelleği. */
    class State(val appLang: String) {

        var viewLang: String = I18n.normalize(appLang)
            private set

        var translating: Boolean = false
            private set

        var error: String? = null
            private set

        private val cache = LinkedHashMap<String, Translated>()

        /** Seçilen dile geçer; orijinal mi, önbellekten mi, yoksa çekilmesi mi gerektiğini döndürür. */
        fun pick(lang: String): Pick {
            val norm = I18n.normalize(lang)
            // Choosing the app language needs no fetch, and it clears any pending translating flag
            // and error.
            if (norm == I18n.normalize(appLang)) {
                viewLang = norm
                translating = false
                error = null
                return Pick.Original
            }
            val hit = cache[norm]
            if (hit != null) {
                viewLang = norm
                translating = false
                error = null
                return Pick.Cached(hit)
            }
            // translating stays true until onFetched for this language or onFailed is called.
            viewLang = norm
            translating = true
            error = null
            return Pick.Fetch
        }

        fun onFetched(lang: String, t: Translated) {
            val norm = I18n.normalize(lang)
            cache[norm] = t
            // A late result for a language no longer shown is still cached, but it leaves the
            // current translating flag alone.
            if (viewLang == norm) translating = false
        }

        /** Çeviri başarısız: uygulama diline geri dönülür. */
        fun onFailed(message: String) {
            // Any failure resets the view to the app language, whichever fetch failed. The cache
            // is kept.
            viewLang = I18n.normalize(appLang)
            translating = false
            error = message
        }

        fun cached(lang: String): Translated? = cache[I18n.normalize(lang)]

        // This is true as soon as another language is picked, even before its translation arrives.
        fun isTranslated(): Boolean = viewLang != I18n.normalize(appLang)

        sealed class Pick {
            data class Cached(val t: Translated) : Pick()
            object Fetch : Pick()
            object Original : Pick()
        }
    }

    data class Translated(
        val name: String,
        val note: String?,
        val benefitsBody: String?,
        val mostPart: String?,
        val sideEffects: String?,
    )
}
