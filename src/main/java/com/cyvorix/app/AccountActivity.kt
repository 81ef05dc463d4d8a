package com.cyvorix.app

class AccountActivity : BaseActivity()
