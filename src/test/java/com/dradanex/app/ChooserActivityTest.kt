/*
 * Drives the profile chooser under Robolectric: each card test builds the activity, checks the
 * card's first child label, clicks it and reads back the profile that ProfilePrefs stored. The
 * last test checks the URL chosen for a profile name that matches neither constant.
 */
package com.dradanex.app

import android.content.Context
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChooserActivityTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /** Clicks the labelled card and returns the stored profile. */
    private fun choose(card: Int, label: String): String? {
        val chooser = Robolectric.buildActivity(ChooserActivity::class.java).setup().get()
        val view = chooser.findViewById<MaterialCardView>(card)
        assertEquals(label, (view.getChildAt(0) as TextView).text)
        view.performClick()
        assertTrue(chooser.isFinishing)
        // The click must both finish the chooser and start MainActivity, and the stored profile is
        // read only after that.
        val next = shadowOf(chooser).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        return ProfilePrefs.getProfile(context)
    }

    @Test
    fun clientCardSavesClientAndOpensMain() {
        assertEquals(ProfilePrefs.PROFILE_CLIENT, choose(R.id.cardClient, "Client"))
    }

    @Test
    fun officeCardSavesOfficeAndOpensMain() {
        assertEquals(ProfilePrefs.PROFILE_OFFICE, choose(R.id.cardOffice, "Office"))
    }

    @Test
    fun unknownProfileMapsToClientUrl() {
        // An unknown name such as "admin" falls back to the client URL here, while LaunchTest
        // expects the same stored name to route back to the chooser.
        assertEquals(context.getString(R.string.client_url), ProfilePrefs.urlForProfile(context, "admin"))
    }
}
