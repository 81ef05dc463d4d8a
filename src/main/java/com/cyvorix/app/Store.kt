package com.cyvorix.app

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Everything the app persists, serialised to a single JSON file in the app's private
 * files dir using [MiniJson].
 */
object Store {

    const val DATA_FILE = "cyvorix.json"
    fun dataFile(filesDir: File): File = File(filesDir, DATA_FILE)

    /** Folder where photos are saved (filesDir/photos). */
    fun photosDir(filesDir: File): File = File(filesDir, "photos").apply { mkdirs() }

    /** Resolve a *stored relative path* to a real [File], or null if there's no photo. */
    fun photoFile(filesDir: File, rel: String?): File? = rel?.let { File(filesDir, it) }

    // ── Calendar day (device local time) ──────────────────────
    fun today(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /**
     * Form is "f", then the current millis in base 36, then a random number from 0 to 999.
     */
    fun newId(): String =
        "f" + System.currentTimeMillis().toString(36) + (0..999).random()

    // ── Entity ⇄ Map conversions ──────────────────────────────
    fun profileToMap(p: Profile): Map<String, Any?> = linkedMapOf(
        "name" to p.name, "age" to p.age, "sex" to p.sex.name,
        "weightKg" to p.weightKg, "heightCm" to p.heightCm,
        "waistCm" to p.waistCm, "chestCm" to p.chestCm, "hipsCm" to p.hipsCm,
        "photoRel" to p.photoRel,
    )

    fun profileFromMap(m: Map<String, Any?>): Profile = Profile(
        name = MiniJson.str(m["name"]) ?: "",
        age = MiniJson.num(m["age"]).toInt(),
        sex = try { Sex.valueOf(MiniJson.str(m["sex"]) ?: "MALE") } catch (_: Throwable) { Sex.MALE },
        weightKg = MiniJson.num(m["weightKg"]),
        heightCm = MiniJson.num(m["heightCm"]),
        waistCm = MiniJson.num(m["waistCm"]),
        chestCm = MiniJson.num(m["chestCm"]),
        hipsCm = MiniJson.num(m["hipsCm"]),
        photoRel = MiniJson.str(m["photoRel"]),
    )

    fun foodToMap(f: FoodEntry): Map<String, Any?> = linkedMapOf(
        "id" to f.id, "date" to f.date, "name" to f.name,
        "calories" to f.calories, "source" to f.source.name,
        "lowKcal" to f.lowKcal, "highKcal" to f.highKcal,
        "note" to f.note, "photoRel" to f.photoRel,
        "benefits" to f.benefits, "benefitsUncertain" to f.benefitsUncertain,
        "sideEffects" to f.sideEffects, "sideEffectsUncertain" to f.sideEffectsUncertain,
        "createdAt" to f.createdAt,
    )

    fun foodFromMap(m: Map<String, Any?>): FoodEntry = FoodEntry(
        id = MiniJson.str(m["id"]) ?: "",
        date = MiniJson.str(m["date"]) ?: "",
        name = MiniJson.str(m["name"]) ?: "",
        calories = MiniJson.num(m["calories"]).toInt(),
        source = try { FoodSource.valueOf(MiniJson.str(m["source"]) ?: "MANUAL") } catch (_: Throwable) { FoodSource.MANUAL },
        lowKcal = if (m["lowKcal"] == null) null else MiniJson.num(m["lowKcal"]).toInt(),
        highKcal = if (m["highKcal"] == null) null else MiniJson.num(m["highKcal"]).toInt(),
        note = MiniJson.str(m["note"]) ?: "",
        photoRel = MiniJson.str(m["photoRel"]),
        benefits = MiniJson.str(m["benefits"]),
        benefitsUncertain = MiniJson.bool(m["benefitsUncertain"]),
        sideEffects = MiniJson.str(m["sideEffects"]),
        sideEffectsUncertain = MiniJson.bool(m["sideEffectsUncertain"]),
        createdAt = MiniJson.num(m["createdAt"]).toLong(),
    )

    fun weightToMap(w: WeightEntry): Map<String, Any?> = linkedMapOf("date" to w.date, "kg" to w.kg)
    fun weightFromMap(m: Map<String, Any?>): WeightEntry =
        WeightEntry(MiniJson.str(m["date"]) ?: "", MiniJson.num(m["kg"]))

    data class Data(
        val profile: Profile = Profile(),
        val foods: List<FoodEntry> = emptyList(),
        val weights: List<WeightEntry> = emptyList(),
    )

    fun dataToMap(d: Data): Map<String, Any?> = linkedMapOf(
        "profile" to profileToMap(d.profile),
        "foods" to d.foods.map { foodToMap(it) },
        "weights" to d.weights.map { weightToMap(it) },
    )

    fun dataFromMap(m: Map<String, Any?>): Data = Data(
        profile = profileFromMap(MiniJson.obj(m["profile"])),
        foods = MiniJson.arr(m["foods"]).map { foodFromMap(MiniJson.obj(it)) },
        weights = MiniJson.arr(m["weights"]).map { weightFromMap(MiniJson.obj(it)) },
    )

    fun load(filesDir: File): Data {
        val file = dataFile(filesDir)
        // No file yet gives an empty profile and empty lists.
        if (!file.exists()) return Data()
        // Any read or parse failure gives empty defaults; the unreadable file is kept aside as
        // cyvorix.json.bad, so the next save does not overwrite it.
        return try { dataFromMap(MiniJson.obj(MiniJson.parse(file.readText()))) }
        catch (_: Exception) { file.renameTo(File(filesDir, "$DATA_FILE.bad")); Data() }
    }

    fun save(filesDir: File, data: Data) {
        // Rewrites the whole file on every save, through a temporary file moved into place, so a
        // crash mid-write leaves the previous file whole.
        val tmp = File(filesDir, "$DATA_FILE.tmp").apply { writeText(MiniJson.write(dataToMap(data))) }
        Files.move(tmp.toPath(), dataFile(filesDir).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /** Log (or replace) the weight for [date] and sync the profile's weight to the
     *  entry with the latest date. */
    fun logWeight(data: Data, date: String, kg: Double): Data {
        // Keeps at most one entry per date: logging a date again replaces its earlier weight.
        val others = data.weights.filter { it.date != date }
        val weights = others + WeightEntry(date, kg)
        // Dates are "yyyy-MM-dd" strings, so comparing them as text matches calendar order
        // ("2024-03-09" < "2024-03-10"). The profile takes the weight of the latest date, not the
        // one just logged.
        val latest = weights.maxByOrNull { it.date }?.kg
        val profile = latest?.let { data.profile.withWeight(it) } ?: data.profile
        // The stored weights list is always returned in ascending date order.
        return data.copy(profile = profile, weights = weights.sortedBy { it.date })
    }
}
