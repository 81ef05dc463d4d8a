package com.cyvorix.app

/** Safe, localised messages for a failed HTTP call to the model service, and the body's detail. */
object GuardAiErrors {

    fun httpMessage(code: Int, body: String, lang: String): String {
        val key = when {
            code == 401 || code == 403 -> "ai_bad_token"
            code == 402 -> "ai_no_credit"
            code == 429 -> "ai_busy"
            code >= 500 -> "ai_server_down"
            else -> "ai_http_error"
        }
        return I18n.str(lang, key).replace("{code}", code.toString())
    }

    /** The error body's `detail` (or `title` / `error`) field, else a snippet of the raw body. */
    fun detailOf(body: String): String {
        val obj = runCatching { MiniJson.obj(MiniJson.parse(body)) }.getOrDefault(emptyMap())
        return listOf("detail", "title", "error").firstNotNullOfOrNull { MiniJson.str(obj[it])?.trim()?.ifEmpty { null } }
            ?: GuardAiPrompts.snippet(body)
    }
}
