/*
 * STAND-IN for the AI model service that GuardAi posts to (GuardAiPrompts.MODEL_URL), which is
 * not reachable here and whose work no package can do. A small HTTP server on 127.0.0.1 that
 * speaks the same predictions API: POST {"input": {...}} with "Authorization: Bearer <token>",
 * answered with {"status": "succeeded", "output": "<reply text>"}, or HTTP 401 with a JSON error
 * body for a wrong or missing token. Every reply is worked out from the prompt it gets, using a
 * small table of common foods: calorie estimates (from a description, or from text carried in a
 * photo's JPEG comment), benefits, side effects, translations and coach replies.
 *
 * Start: java … com.cyvorix.stubs.AiStandInKt <port> <token>   (see README.md)
 */
package com.cyvorix.stubs

import com.cyvorix.app.MiniJson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import kotlin.math.roundToInt

object AiStandIn {

    /** One food the stand-in knows: calories per portion, the body part it helps most, a benefit and a caution. */
    data class Food(val name: String, val kcal: Int, val part: String, val benefit: String, val caution: String)

    val FOODS = listOf(
        Food("roti", 120, "muscles", "its whole-wheat fibre and protein support steady energy and your muscles", "several roti at one meal add up fast; watch the ghee spread on top"),
        Food("naan", 260, "muscles", "its carbohydrate gives quick energy for working muscles", "white flour and butter make it heavy; it can spike blood sugar"),
        Food("rice", 200, "brain", "its carbohydrate is the brain's preferred fuel", "large plates raise blood sugar; keep to one small plate"),
        Food("biryani", 450, "muscles", "the meat's protein supports your muscles", "oil and ghee make it very high in calories; salt may raise blood pressure"),
        Food("daal", 180, "blood", "its iron and folate support healthy blood", "lentils can cause gas and bloating when eaten in excess"),
        Food("egg", 78, "eyes", "lutein and vitamin A in the yolk support your eyes", "people with an egg allergy must avoid it"),
        Food("chicken", 250, "muscles", "its lean protein builds and repairs muscles", "fried or skin-on chicken carries much more fat"),
        Food("samosa", 260, "none", "it gives quick energy", "deep-fried: high in oil and salt, which may raise blood pressure"),
        Food("apple", 95, "heart", "its fibre and potassium support a healthy heart and blood pressure", "eaten in excess the fibre can upset the stomach"),
        Food("banana", 105, "heart", "its potassium supports healthy blood pressure", "ripe bananas are sweet; people watching blood sugar should take care"),
        Food("cola", 140, "none", "it gives nothing but quick sugar", "about 9–10 teaspoons of sugar a can; caffeine can disturb sleep"),
        Food("tea", 60, "brain", "its caffeine and antioxidants support alertness", "sugar and caffeine add up over many cups a day"),
    )

    private val NUMBERS = mapOf("a" to 1, "an" to 1, "one" to 1, "two" to 2, "three" to 3, "four" to 4, "five" to 5)

    /** The foods named in [text], each with its count ("2 roti", "two eggs", "a banana"). */
    fun foodsIn(text: String): List<Pair<Food, Int>> {
        // Only the twelve foods above are recognised, and a count is taken only from the word
        // directly before a food. A model reads any wording.
        val words = Regex("""[a-z]+|\d+""").findAll(text.lowercase()).map { it.value }.toList()
        val found = LinkedHashMap<Food, Int>()
        words.forEachIndexed { i, w ->
            val food = FOODS.firstOrNull { w == it.name || w == it.name + "s" || w == it.name + "es" } ?: return@forEachIndexed
            val before = words.getOrNull(i - 1)
            val count = before?.toIntOrNull() ?: NUMBERS[before] ?: 1
            found[food] = (found[food] ?: 0) + count.coerceAtLeast(1)
        }
        return found.toList()
    }

    /** The reply text for one request's input map. */
    fun reply(input: Map<String, Any?>): String {
        val prompt = MiniJson.str(input["prompt"]).orEmpty()
        // A prompt that matches none of these fixed forms gets an empty reply, whereas a language
        // model answers any prompt with some text.
        return when {
            prompt.startsWith("Translate the following meal details into ") -> translate(prompt)
            "\n\nUser asks: " in prompt -> coach(prompt)
            "MOST:" in prompt -> benefits(quoted(prompt))
            "Eating too much of this can cause" in prompt -> sideEffects(quoted(prompt))
            prompt.startsWith("Estimate the calories in this photo") ->
                estimate(MiniJson.arr(input["images"]).mapNotNull { MiniJson.str(it) }.joinToString(" ") { photoText(it) })
            "Estimate the calories." in prompt -> estimate(prompt.substringAfter("\"\"\"").substringBefore("\"\"\""))
            else -> ""
        }
    }

    /** The item name in 'A person ate this: "…".' */
    private fun quoted(prompt: String) = prompt.substringAfter("A person ate this: \"").substringBefore("\".")

    private fun estimate(description: String): String {
        val found = foodsIn(description)
        val total = found.sumOf { (f, n) -> f.kcal * n }
        val items = found.map { (f, n) -> "$n ${f.name} (~${f.kcal * n} kcal)" }
        val note = if (found.isEmpty()) "No food recognised." else "Standard home portions; oil and ghee can push it higher."
        // The range is always the total times 0.8 and 1.25: 2 roti make 240 kcal, which gives 192
        // to 300. A model would judge the spread itself.
        return MiniJson.write(linkedMapOf(
            "items" to items, "total_kcal" to total,
            "low_kcal" to (total * 0.8).roundToInt(), "high_kcal" to (total * 1.25).roundToInt(), "note" to note,
        ))
    }

    private fun benefits(item: String): String {
        val foods = foodsIn(item).map { it.first }
        val most = foods.firstOrNull { it.part != "none" }?.part ?: "none"
        return (listOf("MOST: $most") + foods.map { "- ${it.name.replaceFirstChar(Char::uppercase)}: if you eat this, then ${it.benefit}." })
            .joinToString("\n")
    }

    private fun sideEffects(item: String): String =
        (listOf("Eating too much of this can cause digestive discomfort.") +
            foodsIn(item).map { "- ${it.first.name.replaceFirstChar(Char::uppercase)}: ${it.first.caution}." }).joinToString("\n")

    /** Each asked key back, its value marked as rendered in the target language. */
    private fun translate(prompt: String): String {
        val lang = prompt.removePrefix("Translate the following meal details into ").substringBefore(". Reply")
        val out = LinkedHashMap<String, Any?>()
        Regex("""^"([a-z_]+)": (".*")$""", RegexOption.MULTILINE).findAll(prompt).forEach { m ->
            out[m.groupValues[1]] = "[$lang] " + MiniJson.str(MiniJson.parse(m.groupValues[2]))
        }
        return MiniJson.write(out)
    }

    private fun coach(prompt: String): String {
        val question = prompt.substringAfter("\n\nUser asks: ").trim()
        val budget = Regex("""Daily budget: (\d+) kcal""").find(prompt)?.groupValues?.get(1)?.toInt()
        val eaten = Regex("""Eaten today: (\d+) kcal""").find(prompt)?.groupValues?.get(1)?.toInt() ?: 0
        val numbers = if (budget != null) {
            "You have eaten $eaten of your $budget kcal today, so ${budget - eaten} kcal remain."
        } else "You have eaten $eaten kcal today; fill in your profile for a daily budget."
        val advice = if (budget != null && eaten > budget) "Keep the next meal light and take a walk."
            else "Choose something filling and light, like daal with salad."
        return "$numbers You asked: \"$question\". $advice"
    }

    /** Text in a JPEG's comment segments, from a data URI; "" for anything else. */
    fun photoText(dataUri: String): String {
        val bytes = runCatching { Base64.getDecoder().decode(dataUri.substringAfter("base64,")) }.getOrNull() ?: return ""
        if (bytes.size < 4 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) return ""
        val sb = StringBuilder()
        var i = 2
        while (i + 4 <= bytes.size && bytes[i] == 0xFF.toByte()) {
            val marker = bytes[i + 1].toInt() and 0xFF
            if (marker == 0xDA || marker == 0xD9) break
            val len = ((bytes[i + 2].toInt() and 0xFF) shl 8) or (bytes[i + 3].toInt() and 0xFF)
            if (marker == 0xFE) sb.append(String(bytes, i + 4, (len - 2).coerceIn(0, bytes.size - i - 4))).append(' ')
            i += 2 + len
        }
        return sb.toString()
    }

    /** Serve on 127.0.0.1:[port] (0 picks a free one), accepting only [token]. */
    fun start(port: Int, token: String): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { ex -> handle(ex, token) }
        server.start()
        return server
    }

    private fun handle(ex: HttpExchange, token: String) {
        ex.use {
            val (code, body) = if (ex.requestHeaders.getFirst("Authorization") != "Bearer $token") {
                401 to MiniJson.write(linkedMapOf("title" to "Unauthenticated", "detail" to "You did not pass a valid authentication token", "status" to 401))
            } else if (ex.requestMethod != "POST") {
                405 to MiniJson.write(linkedMapOf("detail" to "Method not allowed", "status" to 405))
            } else {
                val input = MiniJson.obj(MiniJson.obj(runCatching { MiniJson.parse(String(ex.requestBody.readBytes())) }.getOrNull())["input"])
                200 to MiniJson.write(linkedMapOf("status" to "succeeded", "output" to reply(input)))
            }
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8765
    val token = args.getOrNull(1) ?: error("usage: AiStandInKt <port> <token>")
    AiStandIn.start(port, token)
    println("AI stand-in listening on http://127.0.0.1:$port/ (token accepted: $token)")
}
