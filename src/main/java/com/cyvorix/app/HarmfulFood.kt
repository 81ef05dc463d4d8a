/*
 * Value type pairing a food name string with a reason string, compared by content.
 */
package com.cyvorix.app

data class HarmfulFood(val name: String, val why: String)
