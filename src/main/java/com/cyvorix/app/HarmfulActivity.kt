package com.cyvorix.app

import android.os.Bundle

/** The avoid list: one card per harmful food, with the reason it is best avoided. */
class HarmfulActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_screen)
        Ui.setupHeader(this, R.string.sec_harmful, NavSections.HARMFUL)
        val root = Ui.root(this)
        for (food in HarmfulFoods.LIST) {
            val card = Ui.card(this, root)
            Ui.heading(this, card, food.name, 15.5f)
            Ui.body(this, card, food.why)
        }
    }
}
