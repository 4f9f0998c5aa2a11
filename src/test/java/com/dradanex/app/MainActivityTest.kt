/*
 * Exercises MainActivity's WebView shell under Robolectric: settings and start URL, the progress
 * bar, link routing, the offline and error overlay, back navigation, and camera and microphone
 * permissions. Helpers fake network state, web requests and page permission requests.
 * answerPermissions stands in for the system dialog by replying to the permission intent
 * Robolectric records. Most tests call start(), which marks the network online first, then drive
 * the WebView's client callbacks directly through its shadow.
 */
package com.dradanex.app

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    private fun goOnline() {
        // Adds the internet capability to the active network's shadow; the offline test shows the
        // activity treats a network without it as offline.
        val cm = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm.getNetworkCapabilities(cm.activeNetwork))
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun start(online: Boolean = true): MainActivity {
        if (online) goOnline()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private val MainActivity.web get() = findViewById<WebView>(R.id.webView)

    private fun visibility(activity: MainActivity, id: Int) = activity.findViewById<View>(id).visibility

    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Records what the activity does with a page's request: granted holds the array passed to
     * grant and stays null until then, and denied turns true on deny.
     */
    private class PageRequest(vararg val asked: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://example.com/")
        override fun getResources() = arrayOf(*asked)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    /** Answers the next permission dialog, granting [granted]; returns the permissions it asked for. */
    private fun answerPermissions(activity: MainActivity, vararg granted: String): List<String> {
        // Robolectric records requestPermissions as an activity started for result, whose intent
        // carries the asked permission names.
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        val perms = asked.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // The shadow grants make later permission checks pass, and the result codes mirror them:
        // granting [CAMERA] over asked [CAMERA, RECORD_AUDIO] yields [GRANTED, DENIED].
        granted.forEach { shadowOf(activity.application).grantPermissions(it) }
        val codes = perms.map { if (it in granted) PERMISSION_GRANTED else PERMISSION_DENIED }.toIntArray()
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK,
            Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, codes))
        return perms.toList()
    }

    @Test
    fun loadsStoredProfileUrlWithJavaScriptStorageAndAgent() {
        ProfilePrefs.saveProfile(context, ProfilePrefs.PROFILE_OFFICE)
        val web = start().web
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(web.settings.userAgentString.endsWith(" AwidApp/1.2.2"))
        // The office profile was stored first, so the office URL must be loaded rather than the
        // client default.
        assertEquals(context.getString(R.string.office_url), shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun progressBarShowsOnlyWhileLoading() {
        val main = start()
        val chrome = shadowOf(main.web).webChromeClient
        // The pairs show the bar is recomputed on every call: 1 and 99 show it, while 0 and 100
        // hide it, whatever the previous state.
        for ((progress, shown) in listOf(1 to true, 100 to false, 99 to true, 0 to false)) {
            chrome.onProgressChanged(main.web, progress)
            assertEquals(if (shown) View.VISIBLE else View.GONE, visibility(main, R.id.pageProgress))
        }
    }

    @Test
    fun allowedHostStaysOtherLinksGoToAnotherApp() {
        val main = start()
        shadowOf(main).nextStartedActivity // the startup permission request
        val client = shadowOf(main.web).webViewClient
        // Returning false keeps the load in the WebView: the bare host and a subdomain stay, while
        // badexample.com, which merely ends with the same letters, is sent out.
        assertFalse(client.shouldOverrideUrlLoading(main.web, request("https://example.com/a")))
        assertFalse(client.shouldOverrideUrlLoading(main.web, request("https://shop.example.com/")))
        for (url in listOf("https://badexample.com/", "whatsapp://send?text=hi")) {
            assertTrue(client.shouldOverrideUrlLoading(main.web, request(url)))
            // Each refused URL must leave as an ACTION_VIEW intent carrying the exact URL, custom
            // schemes included.
            val sent = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, sent.action)
            assertEquals(url, sent.dataString)
        }
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(main.web, "ftp://example.org/file"))
        assertNull(shadowOf(main).nextStartedActivity)
        shadowOf(main.application).checkActivities(true) // no app here handles tel:
        // With resolution checks on, starting an intent for tel: throws inside Robolectric, so
        // returning true shows the activity absorbs that failure.
        assertTrue(client.shouldOverrideUrlLoading(main.web, request("tel:123")))
    }

    @Test
    fun offlineShowsOverlayAndRetryLoadsClientUrlOnceOnline() {
        val main = start(online = false)
        assertEquals(View.VISIBLE, visibility(main, R.id.errorOverlay))
        main.findViewById<View>(R.id.btnRetry).performClick()
        assertEquals(View.VISIBLE, visibility(main, R.id.errorOverlay))
        assertNull(shadowOf(main.web).lastLoadedUrl)
        goOnline()
        main.findViewById<View>(R.id.btnRetry).performClick()
        assertEquals(View.GONE, visibility(main, R.id.errorOverlay))
        // No profile was stored, so the retried load uses the client URL.
        assertEquals(context.getString(R.string.client_url), shadowOf(main.web).lastLoadedUrl)
    }

    @Test
    fun onlyMainFrameErrorsShowOverlayUntilNextPageStarts() {
        val main = start()
        val client = shadowOf(main.web).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "host lookup"
        }
        client.onReceivedError(main.web, request("https://example.com/a.png", mainFrame = false), error)
        assertEquals(View.GONE, visibility(main, R.id.errorOverlay))
        client.onReceivedError(main.web, request("https://example.com/"), error)
        client.onPageFinished(main.web, "https://example.com/")
        // The overlay is checked after onPageFinished, so finishing the failed page must not clear
        // it; only the next onPageStarted does.
        assertEquals(View.VISIBLE, visibility(main, R.id.errorOverlay))
        client.onPageStarted(main.web, "https://example.com/", null)
        assertEquals(View.GONE, visibility(main, R.id.errorOverlay))
    }

    @Test
    fun backWalksHistoryThenCloses() {
        val main = start()
        shadowOf(main.web).pushEntryToHistory("https://example.com/")
        shadowOf(main.web).pushEntryToHistory("https://example.com/next")
        // Two history entries let the first back press go back inside the WebView; with no earlier
        // entry left, the second press finishes the activity.
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(main.web).goBackInvocations)
        assertFalse(main.isFinishing)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun asksForMediaAtStartAndGrantsPageCaptureOnceAllowed() {
        val main = start()
        assertEquals(listOf(CAMERA, RECORD_AUDIO), answerPermissions(main))
        val page = PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        shadowOf(main.web).webChromeClient.onPermissionRequest(page)
        // The page request stays pending while both permissions are missing and is granted only
        // after a second dialog allows them.
        assertNull(page.granted)
        assertEquals(listOf(CAMERA, RECORD_AUDIO), answerPermissions(main, CAMERA, RECORD_AUDIO))
        assertArrayEquals(page.asked, page.granted)
    }

    @Test
    fun pageCaptureIsDeniedWhenOnePermissionStaysRefused() {
        val main = start()
        answerPermissions(main, CAMERA)
        val page = PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        shadowOf(main.web).webChromeClient.onPermissionRequest(page)
        // Only the permission still missing is asked for again, and refusing it denies the whole
        // page request rather than granting the video part.
        assertEquals(listOf(RECORD_AUDIO), answerPermissions(main))
        assertTrue(page.denied)
        assertNull(page.granted)
    }

    @Test
    fun resourceWithoutAndroidPermissionIsGrantedDirectly() {
        val main = start()
        val page = PageRequest(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)
        shadowOf(main.web).webChromeClient.onPermissionRequest(page)
        // A resource that needs no Android permission is granted within onPermissionRequest
        // itself, with no dialog answered.
        assertArrayEquals(page.asked, page.granted)
    }
}
