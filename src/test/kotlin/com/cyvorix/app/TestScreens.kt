/*
 * Searches view trees depth-first for an exact text, taps the match and then drains the main
 * looper, and seeds stored data. texts(Activity) reads only contentRoot, while click and waitFor
 * search the whole window.
 */
package com.cyvorix.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** Helpers shared by the screen tests. */
object TestScreens {
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    /** Every text shown under [v], in order. */
    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(a: Activity): List<String> = texts(a.findViewById<View>(R.id.contentRoot))

    /** The first view under [v] showing exactly [text]. */
    fun find(v: View, text: String): TextView? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    fun click(a: Activity, text: String) {
        // The whole window is searched, so header buttons such as back are found too.
        var v: View = find(a.window.decorView, text) ?: error("no view shows \"$text\" in ${texts(a)}")
        // A tap on a plain label lands on the nearest clickable view holding it.
        while (!v.isClickable && v.parent is View) v = v.parent as View
        v.performClick()
        // Runs the work the click posted to the main looper, so checks made right after it see its
        // effect.
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets background work finish until the screen shows [text]. */
    fun waitFor(a: Activity, text: String) {
        // Tries at most 400 rounds, 25 ms apart, which is about ten seconds before failing.
        repeat(400) {
            idle()
            if (find(a.window.decorView, text) != null) return
            Thread.sleep(25)
        }
        error("\"$text\" never showed; the screen shows ${texts(a.window.decorView)}")
    }

    /**
     * Writes to the app's files directory, so activities built afterwards load this data.
     */
    fun saveData(d: Store.Data) = Store.save(app.filesDir, d)

    val PROFILE = Profile(name = "Amina", age = 30, sex = Sex.FEMALE, weightKg = 60.0, heightCm = 165.0)
}
