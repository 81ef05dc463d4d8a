package com.cyvorix.app

class CoachActivity : BaseActivity()
