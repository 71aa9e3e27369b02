package com.evtatec.calculator.navigation

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the screens opened from the navigation; the theme gives them an action bar, and Up goes
 * back.
 */
open class NavigationChildActivity : AppCompatActivity() {

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
