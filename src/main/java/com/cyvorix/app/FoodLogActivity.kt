package com.cyvorix.app

import android.graphics.Bitmap
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.concurrent.thread

/**
 * The food log: entries by day, newest day first, each day with its total; each entry with its
 * details, which can be shown in another app language (translated by the AI, cached per entry)
 * and read aloud.
 */
class FoodLogActivity : BaseActivity() {

    private var tts: TextToSpeech? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_screen)
        Ui.setupHeader(this, R.string.sec_log, NavSections.LOG)
        tts = TextToSpeech(this) {}
        val root = Ui.root(this)
        val foods = AppStore.of(this).data.foods
        if (foods.isEmpty()) Ui.body(this, root, getString(R.string.log_empty))
        for ((date, entries) in foods.groupBy { it.date }.toSortedMap(reverseOrder())) {
            Ui.heading(this, root, getString(R.string.log_day_head, date, Health.dayTotal(foods, date)))
            for (entry in entries.sortedByDescending { it.createdAt }) {
                val photo = Photos.load(Store.photoFile(filesDir, entry.photoRel))
                fill(Ui.card(this, root), entry, photo, ContentTranslate.State(Prefs.appLang(this)))
            }
        }
    }

    override fun onDestroy() {
        tts?.shutdown()
        super.onDestroy()
    }

    /** (Re)builds one entry's card, with its already-loaded [photo], for the language its [state] shows. */
    private fun fill(card: LinearLayout, e: FoodEntry, photo: Bitmap?, state: ContentTranslate.State, message: String? = null) {
        card.removeAllViews()
        photo?.let { bmp ->
            card.addView(ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this@FoodLogActivity, 160))
                scaleType = ImageView.ScaleType.CENTER_CROP
                setImageBitmap(bmp)
            })
        }
        val t = if (state.isTranslated()) state.cached(state.viewLang) else null
        val name = t?.name ?: e.name
        val note = t?.note ?: e.note
        val benefits = t?.benefitsBody ?: e.benefits?.let { FoodBenefits.benefitsBody(it) }
        val most = t?.mostPart ?: e.benefits?.let { FoodBenefits.mostBeneficialPart(it) }
        val sideEffects = t?.sideEffects ?: e.sideEffects

        Ui.heading(this, card, getString(R.string.log_entry_line, name, e.calories), 15.5f)
        if (e.lowKcal != null && e.highKcal != null) Ui.body(this, card, getString(R.string.add_range_line, e.lowKcal, e.highKcal))
        if (note.isNotBlank()) Ui.body(this, card, note)
        if (benefits != null) {
            Ui.heading(this, card, getString(R.string.benefits_head), 15f)
            if (most != null) Ui.body(this, card, getString(R.string.benefits_most_for, most))
            Ui.body(this, card, benefits)
            if (FoodBenefits.showDoubt(e)) Ui.body(this, card, getString(R.string.benefits_uncertain))
        }
        if (sideEffects != null) {
            Ui.heading(this, card, getString(R.string.side_effects_head), 15f)
            Ui.body(this, card, sideEffects)
            if (FoodBenefits.showSideEffectsDoubt(e)) Ui.body(this, card, getString(R.string.side_effects_uncertain))
        }
        if (state.translating) Ui.body(this, card, getString(R.string.log_translating))
        if (message != null) Ui.body(this, card, message)

        Ui.chipRow(this, card, I18n.LANGS.map { I18n.langName(it) }, I18n.LANGS.indexOf(state.viewLang)) { i ->
            val lang = I18n.LANGS[i]
            if (state.pick(lang) == ContentTranslate.State.Pick.Fetch) fetch(card, e, photo, state, lang)
            fill(card, e, photo, state)
        }
        val spoken = ContentTranslate.speakText(name, note, benefits.orEmpty(), sideEffects)
        Ui.outlineButton(this, card, getString(R.string.log_speak)) {
            tts?.language = I18n.localeFor(state.viewLang)
            tts?.speak(spoken, TextToSpeech.QUEUE_FLUSH, null, "log-${e.id}")
        }
    }

    private fun fetch(card: LinearLayout, e: FoodEntry, photo: Bitmap?, state: ContentTranslate.State, lang: String) {
        val segments = linkedMapOf(
            ContentTranslate.KEY_NAME to e.name,
            ContentTranslate.KEY_NOTE to e.note,
            ContentTranslate.KEY_BENEFITS to e.benefits?.let { FoodBenefits.benefitsBody(it) }.orEmpty(),
            ContentTranslate.KEY_MOST_PART to e.benefits?.let { FoodBenefits.mostBeneficialPart(it) }.orEmpty(),
            ContentTranslate.KEY_SIDE_EFFECTS to e.sideEffects.orEmpty(),
        ).filterValues { it.isNotBlank() }
        val ai = GuardAi(Prefs.token(this), Prefs.appLang(this))
        thread {
            val res = try { ai.translateContent(lang, segments) } catch (_: Throwable) {
                GuardAi.Result.Err(I18n.str(Prefs.appLang(this), "ai_unreadable"))
            }
            runOnUiThread {
                when (res) {
                    is GuardAi.Result.Ok -> {
                        val v = res.value
                        state.onFetched(lang, ContentTranslate.Translated(
                            v[ContentTranslate.KEY_NAME] ?: e.name, v[ContentTranslate.KEY_NOTE],
                            v[ContentTranslate.KEY_BENEFITS], v[ContentTranslate.KEY_MOST_PART], v[ContentTranslate.KEY_SIDE_EFFECTS],
                        ))
                        fill(card, e, photo, state)
                    }
                    is GuardAi.Result.Err -> {
                        state.onFailed(res.message)
                        fill(card, e, photo, state, res.message)
                    }
                }
            }
        }
    }
}
