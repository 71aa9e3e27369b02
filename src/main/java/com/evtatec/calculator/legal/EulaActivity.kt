/*
 * Shows the R.string.calculator_eula text, converted through getHtml, in a single TextView with
 * tappable links, under the eula_activity_name title; start launches it from any Context.
 */
package com.evtatec.calculator.legal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.widget.TextView
import com.evtatec.calculator.navigation.NavigationChildActivity
import com.evtatec.ktx.getHtml
import kotlin.jvm.JvmStatic

class EulaActivity : NavigationChildActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = resources.getString(R.string.eula_activity_name)
        setContentView(R.layout.eula_activity)
        // Shows the up arrow; the !! throws if the activity has no support action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        findViewById<TextView>(R.id.eula_content).run {
            this.movementMethod = LinkMovementMethod.getInstance()
            this.setLinksClickable(true)
            this.text = this.resources.getHtml(R.string.calculator_eula)
        }
    }

    companion object {

        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, EulaActivity::class.java)
            context.startActivity(intent)
        }
    }
}
