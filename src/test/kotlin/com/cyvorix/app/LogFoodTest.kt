/*
 * Walks the log-food screen through its four ways of adding a meal against a local AI server that
 * accepts only "good-token": a typed description, speech turned into that description, a camera
 * photo, and manual entry. Each test starts from the saved shared profile, whose budget of 1348
 * kcal underlies the "kcal left today" toasts. Estimates appear on the screen asynchronously, so
 * the tests wait for their text before pressing Save and then read the single stored entry back.
 * The last test walks the failure messages for an empty description, an unrecognised food, a wrong
 * token and no token.
 */
package com.cyvorix.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.speech.RecognizerIntent
import android.widget.EditText
import com.cyvorix.stubs.AiStandIn
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Logging food by photo, description, voice and hand, against the AI stand-in. */
@RunWith(RobolectricTestRunner::class)
class LogFoodTest {
    private lateinit var server: HttpServer

    @Before
    fun startStandIn() {
        // Port 0 lets the system choose a free port, read back from the server's address on the
        // next line.
        server = AiStandIn.start(0, "good-token")
        System.setProperty("cyvorix.ai.url", "http://127.0.0.1:${server.address.port}/")
        Prefs.setToken(TestScreens.app, "good-token")
        // The profile has to be saved before any screen opens, since remaining-calorie messages
        // are computed from its budget.
        TestScreens.saveData(Store.Data(profile = TestScreens.PROFILE))
    }

    @After
    fun stop() {
        server.stop(0)
        System.clearProperty("cyvorix.ai.url")
    }

    private fun open() = Robolectric.buildActivity(LogFoodActivity::class.java).setup().get()

    /**
     * A field's EditText is the view right after its label in the same parent.
     */
    private fun field(a: Activity, label: String): EditText {
        val labelView = TestScreens.find(a.window.decorView, label)!!
        val parent = labelView.parent as android.view.ViewGroup
        return parent.getChildAt(parent.indexOfChild(labelView) + 1) as EditText
    }

    /**
     * single() fails the test unless exactly one food entry was stored.
     */
    private fun saved() = AppStore.of(TestScreens.app).data.foods.single()

    @Test
    fun describedMealIsEstimatedAndSavedWithRangeBenefitsAndSideEffects() {
        val screen = open()
        TestScreens.click(screen, "Describe")
        field(screen, "What did you eat?").setText("2 roti and 1 daal")
        TestScreens.click(screen, "Estimate calories")
        // The range is 0.8 and 1.25 times the 420 kcal estimate: 336 and 525.
        TestScreens.waitFor(screen, "Likely between 336 and 525 kcal")
        TestScreens.waitFor(screen, "Most good for: muscles")
        TestScreens.waitFor(screen, "Eating too much of this can cause digestive discomfort.\n" +
            "- Roti: several roti at one meal add up fast; watch the ghee spread on top.\n" +
            "- Daal: lentils can cause gas and bloating when eaten in excess.")
        // The Food field is prefilled with the estimate's items joined by ", ".
        assertEquals("2 roti, 1 daal", field(screen, "Food").text.toString())
        TestScreens.click(screen, "Save")

        val e = saved()
        assertEquals(listOf(420, 336, 525), listOf(e.calories, e.lowKcal, e.highKcal))
        assertEquals(FoodSource.TEXT_AI, e.source)
        assertTrue(e.benefits!!.startsWith("MOST: muscles\n"))
        assertTrue(e.sideEffects!!.contains("Daal"))
        // 1348 - 420 = 928 kcal left.
        assertEquals("Saved. 928 kcal left today.", ShadowToast.getTextOfLatestToast())
        // A freshly built home screen reads the saved entry, so the meal counts toward today's
        // total.
        val home = TestScreens.texts(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        assertTrue(home.toString(), "Eaten today: 420 kcal" in home)
    }

    @Test
    fun spokenDescriptionIsEstimated() {
        val screen = open()
        TestScreens.click(screen, "Describe")
        val description = field(screen, "What did you eat?")
        TestScreens.click(screen, "Speak")
        val asked = shadowOf(screen).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
        // The recogniser is asked for US English, matching the app's English language.
        assertEquals("en-US", asked.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("two bananas")))
        assertEquals("two bananas", description.text.toString())
        // No "Estimate calories" press follows, so the recognised text alone starts the estimate.
        TestScreens.waitFor(screen, "•  2 banana (~210 kcal)")
    }

    @Test
    fun photoFromTheCameraIsEstimatedAndSavedWithIt() {
        val screen = open()
        TestScreens.click(screen, "Take photo")
        val asked = shadowOf(screen).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.action)
        // The camera intent carries an output URI from the app's file provider; the test writes
        // the photo itself to the matching file under the photos directory.
        val uri = asked.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.cyvorix.app.fileprovider", uri.authority)
        // The "camera" writes a JPEG whose comment names what is on the plate.
        val comment = "1 biryani and 1 cola".toByteArray()
        val jpeg = byteArrayOf(-1, -40, -1, -2, 0, (comment.size + 2).toByte()) + comment + byteArrayOf(-1, -39)
        val file = File(Store.photosDir(screen.filesDir), uri.lastPathSegment!!)
        file.writeBytes(jpeg)
        // The result carries no data, so the screen must read the photo from the file it named in
        // the output URI.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, null)
        TestScreens.click(screen, "Estimate calories")
        // Again 0.8 and 1.25 times the estimate of 590: 472 and 737.5, shown as 738.
        TestScreens.waitFor(screen, "Likely between 472 and 738 kcal")
        TestScreens.waitFor(screen, "Most good for: muscles")
        TestScreens.click(screen, "Save")

        val e = saved()
        assertEquals(FoodSource.PHOTO_AI, e.source)
        // The entry stores the photo path relative to the data directory, and the file is named
        // after the entry's id.
        assertEquals("photos/${file.name}", e.photoRel)
        assertEquals("food-${e.id}.jpg", file.name)
        assertEquals(590, e.calories)
    }

    @Test
    fun manualEntryRefusesInvalidInputThenSavesWithWhatRemains() {
        val screen = open()
        TestScreens.click(screen, "By hand")
        field(screen, "Food").setText("Apple")
        // A calorie count of 0 is refused with a toast and nothing is stored.
        field(screen, "Calories (kcal)").setText("0")
        TestScreens.click(screen, "Save")
        assertEquals(screen.getString(R.string.add_manual_invalid), ShadowToast.getTextOfLatestToast())
        assertTrue(AppStore.of(screen).data.foods.isEmpty())

        field(screen, "Calories (kcal)").setText("95")
        TestScreens.click(screen, "Save")
        // A manual entry keeps default values for every other field, with today's date.
        assertEquals(FoodEntry(saved().id, Store.today(), "Apple", 95, createdAt = saved().createdAt), saved())
        // 1348 - 95 = 1253 kcal left.
        assertEquals("Saved. 1253 kcal left today.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun failuresShowTheirMessages() {
        val screen = open()
        TestScreens.click(screen, "Describe")
        TestScreens.click(screen, "Estimate calories")
        // An empty description is refused with a toast before any request.
        assertEquals(screen.getString(R.string.add_text_empty), ShadowToast.getTextOfLatestToast())

        field(screen, "What did you eat?").setText("3 stones")
        TestScreens.click(screen, "Estimate calories")
        // The server finds no food in "3 stones", and the screen shows the matching message.
        TestScreens.waitFor(screen, I18n.str("en", "ai_no_food_seen"))

        Prefs.setToken(screen, "wrong-token")
        TestScreens.click(screen, "Estimate calories")
        TestScreens.waitFor(screen, I18n.str("en", "ai_bad_token"))
        TestScreens.click(screen, "Show details")
        // "Show details" reveals the server's own error text under the short message.
        TestScreens.waitFor(screen, "You did not pass a valid authentication token")

        Prefs.setToken(screen, "")
        TestScreens.click(screen, "Estimate calories")
        TestScreens.waitFor(screen, I18n.str("en", "ai_no_token"))
    }
}
