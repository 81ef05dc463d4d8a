/*
 * Starts the app's launcher screen under Robolectric and prints its non-blank texts, one per line.
 * main runs this single test through JUnitCore so it can be launched as a plain program, and it
 * exits with 0 or 1 depending on whether the test passed.
 */
package com.cyvorix.app

import android.app.Activity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.system.exitProcess

/** Starts the manifest's launcher activity in its host (Robolectric) and prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: error("no launcher activity")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        // The launch intent is passed through, so the activity gets the same action and categories
        // as a real launch.
        val screen = Robolectric.buildActivity(cls, launch).setup().get()
        println(TestScreens.texts(screen.window.decorView).filter { it.isNotBlank() }.joinToString("\n"))
    }
}

fun main() {
    // An empty -Dcyvorix.ai.url means "not set": GuardAi then uses the real service's URL.
    if (System.getProperty("cyvorix.ai.url").isNullOrBlank()) System.clearProperty("cyvorix.ai.url")
    val result = JUnitCore().run(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
