/*
 * Screen that BootstrapActivity opens when no engine is available, offering one button that opens
 * this app's store listing. The click listener is attached in onStart and removed in onStop, so it
 * is active only while the activity is visible; start() launches it from any context.
 */
package com.evtatec.calculator

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.evtatec.android.util.openPlayStore

class InvalidCertificateActivity : AppCompatActivity() {

    private lateinit var gotoStoreButton: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.invalid_certificate_activity)
        gotoStoreButton = findViewById(R.id.invalid_certificate_goto_store)
    }

    override fun onStart() {
        super.onStart()

        gotoStoreButton.setOnClickListener {
            openPlayStore(this)
        }
    }

    override fun onStop() {
        gotoStoreButton.setOnClickListener(null)

        super.onStop()
    }

    companion object {

        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, InvalidCertificateActivity::class.java))
        }
    }
}
