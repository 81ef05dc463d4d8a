package com.cyvorix.app

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout

/**
 * About / credits screen, built on the standard screen layout.
 */
class AboutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContentView comes first so the Ui helpers below work against the activity_screen
        // layout.
        setContentView(R.layout.activity_screen)
        val activity: Activity = this
        Ui.setupHeader(activity, R.string.about_title, null)
        // Sections are added to this root in call order, so reordering the calls reorders the
        // screen.
        val layout: LinearLayout = Ui.root(activity)
        Ui.heading(activity, layout, getString(R.string.app_name), 22f)
        Ui.body(activity, layout, getString(R.string.about_version))
        Ui.body(activity, layout, getString(R.string.about_desc))
        Ui.divider(activity, layout)
        Ui.heading(activity, layout, getString(R.string.about_how_head))
        Ui.body(activity, layout, getString(R.string.about_how_body))
        Ui.divider(activity, layout)
        Ui.heading(activity, layout, getString(R.string.developed_by), 16f)
    }
}
