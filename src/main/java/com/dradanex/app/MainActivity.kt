/*
 * Shows the saved profile's start page in a full-screen WebView and keeps browsing within one
 * configured host, passing other links to outside apps. onCreate reads the host and start URL,
 * then sets up the WebView. It installs a chrome client that mirrors page progress and answers
 * camera and microphone requests, and a view client that filters navigation and tracks main-frame
 * failures. A page permission request that needs runtime permissions waits in
 * pendingWebPermissionRequest until the single permission launcher returns. The error overlay
 * appears when there is no network or the main-frame load fails, and it hides when a new page
 * starts; Retry reloads the start URL.
 */
package com.dradanex.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var pageProgress: ProgressBar
    private lateinit var errorOverlay: View
    private lateinit var btnRetry: MaterialButton

    /**
     * Set in onCreate from a string resource. It is compared with lowercased URL hosts, so it only
     * matches if the resource value is lowercase too.
     */
    private var allowedHost: String = ""
    private var startUrl: String = ""
    /**
     * Set by a main-frame load error and cleared at each page start, so onPageFinished does not
     * hide the overlay that the error showed.
     */
    private var mainFrameFailed = false

    /**
     * A page request waiting on the system permission dialog. Only one is held at a time, and the
     * launcher callback answers and clears it.
     */
    private var pendingWebPermissionRequest: PermissionRequest? = null
    // True while a launcher dialog is open; its callback also answers a page request made meanwhile.
    private var permissionDialogOpen = false

    private val mediaPermissions = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO
    )

    /**
     * Created as a field initializer because result launchers must be registered before the
     * activity is started. The result map is ignored; grantWebPermissionRequest checks the
     * permissions again, so the pending request is either granted in full or denied.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ ->
            permissionDialogOpen = false
            val pending = pendingWebPermissionRequest
            if (pending != null) {
                grantWebPermissionRequest(pending)
                pendingWebPermissionRequest = null
            }
        }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        pageProgress = findViewById(R.id.pageProgress)
        errorOverlay = findViewById(R.id.errorOverlay)
        btnRetry = findViewById(R.id.btnRetry)

        allowedHost = getString(R.string.allowed_host)
        // A missing or unrecognised stored profile falls back to the client profile.
        val profile = ProfilePrefs.getProfile(this) ?: ProfilePrefs.PROFILE_CLIENT
        startUrl = ProfilePrefs.urlForProfile(this, profile)
        val uaSuffix = " AwidApp/1.2.2"

        // JavaScript and DOM storage are enabled for the hosted pages, zoom is turned off, and
        // media may play without a tap.
        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadsImagesAutomatically = true
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = false
            displayZoomControls = false
            setSupportZoom(false)
            mediaPlaybackRequiresUserGesture = false
            // Appends to the default user agent instead of replacing it, so the server still sees
            // the normal WebView string followed by the suffix.
            userAgentString = "$userAgentString$uaSuffix"
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // Both 0 and 100 hide the bar. For example, 45 shows it at 45, and 100 hides it
                // once loading completes.
                if (newProgress in 1..99) {
                    pageProgress.visibility = View.VISIBLE
                    pageProgress.progress = newProgress
                } else {
                    pageProgress.visibility = View.GONE
                }
            }

            override fun onPermissionRequest(request: PermissionRequest?) {
                if (request == null) return
                // Granted at once when every mapped Android permission is already held. Resources
                // with no mapping add nothing to check; for example, a video-only request needs
                // only CAMERA.
                if (hasAndroidPermissionsForWebRequest(request)) {
                    request.grant(request.resources)
                } else {
                    pendingWebPermissionRequest = request
                    val deniedPerms = androidPermissionsForWebRequest(request).filter {
                        ContextCompat.checkSelfPermission(this@MainActivity, it) !=
                            PackageManager.PERMISSION_GRANTED
                    }.toTypedArray()
                    if (deniedPerms.isEmpty()) {
                        request.grant(request.resources)
                        pendingWebPermissionRequest = null
                    } else if (!permissionDialogOpen) {
                        permissionDialogOpen = true
                        permissionLauncher.launch(deniedPerms)
                    }
                }
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                // Returning false lets the WebView load the URL itself. Returning true means the
                // link was handed off or dropped, and the WebView stays on its current page.
                val uri = request.url ?: return false
                if (!isAllowedHost(uri)) {
                    openExternal(uri)
                    return true
                }
                return false
            }

            // Older string-based overload that applies the same host check.
            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                if (!isAllowedHost(uri)) {
                    openExternal(uri)
                    return true
                }
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Each new page start clears a previous failure; an error during this load sets
                // the flag again.
                mainFrameFailed = false
                errorOverlay.visibility = View.GONE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                if (!mainFrameFailed) errorOverlay.visibility = View.GONE
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Errors for subresources, such as a missing image, are ignored; only a failed
                // page load shows the overlay.
                if (request.isForMainFrame) {
                    mainFrameFailed = true
                    showErrorOverlay()
                }
            }
        }

        btnRetry.setOnClickListener { loadStartUrl() }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back walks the WebView history first and closes the activity only from the
                    // first page.
                    if (webView.canGoBack()) webView.goBack() else finish()
                }
            }
        )

        // Permissions are asked for up front, so camera and microphone are usually granted before
        // a page needs them. The dialog is launched before the first load.
        requestMediaPermissionsIfNeeded()
        loadStartUrl()
    }

    private fun requestMediaPermissionsIfNeeded() {
        val missing = mediaPermissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()
        // Skipped while a page request is pending, so the launcher is not started a second time.
        if (missing.isNotEmpty() && pendingWebPermissionRequest == null) {
            permissionDialogOpen = true
            permissionLauncher.launch(missing)
        }
    }

    /**
     * Maps web resource names to Android permissions, and the set drops duplicates. Other
     * resources map to nothing. For example, video plus audio capture yields CAMERA and
     * RECORD_AUDIO.
     */
    private fun androidPermissionsForWebRequest(request: PermissionRequest): List<String> {
        val out = mutableSetOf<String>()
        for (res in request.resources) {
            when (res) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> out.add(Manifest.permission.CAMERA)
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> out.add(Manifest.permission.RECORD_AUDIO)
            }
        }
        return out.toList()
    }

    /**
     * Also true when the mapping is empty, because all() on an empty list returns true.
     */
    private fun hasAndroidPermissionsForWebRequest(request: PermissionRequest): Boolean =
        androidPermissionsForWebRequest(request).all {
            ContextCompat.checkSelfPermission(this, it) ==
                PackageManager.PERMISSION_GRANTED
        }

    /**
     * Grants every requested resource or denies the whole request; there is no partial grant.
     */
    private fun grantWebPermissionRequest(request: PermissionRequest) {
        if (hasAndroidPermissionsForWebRequest(request)) request.grant(request.resources)
        else request.deny()
    }

    private fun loadStartUrl() {
        // Without an internet-capable network, the overlay is shown and no load is attempted;
        // Retry runs this same check.
        if (!isNetworkAvailable()) {
            showErrorOverlay()
            return
        }
        errorOverlay.visibility = View.GONE
        webView.loadUrl(startUrl)
    }

    private fun showErrorOverlay() {
        errorOverlay.visibility = View.VISIBLE
    }

    private fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities reported for it, counts as offline.
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // The allowed host itself or any of its subdomains stays inside the WebView.
    private fun isAllowedHost(uri: Uri): Boolean {
        val host = uri.host?.lowercase() ?: return false
        return host == allowedHost || host.endsWith(".$allowedHost")
    }

    // Only a fixed set of schemes is handed to other apps; anything else is ignored.
    private fun openExternal(uri: Uri) {
        when (uri.scheme?.lowercase()) {
            "http", "https", "mailto", "tel", "whatsapp" -> {
                // A link that no installed app handles is dropped as well.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: ActivityNotFoundException) { }
            }
            else -> { }
        }
    }
}
