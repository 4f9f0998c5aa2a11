/*
 * Launches the app through the launcher intent the manifest declares and follows the splash screen
 * to whichever activity it starts next. The shared launch helper advances the main looper in two
 * steps to pin down when the splash finishes. Each test then inspects the started intent to check
 * routing by stored profile.
 */
package com.dradanex.app

import android.app.Activity
import android.content.Context
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the app as the launcher does: the manifest picks the activity. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    private fun launch(): Activity {
        // Because the class comes from the package manager, a manifest change to the entry
        // activity fails the SplashActivity check below.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val launcher = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val splash = Robolectric.buildActivity(launcher, intent).setup().get()
        assertTrue(splash is SplashActivity)
        // With two idle steps of 1000 ms, the test passes only if the splash finishes after the
        // first second and by the end of the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertFalse(splash.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertTrue(splash.isFinishing)
        return splash
    }

    @Test
    fun startsOnSplashAndRoutesToChooserWithoutProfile() {
        val next = shadowOf(launch()).nextStartedActivity
        assertEquals(ChooserActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun routesToMainWithStoredProfile() {
        ProfilePrefs.saveProfile(context, ProfilePrefs.PROFILE_OFFICE)
        val next = shadowOf(launch()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun unknownStoredProfileRoutesToChooser() {
        // A stored value matching neither profile constant is treated like no profile and sends
        // the user back to the chooser.
        ProfilePrefs.saveProfile(context, "admin")
        val next = shadowOf(launch()).nextStartedActivity
        assertEquals(ChooserActivity::class.java.name, next.component!!.className)
    }
}
