package com.cyvorix.app

import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File

/**
 * Register / edit the person this app is for — name, age, sex, weight (kg), height (cm), and the
 * freeform waist / chest / hips (cm) measurements. Saving stores the Profile, logs today's weight if
 * none is logged yet, and shows the resulting personal BMI. The same screen serves edit and first-time.
 */
class ProfileActivity : BaseActivity() {
    private lateinit var store: AppStore
    private var sex: Sex = Sex.MALE

    // The avatar being staged (a picture copied into the app's own files dir, not yet committed to the
    // Profile until Save). Lets a new photo be previewed.
    private var photoRel: String? = null
    private lateinit var photoView: ImageView

    // Pick a photo via the system picker, then [Photos] stages it into photos/ for display.
    private val pickPhoto = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@registerForActivityResult
        // Every pick stages to a new file, so the saved avatar stays until Save. photoRel changes
        // only when staging succeeds, and the Profile sees it only on Save.
        val rel = "photos/profile-${Store.newId()}.jpg"
        if (Photos.stage(this, uri, File(filesDir, rel))) { photoRel = rel; showPhoto() }
        else Toast.makeText(this, R.string.profile_photo_fail, Toast.LENGTH_LONG).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_screen)
        Ui.setupHeader(this, R.string.profile_title, null)
        store = AppStore.of(this)

        val existing = store.data.profile
        sex = existing.sex
        // Start from the saved avatar so saving without picking a photo keeps it.
        photoRel = existing.photoRel

        val body = Ui.root(this)
        Ui.body(this, body, getString(R.string.profile_intro))

        // Avatar; tapping it picks a new photo.
        photoView = ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(Ui.dp(this@ProfileActivity, 84), Ui.dp(this@ProfileActivity, 84))
                .apply { topMargin = Ui.dp(this@ProfileActivity, 12) }
            setOnClickListener { pickPhoto.launch("image/*") }
        }
        body.addView(photoView)
        Ui.outlineButton(this, body, getString(R.string.profile_pick_photo)) { pickPhoto.launch("image/*") }
        showPhoto()

        val name = Ui.field(this, body, getString(R.string.profile_name), "",
            InputType.TYPE_CLASS_TEXT, existing.name)
        val age = Ui.field(this, body, getString(R.string.profile_age), "57",
            InputType.TYPE_CLASS_NUMBER, if (existing.age > 0) existing.age.toString() else "")

        Ui.heading(this, body, getString(R.string.profile_sex))
        Ui.chipRow(this, body, listOf(getString(R.string.profile_male), getString(R.string.profile_female)),
            if (sex == Sex.MALE) 0 else 1) { sex = if (it == 0) Sex.MALE else Sex.FEMALE }

        val weight = Ui.field(this, body, getString(R.string.profile_weight), "95",
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
            if (existing.weightKg > 0) trimNum(existing.weightKg) else "")
        val height = Ui.field(this, body, getString(R.string.profile_height), "172",
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
            if (existing.heightCm > 0) trimNum(existing.heightCm) else "")
        val waist = Ui.field(this, body, getString(R.string.profile_waist), "",
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
            if (existing.waistCm > 0) trimNum(existing.waistCm) else "")
        val chest = Ui.field(this, body, getString(R.string.profile_chest), "",
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
            if (existing.chestCm > 0) trimNum(existing.chestCm) else "")
        val hips = Ui.field(this, body, getString(R.string.profile_hips), "",
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
            if (existing.hipsCm > 0) trimNum(existing.hipsCm) else "")

        Ui.primaryButton(this, body, getString(R.string.common_save)) {
            save(name, age, weight, height, waist, chest, hips)
        }
        Ui.body(this, body, getString(R.string.safety_line))
    }

    /**
     * Whole numbers drop the ".0": 95.0 shows "95", while 72.5 stays "72.5".
     */
    private fun trimNum(v: Double): String =
        if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()

    /** Render the staged photo (or the default avatar) into the avatar view. */
    private fun showPhoto() {
        // Any null bitmap shows the default ic_avatar instead.
        val bmp = Photos.load(Store.photoFile(filesDir, photoRel), 256)
        if (bmp != null) photoView.setImageBitmap(Photos.circle(bmp)) else photoView.setImageResource(R.drawable.ic_avatar)
    }

    /**
     * Blank or unparseable input becomes 0.0. For waist, chest and hips 0 means not given and
     * reloads as an empty field. For weight and height it fails isComplete.
     */
    private fun num(et: EditText): Double = et.text.toString().trim().toDoubleOrNull() ?: 0.0

    private fun save(
        nameF: EditText, ageF: EditText, weightF: EditText, heightF: EditText,
        waistF: EditText, chestF: EditText, hipsF: EditText,
    ) {
        val profile = Profile(
            name = nameF.text.toString().trim(),
            age = ageF.text.toString().trim().toIntOrNull() ?: 0,
            sex = sex,
            weightKg = num(weightF),
            heightCm = num(heightF),
            waistCm = num(waistF),
            chestCm = num(chestF),
            hipsCm = num(hipsF),
            photoRel = photoRel,           // newly staged avatar, or unchanged existing (null = icon)
        )
        // Incomplete input saves nothing and keeps the screen open, e.g. a weight of 20 kg or a
        // height of 90 cm.
        if (!profile.isComplete()) { Toast.makeText(this, R.string.profile_incomplete, Toast.LENGTH_LONG).show(); return }
        val today = Store.today()
        var next = store.data.copy(profile = profile)
        // Log today's weight as a convenience, only if today has no entry yet.
        if (next.weights.none { it.date == today }) next = Store.logWeight(next, today, profile.weightKg)
        // The profile and the weight log are written together in one save.
        store.save(next)
        // isComplete has already bounded height to 100–250 cm and weight to 25–400 kg here.
        val bmi = Health.bmiOf(profile)
        Toast.makeText(
            this, getString(R.string.profile_saved_bmi, "%.1f".format(bmi),
                getString(MainActivity.bmiCategoryRes(Health.bmiCategory(bmi)))), Toast.LENGTH_LONG,
        ).show()
        finish()
    }
}
