package com.cyvorix.app

import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Replicate Gemini 2.5 Flash client for calorie estimates, supplement and medication info,
 * content translation and coach replies.
 *
 * Requests are synchronous (`Prefer: wait`) and block the calling thread, including any polling.
 */
class GuardAi(private val token: String, private val lang: String = "en") {

    sealed class Result<out T> {
        data class Ok<T>(val value: T) : Result<T>()
        /** [detail] carries optional developer detail (HTTP error body / prediction status). */
        data class Err(val message: String, val detail: String? = null) : Result<Nothing>()
    }

    /**
     * The 120 s read timeout leaves room for `Prefer: wait`, which holds the first response open
     * while the model runs.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private fun newRequest(url: String): Request.Builder = Request.Builder()
        .url(url)
        .header("Authorization", "Bearer $token")
        .header("Content-Type", "application/json")

    /**
     * Photograph a meal and get back a structured calorie estimate.
     *
     * Retried once with a stricter prompt if the first reply can't be read.
     */
    fun estimatePhoto(photo: File): Result<FoodEstimate> {
        if (token.isBlank()) return Result.Err(I18n.str(lang, "ai_no_token"))
        // Any read failure, including a missing file, becomes a localized error instead of an
        // exception.
        val bytes = try { photo.readBytes() }
        catch (e: Exception) { return Result.Err(I18n.str(lang, "ai_read_photo_fail")) }
        // Always labelled image/jpeg, whatever the file holds. Base64 makes 4 chars per 3 bytes,
        // so a 3 000 000-byte photo becomes a 4 000 000-char string, held in memory next to the
        // raw bytes.
        val dataUri = "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(bytes)

        return runEstimate(
            linkedMapOf(
                "prompt" to GuardAiPrompts.photoPrompt(),
                "images" to listOf(dataUri),
                "system_instruction" to GuardAiPrompts.FOOD_SYSTEM,
                "max_output_tokens" to GuardAiPrompts.MAX_OUTPUT_TOKENS,
                "thinking_budget" to 0,
                "dynamic_thinking" to false,
                "temperature" to 0.2,
            )
        )
    }

    /** Describe a meal in words and get back a structured calorie estimate. */
    fun estimateText(description: String): Result<FoodEstimate> {
        if (token.isBlank()) return Result.Err(I18n.str(lang, "ai_no_token"))
        return runEstimate(
            linkedMapOf(
                "prompt" to GuardAiPrompts.textPrompt(description),
                "system_instruction" to GuardAiPrompts.FOOD_SYSTEM,
                "max_output_tokens" to GuardAiPrompts.MAX_OUTPUT_TOKENS,
                "thinking_budget" to 0,
                "dynamic_thinking" to false,
                "temperature" to 0.2,
            )
        )
    }

    /** Describe the benefits of a supplement or medication in plain language. */
    fun benefitsFor(itemName: String): Result<String> {
        if (token.isBlank()) return Result.Err(I18n.str(lang, "ai_no_token"))
        if (itemName.isBlank()) return Result.Err(I18n.str(lang, "ai_unreadable"))
        return when (val outcome = post(linkedMapOf(
            "prompt" to GuardAiPrompts.benefitsPrompt(itemName, lang),
            "system_instruction" to GuardAiPrompts.FOOD_SYSTEM,
            "max_output_tokens" to GuardAiPrompts.MAX_OUTPUT_TOKENS,
            "thinking_budget" to 0,
            "dynamic_thinking" to false,
            "temperature" to 0.2,
        ))) {
            is PostOutcome.Fail -> Result.Err(outcome.message, outcome.detail)
            is PostOutcome.Reply -> {
                val text = outcome.text.trim()
                // A reply of only whitespace counts as empty.
                if (text.isNotEmpty()) Result.Ok(text) else Result.Err(I18n.str(lang, "ai_unreadable"))
            }
        }
    }

    /** Known medication side effects in plain language. */
    fun sideEffectsFor(itemName: String): Result<String> {
        if (token.isBlank()) return Result.Err(I18n.str(lang, "ai_no_token"))
        if (itemName.isBlank()) return Result.Err(I18n.str(lang, "ai_unreadable"))
        return when (val outcome = post(linkedMapOf(
            "prompt" to GuardAiPrompts.sideEffectsPrompt(itemName, lang),
            "system_instruction" to GuardAiPrompts.FOOD_SYSTEM,
            "max_output_tokens" to GuardAiPrompts.MAX_OUTPUT_TOKENS,
            "thinking_budget" to 0,
            "dynamic_thinking" to false,
            "temperature" to 0.2,
        ))) {
            is PostOutcome.Fail -> Result.Err(outcome.message, outcome.detail)
            is PostOutcome.Reply -> {
                val text = outcome.text.trim()
                if (text.isNotEmpty()) Result.Ok(text) else Result.Err(I18n.str(lang, "ai_unreadable"))
            }
        }
    }

    /**
     * Translate a batch of user-content segments into [targetLang]; the reply is mapped back
     * onto the segment keys.
     */
    fun translateContent(targetLang: String, segments: Map<String, String>): Result<Map<String, String>> {
        if (token.isBlank()) return Result.Err(I18n.str(lang, "ai_no_token"))
        // An empty batch is rejected before any request is made.
        if (segments.isEmpty()) return Result.Err(I18n.str(lang, "ai_unreadable"))
        return when (val outcome = post(linkedMapOf(
            "prompt" to ContentTranslate.translatePrompt(I18n.langName(targetLang), segments),
            "system_instruction" to "You translate meal details faithfully and completely, and reply with only the JSON object you are asked for.",
            "max_output_tokens" to GuardAiPrompts.MAX_OUTPUT_TOKENS,
            "thinking_budget" to 0,
            "dynamic_thinking" to false,
            "temperature" to 0.2,
        ))) {
            is PostOutcome.Fail -> Result.Err(outcome.message, outcome.detail)
            is PostOutcome.Reply ->
                ContentTranslate.parseTranslation(outcome.text, segments.keys.toList())
                    ?.let { Result.Ok(it) }
                    ?: Result.Err(I18n.str(lang, "ai_unreadable"))
        }
    }

    /** Free-text coach Q&A. [context] is prepended to the trimmed [question]. */
    fun coachReply(context: String, question: String): Result<String> {
        if (token.isBlank()) return Result.Err(I18n.str(lang, "ai_no_token"))
        // Uses temperature 0.4, where the other calls use 0.2. A blank question is still sent.
        // Only the question is trimmed, not the context.
        return when (val outcome = post(linkedMapOf(
            "prompt" to context + "\n\nUser asks: " + question.trim(),
            "system_instruction" to GuardAiPrompts.coachSystem(lang),
            "max_output_tokens" to GuardAiPrompts.MAX_OUTPUT_TOKENS,
            "thinking_budget" to 0,
            "dynamic_thinking" to false,
            "temperature" to 0.4,
        ))) {
            is PostOutcome.Fail -> Result.Err(outcome.message, outcome.detail)
            is PostOutcome.Reply -> {
                val text = outcome.text.trim()
                if (text.isNotEmpty()) Result.Ok(text) else Result.Err(I18n.str(lang, "ai_unreadable"))
            }
        }
    }

    // Later attempts re-ask with a stricter prompt; an unreadable reply on a retry surfaces
    // a snippet of what the model actually wrote.
    private fun runEstimate(input: Map<String, Any?>): Result<FoodEstimate> {
        // Attempts count from 1. Attempt 1 sends the caller's map unchanged. Later attempts send a
        // copy with a stricter prompt, so the caller's map is never mutated.
        var i = 0
        while (true) {
            i++
            val inp = if (i == 1) input else LinkedHashMap(input).also {
                (it["prompt"] as? String)?.let { p -> it["prompt"] = GuardAiPrompts.stricter(p) }
            }
            when (val outcome = post(inp)) {
                is PostOutcome.Fail -> return Result.Err(outcome.message, outcome.detail)
                is PostOutcome.Reply -> {
                    val text = outcome.text
                    val verdict = GuardAiPrompts.classifyReply(text)
                    if (verdict is GuardAiPrompts.ReplyVerdict.Estimate) return Result.Ok(verdict.estimate)
                    if (verdict == GuardAiPrompts.ReplyVerdict.NoFood) {
                        return Result.Err(I18n.str(lang, "ai_no_food_seen"))
                    }
                    // An Unreadable reply on attempt 1 falls through and loops once more. On
                    // attempt 2 it stops, with a snippet of the raw reply as detail. NoFood and
                    // Fail end at once, with no retry.
                    if (verdict == GuardAiPrompts.ReplyVerdict.Unreadable && i >= 2) {
                        return Result.Err(I18n.str(lang, "ai_unreadable"), GuardAiPrompts.snippet(text))
                    }
                }
            }
        }
    }

    /** Either the model's `output` text or a user-facing failure message plus optional
     *  developer detail. */
    private sealed class PostOutcome {
        data class Reply(val text: String) : PostOutcome()
        data class Fail(val message: String, val detail: String? = null) : PostOutcome()
    }

    /**
     * Null when the prediction has no status. Otherwise it is the localized template with {status}
     * filled in.
     */
    private fun statusDetail(root: Map<String, Any?>): String? =
        GuardAiPrompts.predictionStatus(root)?.let { I18n.str(lang, "ai_detail_status").replace("{status}", it) }

    /**
     * POST one prediction and normalise `output` to text. A successful response that still needs
     * polling is re-fetched via the prediction's poll URL, up to [MAX_POLLS] times.
     */
    private fun post(input: Map<String, Any?>): PostOutcome {
        // The model parameters are nested under "input", the body shape the predictions endpoint
        // takes.
        val payload = MiniJson.write(linkedMapOf("input" to input))
        val req = newRequest(System.getProperty("cyvorix.ai.url") ?: GuardAiPrompts.MODEL_URL)
            .header("Prefer", "wait")
            .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), payload))
            .build()
        val resp = try { http.newCall(req).execute() }
            catch (e: Exception) { return PostOutcome.Fail(I18n.str(lang, "ai_unreachable")) }
        resp.use {
            // Declared outside the try so the catch can put whatever body was read into its
            // detail.
            var body = ""
            try {
                body = it.body()?.string().orEmpty()
                if (!it.isSuccessful) {
                    return PostOutcome.Fail(
                        GuardAiErrors.httpMessage(it.code(), body, lang),
                        GuardAiErrors.detailOf(body).ifEmpty { null },
                    )
                }
                var root = MiniJson.obj(MiniJson.parse(body))
                // Poll a still-running prediction to completion.
                var polls = 0
                // The worst case is 6 polls × 8 000 ms = 48 s of sleep. Each GET can add up to its
                // own 120 s read timeout, all on the calling thread.
                while (GuardAiPrompts.shouldPoll(root) && polls < MAX_POLLS) {
                    polls++
                    Thread.sleep(POLL_DELAY_MS)
                    // A missing poll URL or a failed GET ends polling early. The last root seen is
                    // then judged as it stands.
                    val pollUrl = GuardAiPrompts.pollUrl(root) ?: break
                    root = getPrediction(pollUrl) ?: break
                }
                val text = GuardAiPrompts.outputText(root)
                // Any non-null output wins, even if an error field is also present.
                if (text != null) return PostOutcome.Reply(text)
                return if (root["error"] != null) {
                    PostOutcome.Fail(MiniJson.str(root["error"]) ?: I18n.str(lang, "ai_unreadable"),
                        statusDetail(root))
                } else {
                    // The detail prefers the prediction status. Without one it falls back to a
                    // snippet of the first response body, never of a later poll.
                    PostOutcome.Fail(I18n.str(lang, "ai_unreadable"),
                        statusDetail(root) ?: GuardAiPrompts.snippet(body).ifEmpty { null })
                }
            } catch (ex: Exception) {
                // Parse errors and an interrupted poll sleep both end here and are reported as
                // unreadable.
                return PostOutcome.Fail(I18n.str(lang, "ai_unreadable"), GuardAiPrompts.snippet(body).ifEmpty { null })
            }
        }
    }

    companion object {
        const val MAX_POLLS = 6
        const val POLL_DELAY_MS = 8_000L
    }

    /** GET a prediction's current state from its poll URL; null on any failure. Via [newRequest]
     *  so every poll — not just the first request — carries the auth and content-type headers. */
    private fun getPrediction(url: String): Map<String, Any?>? {
        val req = newRequest(url).get().build()
        return try {
            http.newCall(req).execute().use { r ->
                val b = r.body()?.string().orEmpty()
                // A non-2xx status or any exception yields null, which ends the caller's polling
                // loop.
                if (!r.isSuccessful) null else MiniJson.obj(MiniJson.parse(b))
            }
        } catch (e: Exception) {
            null
        }
    }

}
