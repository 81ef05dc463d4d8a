/*
 * Checks on the plain JVM the rules the screens rest on: Store saving, loading and weight logging;
 * MiniJson parsing and writing; Health budget, BMI and pace maths; coach line choice; reading
 * model replies; auth error mapping and account states; reminder times; and reading the sign-in
 * settings out of a google-services JSON text. Each test calls the pure functions with fixed
 * inputs and compares exact results.
 */
package com.cyvorix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.file.Files
import java.util.Calendar

/** The rules the jobs rest on, on the plain JVM. */
class RulesTest {

    @Test
    fun storeRoundTripsThroughMiniJsonAndSurvivesACorruptFile() {
        val dir = Files.createTempDirectory("store").toFile()
        // Quotes, a newline, a backslash and non-ASCII letters in the strings make the round trip
        // test MiniJson's escaping.
        val data = Store.Data(
            profile = Profile("Zoë \"Z\"", 41, Sex.FEMALE, 72.5, 160.0, waistCm = 80.0, photoRel = "photos/profile.jpg"),
            foods = listOf(
                FoodEntry("f1", "2026-03-01", "Daal\nchawal \\ ½", 350, FoodSource.TEXT_AI, 280, 440, "oil", null, 1_700_000_000_000L,
                    "MOST: blood\n- iron", true, "gas", false),
                FoodEntry("f2", "2026-03-01", "Tea", 60),
            ),
            weights = listOf(WeightEntry("2026-03-01", 72.5)),
        )
        Store.save(dir, data)
        assertEquals(data, Store.load(dir))
        // A truncated file loads as an empty Data instead of failing.
        Store.dataFile(dir).writeText("{\"profile\": ")
        assertEquals(Store.Data(), Store.load(dir))
        Store.save(dir, Store.Data())
        // After that load and a save, the corrupt text is kept in cyvorix.json.bad.
        assertEquals("{\"profile\": ", java.io.File(dir, "cyvorix.json.bad").readText())

        // Logging a second weight on an existing date replaces it, entries stay sorted by date,
        // and the profile weight follows the latest date (71.0), not the last call (73.0).
        val logged = Store.logWeight(Store.logWeight(data, "2026-03-09", 71.0), "2026-03-01", 73.0)
        assertEquals(listOf(WeightEntry("2026-03-01", 73.0), WeightEntry("2026-03-09", 71.0)), logged.weights)
        assertEquals(71.0, logged.profile.weightKg, 0.0)
    }

    @Test
    fun miniJsonReadsEscapesAndNumbersAndRefusesMalformedText() {
        // Whole numbers read as Long and others as Double, so -2.5e1 becomes -25.0.
        val v = MiniJson.obj(MiniJson.parse(""" {"a": [1, -2.5e1, true, null], "s": "x\u00e9\"\n\/", "o": {}} """))
        assertEquals(listOf(1L, -25.0, true, null), v["a"])
        assertEquals("xé\"\n/", v["s"])
        assertEquals(emptyMap<String, Any?>(), v["o"])
        // Writing escapes quote, backslash and control characters, keeps 3 as an integer and
        // writes NaN as null.
        assertEquals("""{"k":"a\"b\\c\u0001","n":[3,0.5,null]}""", MiniJson.write(linkedMapOf("k" to "a\"b\\c\u0001", "n" to listOf(3, 0.5, Double.NaN))))
        // Trailing comma, missing comma, text after the value, an open string and a cut-off
        // literal must all throw.
        for (bad in listOf("""{"a":1,}""", "[1 2]", "{\"a\":1} x", "\"open", "tru")) {
            assertTrue(bad, runCatching { MiniJson.parse(bad) }.isFailure)
        }
        // num of a non-number gives 0.0, and str of a non-string gives null.
        assertEquals(0.0, MiniJson.num("n/a"), 0.0)
        assertNull(MiniJson.str(5L))
    }

    @Test
    fun healthBudgetFloorsCategoriesAndPace() {
        // Maintenance minus 500, never below the floor for the sex; underweight keeps maintenance.
        assertEquals(1348, Health.dailyBudget(TestScreens.PROFILE))
        assertEquals(1200, Health.dailyBudget(Profile("Small", 70, Sex.FEMALE, 45.0, 150.0)))
        // 50 kg at 180 cm is a BMI of about 15.4, underweight, so the budget equals maintenance.
        assertEquals(Health.tdee(Profile("Thin", 25, Sex.MALE, 50.0, 180.0)), Health.dailyBudget(Profile("Thin", 25, Sex.MALE, 50.0, 180.0)))
        // With no height the budget is 0.
        assertEquals(0, Health.dailyBudget(Profile(name = "No height", age = 30, weightKg = 70.0)))
        // Boundaries: 18.5 is healthy, 25 overweight, 30 obese, and 0 is unknown.
        assertEquals(listOf("unknown", "underweight", "healthy", "overweight", "obese"),
            listOf(0.0, 18.49, 18.5, 25.0, 30.0).map { Health.bmiCategory(it) })
        // Two entries two days apart give no pace.
        assertNull(Health.weeklyPaceKg(listOf(WeightEntry("2026-03-01", 80.0), WeightEntry("2026-03-03", 79.0))))
        // Unsorted input still works: 1 kg lost over 14 days is -0.5 kg a week.
        assertEquals(-0.5, Health.weeklyPaceKg(listOf(WeightEntry("2026-03-15", 79.0), WeightEntry("2026-03-01", 80.0)))!!, 1e-9)
        // 2024 is a leap year, so February 28 to March 1 is 2 days.
        assertEquals(2, Health.daysBetween("2024-02-28", "2024-03-01"))
        assertEquals(0L, Health.epochDay("1970-01-01"))
        // Eating over budget gives a negative remainder: 1200 - 1350 = -150.
        assertEquals(-150, Health.remaining(1200, 1350))
    }

    @Test
    fun coachLinePicksTheFirstMatchingSituation() {
        assertEquals("coach_setup", CoachLines.todayKey(false, 0, 500, true, null))
        assertEquals("coach_nothing_logged", CoachLines.todayKey(true, 2000, 0, false, -0.5))
        // 2050 eaten against a budget of 2000 is over; 1800 of 2000 counts as near.
        assertEquals("coach_over_budget", CoachLines.todayKey(true, 2000, 2050, true, null))
        assertEquals("coach_near_budget", CoachLines.todayKey(true, 2000, 1800, true, null))
        // A pace of -1.2 kg a week counts as fast loss and -0.5 as a good pace.
        assertEquals("coach_fast_loss", CoachLines.todayKey(true, 0, 0, true, -1.2))
        assertEquals("coach_good_pace", CoachLines.todayKey(true, 0, 0, true, -0.5))
    }

    @Test
    fun modelRepliesAreReadAsEstimatesNoFoodOrUnreadable() {
        val chatty = "Sure! ```json\n{\"items\": [{\"name\": \"naan\", \"calories\": \"260\"}, \"1 cup tea\"], \"total_kcal\": \"500-700\", \"note\": \"ghee\"}\n```"
        // Prose and a code fence around the JSON are skipped; an item object becomes "name
        // (~kcal)", and the range "500-700" gives total 600 with low 480 and high 750 (0.8 and
        // 1.25 times 600).
        assertEquals(GuardAiPrompts.ReplyVerdict.Estimate(FoodEstimate(listOf("naan (~260 kcal)", "1 cup tea"), 600, 480, 750, "ghee")),
            GuardAiPrompts.classifyReply(chatty))
        assertEquals("naan, 1 cup tea", FoodEstimate(listOf("naan (~260 kcal)", "1 cup tea"), 600, 480, 750, "").suggestedName)
        // No items and zero calories mean no food was seen.
        assertEquals(GuardAiPrompts.ReplyVerdict.NoFood, GuardAiPrompts.classifyReply("""{"items": [], "total_kcal": 0, "note": "shoes"}"""))
        assertEquals(GuardAiPrompts.ReplyVerdict.Unreadable, GuardAiPrompts.classifyReply("I cannot tell."))
        // JSON cut off mid-item still yields the complete items, with the total summed: 200 + 180
        // = 380.
        val cut = GuardAiPrompts.parseEstimate("""{"items": [{"name": "rice", "kcal": 200}, {"name": "daal", "kcal": 180}, {"name": "ro""")!!
        assertEquals(listOf("rice (~200 kcal)", "daal (~180 kcal)") to 380, cut.items to cut.totalKcal)
        // Bullet lines give item names before the dash, and the "Total" line gives 420.
        val prose = GuardAiPrompts.parseEstimate("• 2 roti — 240 kcal\n• daal — 180 kcal\nTotal: about 420 kcal")!!
        assertEquals(listOf("2 roti", "daal") to 420, prose.items to prose.totalKcal)
        assertEquals(I18n.str("en", "ai_bad_token"), GuardAiErrors.httpMessage(401, "", "ur"))
        // The status is trimmed.
        assertEquals("starting", GuardAiPrompts.predictionStatus(mapOf("status" to " starting ")))
        // With no urls.get entry, a starting prediction is not polled.
        assertFalse(GuardAiPrompts.shouldPoll(mapOf("status" to "starting")))
    }

    @Test
    fun authFailuresMapToSafeKeysAndTheAccountCardFollowsTheState() {
        assertEquals("auth_err_wrong_password", AuthErrors.keyForCode("ERROR_INVALID_LOGIN_CREDENTIALS"))
        // An unknown code falls back to the generic key.
        assertEquals(AuthErrors.GENERIC, AuthErrors.keyForCode("ERROR_SOMETHING_NEW"))
        assertEquals("FirebaseAuthException: ERROR_WEAK_PASSWORD", AuthErrors.describe("X", "m", "ERROR_WEAK_PASSWORD", "S", 7))
        // With no code, the status number is used.
        assertEquals("ApiException: status 7", AuthErrors.describe("X", "m", null, " ", 7))
        // A long message is cut to 121 characters after the class name.
        assertEquals(121, AuthErrors.describe("IOException", "x".repeat(200), null, null, null).removePrefix("IOException: ").length)
        assertEquals(AuthErrors.NETWORK, AuthService.messageKeyFor(RuntimeException("Unable to resolve host")))
        // A network code found in the cause counts as a network failure even when the outer
        // message does not say so.
        assertEquals(AuthErrors.NETWORK, AuthService.messageKeyFor(RuntimeException("w", com.google.firebase.auth.FirebaseAuthException("ERROR_NETWORK_REQUEST_FAILED", "x"))))

        val unverified = AccountUser("a@b.co", emailVerified = false, providers = setOf("password"))
        // Not being configured outranks everything else.
        assertEquals(AccountState.NOT_CONFIGURED, AccountGate.state(false, unverified))
        assertEquals(AccountState.VERIFY_EMAIL, AccountGate.state(true, unverified))
        // A Google sign-in counts as signed in even when the address is not marked verified; a
        // password account must be verified first.
        assertEquals(AccountState.SIGNED_IN, AccountGate.state(true, unverified.copy(providers = setOf("google.com"))))
        assertEquals("Signed in as a@b.co.", AccountGate.stateBody(AccountState.SIGNED_IN, unverified))
        // With no user the controls are enabled; when not configured they are not.
        assertTrue(AccountGate.controlsEnabled(AccountGate.state(true, null)))
        assertFalse(AccountGate.controlsEnabled(AccountState.NOT_CONFIGURED))
    }

    @Test
    fun remindersFormatTwelveHourTimesAndArmStrictlyAfterNow() {
        assertEquals(listOf("12:00 AM", "12:05 PM", "1:30 PM", "11:15 PM"),
            listOf(0 to 0, 12 to 5, 13 to 30, -1 to 75).map { (h, m) -> Reminders.formatTime(h, m, "AM", "PM") })
        val now = Calendar.getInstance().apply { set(2026, 2, 10, 20, 30, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        // A trigger equal to now moves to the next day, so arming is strictly after now; one
        // minute later stays today.
        assertEquals(now + 24 * 3600_000L, Reminders.nextTriggerMillis(now, 20, 30))
        assertEquals(now + 60_000L, Reminders.nextTriggerMillis(now, 20, 31))
        // The three reminders sit at 8:00, 13:00 and 20:30.
        assertEquals(listOf(8 to 0, 13 to 0, 20 to 30), Reminders.ALL.map { Reminders.hourOf(it) to Reminders.minuteOf(it) })
    }

    @Test
    fun googleServicesJsonIsReadIntoTheSignInSettings() {
        // Only the client whose package_name is com.cyvorix.app is used; its client_type 3 OAuth
        // id becomes the web client id and its first current_key the API key.
        val json = """{
          "project_info": {"project_number": "123456", "project_id": "example-project-id", "storage_bucket": "b.appspot.com"},
          "client": [
            {"client_info": {"mobilesdk_app_id": "1:123456:android:other", "android_client_info": {"package_name": "com.other"}}},
            {"client_info": {"mobilesdk_app_id": "1:123456:android:abc", "android_client_info": {"package_name": "com.cyvorix.app"}},
             "oauth_client": [{"client_id": "android-client", "client_type": 1}, {"client_id": "web-client", "client_type": 3}],
             "api_key": [{"current_key": "AIzaKey"}]}
          ]}"""
        assertEquals(FirebaseConfig("example-project-id", "123456", "b.appspot.com", "1:123456:android:abc", "AIzaKey", "web-client"),
            FirebaseConfig.parse(json))
        assertTrue(FirebaseConfig.parse(json)!!.configured)
        // A package with no matching client gives null.
        assertNull(FirebaseConfig.parse(json, "com.missing"))
        // Text that is not a JSON object gives null.
        assertNull(FirebaseConfig.parse("[]"))
    }
}
