/*
 * Shows the splash layout for two seconds, then opens MainActivity if a profile is saved or the
 * chooser if not, and finishes itself.
 */
package com.dradanex.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    private val splashDurationMs = 2000L
    /**
     * Bound to the main looper, so the delayed launch runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // The profile is checked when the delay ends, not when the activity is created.
        handler.postDelayed({
            if (ProfilePrefs.hasProfile(this)) {
                startActivity(Intent(this, MainActivity::class.java))
            } else {
                startActivity(Intent(this, ChooserActivity::class.java))
            }
            finish()
        }, splashDurationMs)
    }

    override fun onDestroy() {
        // Leaving the splash early, e.g. with Back, cancels the pending launch.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
