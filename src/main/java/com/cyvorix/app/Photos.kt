package com.cyvorix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min

/** Photo file helpers: staging picked photos, loading them scaled, cropping to a circle. */
object Photos {

    // Longest side, in pixels, of a staged photo.
    private const val MAX_DIM = 1280

    /**
     * Copy a picked/captured photo to [dest] as a JPEG, scaling it down so the
     * longer side is at most [MAX_DIM]. Falls back to a raw byte copy if the
     * image can't be decoded.
     */
    fun stage(ctx: Context, source: Uri, dest: File): Boolean = try {
        // A missing stream yields false. The whole file is read into memory first so the same
        // bytes can be written out raw if decoding fails.
        val bytes = ctx.contentResolver.openInputStream(source)?.use { it.readBytes() }
            ?: return false
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        if (bmp == null) {
            dest.parentFile?.mkdirs()
            dest.writeBytes(bytes)
            true
        } else {
            // Example: 4000×3000 gives 1280/4000 = 0.32, so 1280×960. A photo already within 1280
            // gets scale ≥ 1 and is kept at full size. coerceAtLeast(1) avoids dividing by zero on
            // a 0-sized bitmap.
            val scale = MAX_DIM.toFloat() / maxOf(bmp.width, bmp.height).coerceAtLeast(1)
            val out = if (scale < 1f) {
                val w = (bmp.width * scale).toInt().coerceAtLeast(1)
                val h = (bmp.height * scale).toInt().coerceAtLeast(1)
                Bitmap.createScaledBitmap(bmp, w, h, true)
            } else bmp
            dest.parentFile?.mkdirs()
            // The output is always JPEG at quality 85, whatever the source format, and any
            // existing file at dest is overwritten.
            FileOutputStream(dest).use { out.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            true
        }
    } catch (_: Exception) {
        false
    }

    /** Load an on-device photo, sample-scaled to roughly [maxPx]. */
    fun load(file: File?, maxPx: Int = 512): Bitmap? {
        if (file == null || !file.exists()) return null
        return try {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, opts)
            var sample = 1
            // Doubles until both sides are at most twice maxPx. Example: 4000×3000 with 512 gives
            // sample 4, so 1000×750. The result can be up to twice maxPx.
            while (opts.outWidth / sample > maxPx * 2 || opts.outHeight / sample > maxPx * 2) sample *= 2
            BitmapFactory.decodeFile(
                file.absolutePath,
                BitmapFactory.Options().apply { inSampleSize = sample },
            )
        } catch (_: Exception) {
            null
        }
    }

    /** Crop a bitmap to a circle. */
    fun circle(bmp: Bitmap): Bitmap {
        val size = min(bmp.width, bmp.height)
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        // The shader has no offset, so a non-square bitmap contributes its top-left size×size
        // area.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        return out
    }
}
