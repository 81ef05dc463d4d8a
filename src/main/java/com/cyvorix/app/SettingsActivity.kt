package com.cyvorix.app

class SettingsActivity : BaseActivity()
