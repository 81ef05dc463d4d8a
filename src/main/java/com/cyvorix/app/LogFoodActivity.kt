/*
 * Lets the user log one food entry for today in one of three modes picked from a chip row, and
 * each mode clears and rebuilds one container view. Photo and text/voice modes send input to
 * GuardAi on a background thread. On success they open a result form pre-filled from the returned
 * FoodEstimate, and that form starts two more background calls for benefit and side-effect text.
 * Worker threads leave views alone and hand every result back through runOnUiThread. Shared fields
 * such as pendingPhotoRel, pendingId and the pending benefit values carry state between these
 * callbacks, so a photo must be staged before its estimate runs. Both save buttons end in
 * saveEntry, which appends the entry to the store, shows a toast and closes the screen.
 */
package com.cyvorix.app

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import java.io.File
import kotlin.concurrent.thread

/**
 * Calorie entry: three paths — a PHOTO of the food, a text/VOICE
 * DESCRIPTION, or MANUAL entry. The first two call the AI to estimate and
 * show a number RANGE, and the user edits the result before it is stored;
 * manual is a plain numeric entry.
 */
class LogFoodActivity : BaseActivity() {

    /**
     * Assigned in onCreate; saveEntry reads its data and saves a replacement.
     */
    private lateinit var store: AppStore
    private lateinit var modeHost: LinearLayout
    private lateinit var statusLine: TextView
    private var estimate: FoodEstimate? = null // last AI estimate, if any
    private var pendingPhotoRel: String? = null // photo awaiting/with an estimate
    /**
     * Set when a photo is about to be taken or has been picked, and used by saveEntry as the entry
     * id, so the entry and its food-<id>.jpg file share one id; switching modes does not clear it.
     */
    private var pendingId: String? = null

    /** Description field of the text mode; null until that mode is shown.
     *  Recognized speech is written into it. */
    private var descField: EditText? = null

    /** Benefits/side-effects text generated on the result screen, ready to
     *  store with the entry on save (null when failed or not yet loaded). */
    private var pendingBenefits: String? = null
    /**
     * Set from the estimate's note in showEstimateForm and saved beside the benefits text; the
     * side-effect pair below works the same way.
     */
    private var pendingBenefitsUncertain: Boolean = false
    private var pendingSideEffects: String? = null
    private var pendingSideEffectsUncertain: Boolean = false
    /** Toggle and collapsed text for the technical detail of a failed AI call. */
    private lateinit var detailToggle: TextView
    private lateinit var detailView: TextView

    /**
     * The camera writes straight into the file whose URI was launched; on cancel or failure the
     * relative path is dropped, so a later manual save does not point at a file that may not
     * exist.
     */
    private val takePicture = registerForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { ok ->
        if (ok && pendingPhotoRel != null) onPhotoReady() else pendingPhotoRel = null
    }

    private val pickPhoto = registerForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri: Uri? ->
        if (uri != null) {
            // A fresh id names the target file in the photo folder, and the pending id and path
            // are set only when Photos.stage reports success; on failure the earlier pending
            // values stay as they were.
            val id = Store.newId()
            val file = File(Store.photosDir(filesDir), "food-$id.jpg")
            if (Photos.stage(this, uri, file)) {
                pendingId = id
                pendingPhotoRel = "photos/food-$id.jpg"
                onPhotoReady()
            } else toast(getString(R.string.add_photo_fail))
        }
    }

    private val speech = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        // Takes the first of the returned recognition matches; a missing intent, list or match
        // yields an empty string, which the blank check below ignores.
        val spoken = result.data
            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull().orEmpty()
        if (spoken.isNotBlank()) {
            // The recognized text is put in the description field for later edits and sent for an
            // estimate at once, without a tap on the estimate button.
            descField?.setText(spoken)
            runTextEstimate(spoken)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_screen)
        Ui.setupHeader(this, R.string.add_title, NavSections.ADD)
        store = AppStore.of(this)

        val root = Ui.root(this)
        statusLine = TextView(this).apply {
            textSize = 14f
            setPadding(0, 12, 0, 0)
        }
        // Which path to log with.
        Ui.chipRow(
            root,
            listOf(
                getString(R.string.add_mode_photo),
                getString(R.string.add_mode_text),
                getString(R.string.add_mode_manual),
            ),
            0,
        ) { pos ->
            when (pos) {
                // Positions follow the label list: 0 is photo, 1 is text, and any other position
                // is manual.
                0 -> showPhotoMode()
                1 -> showTextMode()
                else -> showManualMode()
            }
        }
        // Each mode clears and refills this container, while the status line and error-detail
        // views added after it stay in place across mode switches.
        modeHost = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(modeHost)
        root.addView(statusLine)
        // Errors show a friendly sentence first; the raw/technical detail
        // stays collapsed behind this toggle instead of cluttering the screen.
        detailToggle = TextView(this).apply {
            textSize = 14f
            setPadding(0, 10, 0, 0)
            visibility = View.GONE
            // Each tap flips the detail view and relabels the toggle to match, so the label names
            // the next action.
            setOnClickListener {
                val show = detailView.visibility != View.VISIBLE
                detailView.visibility =
                    if (show) View.VISIBLE else View.GONE
                text = getString(if (show) R.string.add_ai_hide else R.string.add_ai_show)
            }
        }
        detailView = TextView(this).apply {
            textSize = 12.5f
            typeface = Typeface.MONOSPACE
            setPadding(0, 6, 0, 0)
            visibility = View.GONE
        }
        root.addView(detailToggle)
        root.addView(detailView)

        // Matches the chip row's initial selection of position 0.
        showPhotoMode()
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    /** Busy/idle progress lines only — errors go through [showError]. */
    private fun setStatus(msg: String) {
        // Posted to the UI thread so worker threads can call it too; any new status also hides an
        // earlier error's detail.
        runOnUiThread {
            statusLine.text = msg
            // Guards against reading the lateinit toggle before onCreate has assigned it.
            if (::detailToggle.isInitialized) {
                detailToggle.visibility = View.GONE
                detailView.visibility = View.GONE
            }
        }
    }

    /** Shows a failed AI call as a short sentence in the status line, with
     *  any technical detail behind the collapsed toggle. */
    private fun showError(err: GuardAi.Result.Err) {
        runOnUiThread {
            statusLine.text = err.message
            // Blank detail counts as none, so the toggle appears only when there is something to
            // reveal, and it starts collapsed on each new error.
            val detail = err.detail?.takeIf { it.isNotBlank() }
            if (detail != null) {
                detailView.text = detail
                detailView.visibility = View.GONE
                detailToggle.text = getString(R.string.add_ai_show)
                detailToggle.visibility = View.VISIBLE
            } else {
                detailToggle.visibility = View.GONE
                detailView.visibility = View.GONE
            }
        }
    }

    // ---- Photo mode ----

    private fun showPhotoMode() {
        // Entering photo mode drops any earlier estimate and pending benefit or side-effect text,
        // but pendingId and pendingPhotoRel keep their values until a new photo is started.
        modeHost.removeAllViews()
        estimate = null
        pendingBenefits = null
        pendingBenefitsUncertain = false
        pendingSideEffects = null
        pendingSideEffectsUncertain = false
        setStatus("")
        Ui.body(modeHost, getString(R.string.add_photo_intro))
        Ui.primaryButton(modeHost, getString(R.string.add_take_photo)) {
            // The id and path are recorded before launch because the camera result only reports
            // success or failure; the callback needs pendingPhotoRel to find the file.
            val id = Store.newId()
            val file = File(Store.photosDir(filesDir), "food-$id.jpg")
            pendingId = id
            pendingPhotoRel = "photos/food-$id.jpg"
            // FileProvider turns the private file into a content URI the camera app can write to;
            // the authority string must match the provider declared for the app.
            takePicture.launch(FileProvider.getUriForFile(this, "com.cyvorix.app.fileprovider", file))
        }
        Ui.outlineButton(modeHost, getString(R.string.add_pick_photo)) {
            pickPhoto.launch("image/*")
        }
        Ui.body(modeHost, getString(R.string.add_estimate_honest))
    }

    /** Photo is staged on disk — show it and a button to run the estimate. */
    private fun onPhotoReady() {
        // Does nothing when no photo path is pending.
        val rel = pendingPhotoRel ?: return
        val file = File(filesDir, rel)
        modeHost.removeAllViews()
        modeHost.addView(ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(220),
            ).apply { topMargin = Ui.dp(10) }
            scaleType = ImageView.ScaleType.CENTER_CROP
            // Decoded at no more than 1024 px for the preview; if loading returns null the image
            // stays empty but the estimate button still works.
            Photos.load(file, maxPx = 1024)?.let { setImageBitmap(it) }
        })
        Ui.primaryButton(modeHost, getString(R.string.add_estimate_btn)) { runPhotoEstimate(file) }
        // Passes the staged photo along, so an entry typed by hand still carries it.
        Ui.outlineButton(modeHost, getString(R.string.add_manual_instead)) { showManualMode(pendingPhotoRel) }
    }

    private fun runPhotoEstimate(file: File) {
        setStatus(getString(R.string.add_working))
        // Token, language and the photo are read on the UI thread now, not inside the worker.
        val ai = GuardAi(Prefs.token(this), Prefs.appLang(this))
        val photoRel = pendingPhotoRel
        thread {
            // Any exception from the AI call becomes an Err with only a localized message and no
            // detail, so showError shows no detail toggle for it.
            val res = try { ai.estimatePhoto(file) } catch (_: Throwable) {
                GuardAi.Result.Err(
                    I18n.str(Prefs.appLang(this), "ai_unreadable"),
                )
            }
            runOnUiThread {
                when (res) {
                    is GuardAi.Result.Ok -> {
                        // Kept in the field, while the form receives the same value directly.
                        estimate = res.value
                        setStatus("")
                        // The photo that was estimated, even if another was staged meanwhile.
                        showEstimateForm(res.value, FoodSource.PHOTO_AI, photoRel)
                    }
                    is GuardAi.Result.Err -> showError(res)
                }
            }
        }
    }

    // ---- Text / voice mode ----

    private fun showTextMode() {
        modeHost.removeAllViews()
        // Same reset as in photo mode, so no stale estimate or benefit text carries over.
        estimate = null
        pendingBenefits = null
        pendingBenefitsUncertain = false
        pendingSideEffects = null
        pendingSideEffectsUncertain = false
        setStatus("")
        Ui.body(modeHost, getString(R.string.add_text_intro))
        val desc = Ui.field(
            modeHost,
            getString(R.string.add_text_label),
            getString(R.string.add_text_hint),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
        )
        // Kept so the speech callback can write recognized text into this field.
        descField = desc
        Ui.outlineButton(modeHost, getString(R.string.add_speak_btn)) { launchSpeech() }
        Ui.primaryButton(modeHost, getString(R.string.add_estimate_btn)) {
            // Whitespace-only input is rejected with a toast instead of being sent as an empty
            // request.
            val text = desc.text.toString().trim()
            if (text.isBlank()) toast(getString(R.string.add_text_empty)) else runTextEstimate(text)
        }
        Ui.body(modeHost, getString(R.string.add_estimate_honest))
    }

    private fun launchSpeech() {
        try {
            val lang = Prefs.appLang(this)
            // Free-form recognition using the app's chosen language tag and prompt rather than the
            // device default.
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, I18n.bcp47Tag(lang))
                putExtra(RecognizerIntent.EXTRA_PROMPT, I18n.speechPrompt(lang))
            }
            speech.launch(intent)
        } catch (_: Throwable) {
            toast(getString(R.string.add_speech_unavailable))
        }
    }

    private fun runTextEstimate(text: String) {
        setStatus(getString(R.string.add_working))
        // Built on the UI thread, as in the photo path, before the worker starts.
        val ai = GuardAi(Prefs.token(this), Prefs.appLang(this))
        thread {
            val res = try { ai.estimateText(text) } catch (_: Throwable) {
                GuardAi.Result.Err(
                    I18n.str(Prefs.appLang(this), "ai_unreadable"),
                )
            }
            runOnUiThread {
                when (res) {
                    is GuardAi.Result.Ok -> {
                        estimate = res.value
                        setStatus("")
                        // Text estimates carry no photo, even if one was staged earlier.
                        showEstimateForm(res.value, FoodSource.TEXT_AI, null)
                    }
                    is GuardAi.Result.Err -> showError(res)
                }
            }
        }
    }

    // ---- Manual mode ----

    private fun showManualMode(photoRel: String? = pendingPhotoRel) {
        // The default photoRel is whatever photo is still pending, so choosing manual from the
        // chip row after staging a photo attaches that photo; unlike the other modes it leaves
        // estimate and the pending benefit fields unchanged.
        modeHost.removeAllViews()
        setStatus("")
        val name = Ui.field(modeHost, getString(R.string.add_name_label), getString(R.string.add_name_hint), InputType.TYPE_CLASS_TEXT)
        // The 350 here is only hint text, not a value; the field starts empty.
        val kcal = Ui.field(modeHost, getString(R.string.add_kcal_label), "350", InputType.TYPE_CLASS_NUMBER)
        Ui.primaryButton(modeHost, getString(R.string.common_save)) {
            val n = name.text.toString().trim()
            val k = kcal.text.toString().trim().toIntOrNull()
            // Example: "abc" parses to null and "0" to 0, and both are rejected; " 420 " trims to
            // 420 and is saved with no range.
            if (n.isBlank() || k == null || k <= 0) {
                toast(getString(R.string.add_manual_invalid))
            } else {
                saveEntry(n, k, low = null, high = null, FoodSource.MANUAL, photoRel)
            }
        }
    }

    /** Shows the items, a kcal range, the provider note and an editable
     *  name + kcal pre-filled from the estimate (edit wins). Item benefits +
     *  side effects are fetched from the AI in the background and stored with
     *  the entry. */
    private fun showEstimateForm(est: FoodEstimate, source: FoodSource, photoRel: String?) {
        modeHost.removeAllViews()
        pendingBenefits = null
        // Hedge benefit/side-effect text when the estimate's note is uncertain.
        pendingBenefitsUncertain = FoodBenefits.isUncertainNote(est.note)
        pendingSideEffects = null
        pendingSideEffectsUncertain = FoodBenefits.isUncertainNote(est.note)
        Ui.heading(modeHost, getString(R.string.add_result_head))
        // One bullet line per estimated item.
        Ui.body(modeHost, est.items.joinToString("\n") { "•  $it" })
        if (est.note.isNotBlank()) Ui.body(modeHost, est.note)
        // The range line comes from the estimate's low and high values, independent of the
        // editable total below.
        Ui.body(modeHost, getString(R.string.add_range_line, est.lowKcal, est.highKcal))

        // Item benefits card — filled asynchronously; hidden if the call fails.
        val benefitsBlock = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        Ui.heading(benefitsBlock, getString(R.string.benefits_head))
        val mostLine = TextView(this).apply {
            textSize = 15.5f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, Ui.dp(2), 0, Ui.dp(2))
            // Stays hidden unless the benefits text yields a most-beneficial part.
            visibility = View.GONE
        }
        benefitsBlock.addView(mostLine)
        val bodyLine = TextView(this).apply {
            textSize = 14.5f
            setPadding(0, Ui.dp(2), 0, Ui.dp(2))
            text = getString(R.string.benefits_working)
        }
        benefitsBlock.addView(bodyLine)
        if (pendingBenefitsUncertain) {
            Ui.body(benefitsBlock, getString(R.string.benefits_uncertain))
        }
        Ui.body(benefitsBlock, getString(R.string.benefits_disclaimer))
        modeHost.addView(benefitsBlock)

        // Both background lookups use the name suggested by the estimate, not what the user may
        // type into the name field later.
        val ai = GuardAi(Prefs.token(this), Prefs.appLang(this))
        val foodName = est.suggestedName
        thread {
            // An exception maps to null, which fails the Ok check below and hides the card just as
            // an Err does.
            val res = try { ai.benefitsFor(foodName) } catch (_: Throwable) { null }
            runOnUiThread {
                if (res is GuardAi.Result.Ok) {
                    // Stored only on success, so a save made before this call returns keeps no
                    // benefits text.
                    pendingBenefits = res.value
                    FoodBenefits.mostBeneficialPart(res.value)?.let {
                        mostLine.text = getString(R.string.benefits_most_for, it)
                        mostLine.visibility = View.VISIBLE
                    }
                    // The body is derived through FoodBenefits, while the side-effects card
                    // further down shows its text as returned.
                    bodyLine.text = FoodBenefits.benefitsBody(res.value)
                } else {
                    // Hide the whole block on failure.
                    benefitsBlock.visibility = View.GONE
                    pendingBenefits = null
                }
            }
        }

        // Side-effects card — same async/hide-on-error behavior.
        val sideEffectsBlock = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        Ui.heading(sideEffectsBlock, getString(R.string.side_effects_head))
        val sideEffectsLine = TextView(this).apply {
            textSize = 14.5f
            setPadding(0, Ui.dp(2), 0, Ui.dp(2))
            text = getString(R.string.side_effects_working)
        }
        sideEffectsBlock.addView(sideEffectsLine)
        if (pendingSideEffectsUncertain) {
            Ui.body(sideEffectsBlock, getString(R.string.side_effects_uncertain))
        }
        Ui.body(sideEffectsBlock, getString(R.string.benefits_disclaimer))
        modeHost.addView(sideEffectsBlock)

        thread {
            val res = try { ai.sideEffectsFor(foodName) } catch (_: Throwable) { null }
            runOnUiThread {
                if (res is GuardAi.Result.Ok) {
                    pendingSideEffects = res.value
                    // Shown and stored unchanged, with no parsing step.
                    sideEffectsLine.text = res.value
                } else {
                    sideEffectsBlock.visibility = View.GONE
                    pendingSideEffects = null
                }
            }
        }

        // Pre-filled from the estimate; whatever the user leaves here is what gets saved.
        val name = Ui.field(modeHost, getString(R.string.add_name_label), "", InputType.TYPE_CLASS_TEXT, prefill = est.suggestedName)
        val kcal = Ui.field(
            modeHost, getString(R.string.add_kcal_label), "",
            InputType.TYPE_CLASS_NUMBER, prefill = est.totalKcal.toString(),
        )
        Ui.body(modeHost, getString(R.string.add_edit_hint))
        Ui.primaryButton(modeHost, getString(R.string.common_save)) {
            val n = name.text.toString().trim()
            val k = kcal.text.toString().trim().toIntOrNull()
            // Same checks as in manual mode: a non-blank name and a kcal above zero.
            if (n.isBlank() || k == null || k <= 0) {
                toast(getString(R.string.add_manual_invalid))
            } else {
                // The estimate's low and high are saved as given even when the edited kcal falls
                // outside them; the pending fields hold whatever the background calls had returned
                // when save was tapped.
                saveEntry(
                    n, k, est.lowKcal, est.highKcal, source, photoRel, est.note,
                    benefits = pendingBenefits,
                    benefitsUncertain = pendingBenefitsUncertain,
                    sideEffects = pendingSideEffects,
                    sideEffectsUncertain = pendingSideEffectsUncertain,
                )
            }
        }
    }

    // ---- Saving ----

    private fun saveEntry(
        name: String,
        kcal: Int,
        low: Int?,
        high: Int?,
        source: FoodSource,
        photoRel: String?,
        note: String = "",
        benefits: String? = null,
        benefitsUncertain: Boolean = false,
        sideEffects: String? = null,
        sideEffectsUncertain: Boolean = false,
    ) {
        // With a staged photo this reuses its id, so the entry matches its food-<id>.jpg file;
        // otherwise a new id is generated.
        val entry = FoodEntry(
            id = pendingId ?: Store.newId(),
            date = Store.today(),
            name = name,
            calories = kcal,
            source = source,
            lowKcal = low,
            highKcal = high,
            note = note,
            photoRel = photoRel,
            createdAt = System.currentTimeMillis(),
            benefits = benefits,
            benefitsUncertain = benefitsUncertain,
            sideEffects = sideEffects,
            sideEffectsUncertain = sideEffectsUncertain,
        )
        val data = store.data
        // Appends the entry to a copy of the food list and saves the new data object; earlier
        // entries are kept unchanged.
        store.save(data.copy(foods = data.foods + entry))

        // Frame the save against today's budget (guarded: needs the metrics).
        val budget = if (data.profile.isComplete()) Health.dailyBudget(data.profile) else 0
        // Reads store.data again instead of the pre-save snapshot in data, whose food list lacks
        // the new entry.
        val total = Health.dayTotal(store.data.foods, entry.date)
        val msg = if (budget > 0) {
            getString(R.string.add_saved_budget, Health.remaining(budget, total))
        } else {
            getString(R.string.add_saved)
        }
        toast(msg)
        // Each successful save closes the screen here.
        finish()
    }
}
