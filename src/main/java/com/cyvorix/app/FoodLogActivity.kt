package com.cyvorix.app

class FoodLogActivity : BaseActivity()
