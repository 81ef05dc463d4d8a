package com.cyvorix.app

import android.graphics.Typeface
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.concurrent.thread

/**
 * The AI coach: the offline coach line first, then each reply to the user's questions, asked with
 * the profile and today's numbers as context. Replies are spoken unless the voice is muted.
 */
class CoachActivity : BaseActivity() {

    private val rows = mutableListOf<String>()
    private val coachVoice = CoachVoice()
    private var tts: TextToSpeech? = null
    private lateinit var rowsBox: LinearLayout
    private lateinit var status: TextView
    private lateinit var detail: TextView
    private lateinit var detailToggle: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_screen)
        Ui.setupHeader(this, R.string.sec_coach, NavSections.COACH)
        val root = Ui.root(this)
        coachVoice.setMuted(Prefs.voiceMuted(this))
        tts = TextToSpeech(this) {}.apply {
            setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) = runOnUiThread { coachVoice.utteranceDone(); renderRows() }
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) = onDone(utteranceId)
            })
        }

        rows += MainActivity.coachLine(Prefs.appLang(this), AppStore.of(this).data)
        rowsBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(rowsBox)
        renderRows()

        val question = Ui.field(this, root, getString(R.string.coach_question), getString(R.string.coach_question_hint),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        Ui.primaryButton(this, root, getString(R.string.coach_ask)) { ask(question.text.toString()) }
        status = TextView(this).also { root.addView(it) }
        // The technical detail of a failed call stays behind this toggle.
        detail = TextView(this).apply { typeface = Typeface.MONOSPACE; visibility = View.GONE }
        detailToggle = TextView(this).apply {
            text = getString(R.string.add_ai_show)
            visibility = View.GONE
            setOnClickListener {
                val show = detail.visibility != View.VISIBLE
                detail.visibility = if (show) View.VISIBLE else View.GONE
                text = getString(if (show) R.string.add_ai_hide else R.string.add_ai_show)
            }
        }
        root.addView(detailToggle)
        root.addView(detail)

        Ui.heading(this, root, getString(R.string.settings_voice_head))
        Ui.chipRow(this, root, listOf(getString(R.string.settings_voice_on), getString(R.string.settings_voice_off)),
            if (coachVoice.getMuted()) 1 else 0) {
            val muted = it == 1
            Prefs.setVoiceMuted(this, muted)
            if (coachVoice.setMuted(muted)) tts?.stop()
            renderRows()
        }
    }

    override fun onDestroy() {
        tts?.shutdown()
        super.onDestroy()
    }

    private fun ask(question: String) {
        val data = AppStore.of(this).data
        val today = Store.today()
        val context = GuardAiPrompts.coachContext(
            data.profile, Health.dailyBudget(data.profile), Health.dayTotal(data.foods, today),
            data.foods.filter { it.date == today }.map { it.name }, Health.weeklyPaceKg(data.weights),
        )
        showStatus(getString(R.string.coach_thinking), null)
        val ai = GuardAi(Prefs.token(this), Prefs.appLang(this))
        thread {
            val res = try { ai.coachReply(context, question) } catch (_: Throwable) {
                GuardAi.Result.Err(I18n.str(Prefs.appLang(this), "ai_unreadable"))
            }
            runOnUiThread {
                when (res) {
                    is GuardAi.Result.Ok -> {
                        showStatus("", null)
                        rows += res.value
                        if (coachVoice.autoPlay(rows.lastIndex)) speak(rows.lastIndex)
                        renderRows()
                    }
                    is GuardAi.Result.Err -> showStatus(res.message, res.detail)
                }
            }
        }
    }

    private fun showStatus(message: String, detailText: String?) {
        status.text = message
        detail.text = detailText.orEmpty()
        detail.visibility = View.GONE
        detailToggle.apply {
            text = getString(R.string.add_ai_show)
            visibility = if (detailText.isNullOrBlank()) View.GONE else View.VISIBLE
        }
    }

    private fun speak(row: Int) {
        tts?.language = I18n.localeFor(Prefs.appLang(this))
        tts?.speak(rows[row], TextToSpeech.QUEUE_FLUSH, null, "coach-$row")
    }

    private fun renderRows() {
        rowsBox.removeAllViews()
        rows.forEachIndexed { i, text ->
            val card = Ui.card(this, rowsBox)
            Ui.body(this, card, text)
            val speaking = coachVoice.isSpeaking(i)
            Ui.outlineButton(this, card, getString(if (speaking) R.string.coach_stop else R.string.coach_play)) {
                if (speaking) { if (coachVoice.stop()) tts?.stop() }
                else if (coachVoice.explicitPlay(i)) speak(i)
                renderRows()
            }
        }
    }
}
