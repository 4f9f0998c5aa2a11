/*
 * Shows two cards, one per profile. Tapping a card saves that profile through ProfilePrefs and
 * then starts MainActivity, which reads the saved value to choose its start URL.
 */
package com.dradanex.app

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.card.MaterialCardView

class ChooserActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chooser)

        findViewById<MaterialCardView>(R.id.cardClient).setOnClickListener {
            openWithProfile(ProfilePrefs.PROFILE_CLIENT)
        }
        findViewById<MaterialCardView>(R.id.cardOffice).setOnClickListener {
            openWithProfile(ProfilePrefs.PROFILE_OFFICE)
        }
    }

    private fun openWithProfile(profile: String) {
        ProfilePrefs.saveProfile(this, profile)
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the chooser from the back stack, so Back from MainActivity does not
        // return here.
        finish()
    }
}
