/*
 * Exercises GuardAi directly against a MockWebServer: an unreadable reply is retried once with a
 * stricter prompt, a prediction still starting is polled through its GET URL, and HTTP error codes
 * turn into localised messages with the body's detail. Each test queues responses in the order
 * GuardAi will request them and then reads the recorded requests back to check headers, methods
 * and prompts.
 */
package com.cyvorix.app

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** GuardAi's own paths against a local server: retry, polling, HTTP errors. */
class GuardAiTest {
    private val server = MockWebServer()

    @Before
    fun start() {
        server.start()
        // GuardAi takes its endpoint from this property, so every request in these tests reaches
        // the mock server.
        System.setProperty("cyvorix.ai.url", server.url("/predictions").toString())
    }

    @After
    fun stop() {
        server.shutdown()
        System.clearProperty("cyvorix.ai.url")
    }

    /**
     * A finished prediction whose output is the given value, which may be a string or a list.
     */
    private fun reply(output: Any?) = MockResponse().setBody(MiniJson.write(linkedMapOf("status" to "succeeded", "output" to output)))

    /**
     * Pulls input.prompt out of a recorded request body; the `!!` fails the test if it is absent.
     */
    private fun promptOf(body: String) = MiniJson.str(MiniJson.obj(MiniJson.obj(MiniJson.parse(body))["input"])["prompt"])!!

    @Test
    fun unreadableReplyIsRetriedOnceWithTheStricterPrompt() {
        // The first reply is prose, the second valid JSON, so the result comes from the second
        // call.
        server.enqueue(reply("Looks tasty!"))
        server.enqueue(reply("""{"items": ["1 plate rice"], "total_kcal": 200, "low_kcal": 150, "high_kcal": 260, "note": "plain"}"""))
        val res = GuardAi("t").estimateText("rice")
        assertEquals(GuardAi.Result.Ok(FoodEstimate(listOf("1 plate rice"), 200, 150, 260, "plain")), res)
        val first = server.takeRequest()
        assertEquals("Bearer t", first.getHeader("Authorization"))
        // The retry's prompt must equal GuardAiPrompts.stricter applied to the first prompt.
        assertEquals(GuardAiPrompts.stricter(promptOf(first.body.readUtf8())), promptOf(server.takeRequest().body.readUtf8()))

        // Two prose replies in a row give Err with the unreadable message and the raw text as
        // detail, so there is only one retry.
        server.enqueue(reply("Still chatting"))
        server.enqueue(reply("Still chatting"))
        assertEquals(GuardAi.Result.Err(I18n.str("en", "ai_unreadable"), "Still chatting"), GuardAi("t").estimateText("rice"))
    }

    @Test
    fun startingPredictionIsPolledThroughItsGetUrl() {
        val poll = server.url("/predictions/p1").toString()
        // A "starting" status carrying urls.get sends GuardAi to poll that URL with GET and the
        // same bearer token.
        server.enqueue(MockResponse().setBody(MiniJson.write(linkedMapOf("status" to "starting", "urls" to mapOf("get" to poll)))))
        // The output list is joined with no separator: "MOST: eyes\n" + "- Vitamin A".
        server.enqueue(reply(listOf("MOST: eyes\n", "- Vitamin A")))
        assertEquals(GuardAi.Result.Ok("MOST: eyes\n- Vitamin A"), GuardAi("t").benefitsFor("carrot"))
        server.takeRequest()
        val get = server.takeRequest()
        assertEquals("GET", get.method)
        assertEquals("/predictions/p1", get.path)
        assertEquals("Bearer t", get.getHeader("Authorization"))
    }

    @Test
    fun httpErrorBodyBecomesMessageAndDetail() {
        // A 402 maps to the no-credit message, with the body's "detail" field as detail.
        server.enqueue(MockResponse().setResponseCode(402).setBody("""{"title": "Payment required", "detail": "Monthly spend limit reached"}"""))
        assertEquals(GuardAi.Result.Err(I18n.str("en", "ai_no_credit"), "Monthly spend limit reached"), GuardAi("t").coachReply("ctx", "hi"))
        // A non-JSON body is kept whole as the detail of the server-down message for 503.
        server.enqueue(MockResponse().setResponseCode(503).setBody("upstream down"))
        assertEquals(GuardAi.Result.Err(I18n.str("en", "ai_server_down"), "upstream down"), GuardAi("t").sideEffectsFor("tea"))
        // A 404 with an empty body gets a message naming the code and a null detail.
        server.enqueue(MockResponse().setResponseCode(404).setBody(""))
        val err = GuardAi("t").translateContent("ur", mapOf("name" to "tea")) as GuardAi.Result.Err
        assertEquals("The AI service answered with an error (404).", err.message)
        assertEquals(null, err.detail)
        assertTrue(GuardAi("").estimateText("tea") == GuardAi.Result.Err(I18n.str("en", "ai_no_token")))
    }
}
