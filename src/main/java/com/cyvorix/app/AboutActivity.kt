/*
 * Builds a static about screen: it sets the shared screen layout and header, then adds the app
 * name, version, description, a how-it-works section and a developer credit, separated by
 * dividers, to the container that Ui.root returns.
 */
package com.cyvorix.app

import android.os.Bundle

/**
 * About / credits screen, built on the standard screen layout.
 */
class AboutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_screen)
        Ui.setupHeader(this, R.string.about_title, null)
        val layout = Ui.root(this)
        Ui.heading(this, layout, getString(R.string.app_name), 22f)
        Ui.body(this, layout, getString(R.string.about_version))
        Ui.body(this, layout, getString(R.string.about_desc))
        Ui.divider(this, layout)
        Ui.heading(this, layout, getString(R.string.about_how_head))
        Ui.body(this, layout, getString(R.string.about_how_body))
        Ui.divider(this, layout)
        Ui.heading(this, layout, getString(R.string.developed_by), 16f)
    }
}
