/*
 * Hosts one WebView that opens the URL passed in the intent and shows a result overlay only while
 * the page is a WinGo lottery page with game code WinGo_1M. After each page finishes loading, a
 * script is injected that reports game codes found in XHR JSON responses, plus the current
 * location every second, through the AndroidInterface bridge. Both bridge calls are posted to the
 * main thread. There, handleGameCodeChange and checkUrlAndUpdateVisibility share currentUrl,
 * currentGameCode and isWingo1MinutePage, and they start or stop the overlay's sync loop only when
 * the visibility decision flips.
 */
package com.velsatec.shell.premium.activity

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.velsatec.shell.R
import com.velsatec.shell.premium.overlay.PremiumResultOverlay

/**
 * PremiumWebViewActivity
 * Generic WebView host for premium buttons.
 * Displays different URLs based on which button was clicked.
 */
class PremiumWebViewActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var overlayContainer: View
    private lateinit var overlayPremium: PremiumResultOverlay

    private var targetUrl: String = ""
    private var buttonName: String = ""
    private var currentUrl: String = ""
    /**
     * Stays null until an XHR response carries a game code, so the overlay cannot show before
     * that.
     */
    private var currentGameCode: String? = null
    /**
     * Holds the last visibility decision; each new decision is compared against it so the sync
     * loop is started or stopped once per change.
     */
    private var isWingo1MinutePage: Boolean = false
    /**
     * Bridge methods arrive on a WebView background thread; this main-looper handler moves them
     * onto the UI thread before they touch views or fields.
     */
    private val handler = Handler(Looper.getMainLooper())

    companion object {
        const val EXTRA_TARGET_URL = "target_url"
        const val EXTRA_BUTTON_NAME = "button_name"
        private const val TAG = "PremiumWebViewActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get the target URL and button name from intent
        targetUrl = intent.getStringExtra(EXTRA_TARGET_URL) ?: ""
        buttonName = intent.getStringExtra(EXTRA_BUTTON_NAME) ?: ""

        // Returns before setContentView and initializeViews, so no view field is set on this path;
        // onDestroy guards webView for that reason.
        if (targetUrl.isEmpty()) {
            Log.e(TAG, "Target URL is missing")
            finish()
            return
        }

        setContentView(R.layout.activity_premium_webview)

        // Views and clients are set up before loadWebView, so the first load already reaches the
        // progress bar and the page callbacks.
        initializeViews()
        loadWebView()
    }

    private fun initializeViews() {
        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        overlayContainer = findViewById(R.id.overlayContainer)
        // The overlay receives the activity's lifecycleScope, which is cancelled when the activity
        // is destroyed.
        overlayPremium = PremiumResultOverlay(overlayContainer, lifecycleScope)

        // Initially hide overlay
        overlayContainer.visibility = View.GONE

        // Configure WebView settings
        val webSettings: WebSettings = webView.settings
        // JavaScript must be on for the injected monitoring script and the AndroidInterface bridge
        // to run.
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.builtInZoomControls = false
        webSettings.displayZoomControls = false
        webSettings.setSupportZoom(false)
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        webSettings.databaseEnabled = true
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        webSettings.setSupportMultipleWindows(false) // Prevent opening new window/tab
        webSettings.allowUniversalAccessFromFileURLs = false // Keep file:// URLs from accessing content from other origins
        webSettings.allowFileAccessFromFileURLs = false // Keep file:// URLs from accessing other file:// URLs

        // Add JavaScript interface to communicate with WebView
        webView.addJavascriptInterface(WebAppInterface(), "AndroidInterface")

        // Set WebViewClient to handle navigation within the same WebView
        webView.webViewClient = object : WebViewClient() {
            // Every navigation is loaded in this same WebView: returning true stops the default
            // handling, and the explicit loadUrl starts the page here instead.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Load all URLs in the same WebView
                url?.let {
                    view?.loadUrl(it)
                }
                // Return true to indicate we handled the URL loading (prevents opening in browser)
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Show progress bar while loading
                progressBar.visibility = View.VISIBLE
            }

            // Runs for every finished load, so the monitoring script is injected into each new
            // document; its one-second location poll covers URL changes that produce no new page
            // load.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Hide progress bar when page is loaded
                progressBar.visibility = View.GONE

                // Check if current URL matches Wingo 1-minute and update overlay visibility
                url?.let {
                    checkUrlAndUpdateVisibility(it)
                }

                // Inject JavaScript to monitor page changes and game code
                injectMonitoringScript()
            }

            // Reject pages with certificate errors
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Cancelling the handler aborts the load instead of proceeding past the
                // certificate error.
                handler.cancel()
            }
        }

        // Track loading progress
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Below 100 the bar shows the current value; at 100 it is hidden, matching the
                // hiding in onPageFinished.
                if (newProgress < 100) {
                    progressBar.visibility = View.VISIBLE
                    progressBar.progress = newProgress
                } else {
                    progressBar.visibility = View.GONE
                }
            }
        }
    }

    private fun loadWebView() {
        // Load the target URL
        webView.loadUrl(targetUrl)
    }

    /**
     * Back always closes the activity, even when the WebView has earlier pages.
     */
    override fun onBackPressed() {
        // No WebView history navigation - close this activity
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without a target URL onCreate finishes before the views are set up.
        if (::webView.isInitialized) webView.destroy()
    }

    override fun onPause() {
        super.onPause()
        // Passes the activity lifecycle on to the WebView so it can pause its extra processing
        // while hidden; onResume undoes this.
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    /**
     * Check if current URL matches saasLottery WinGo pages and update overlay visibility
     * Shows overlay for any page containing /saasLottery/WinGo in the URL
     * Hides overlay for all other pages
     * Only shows overlay if gameCode matches WinGo_1M
     */
    private fun checkUrlAndUpdateVisibility(url: String) {
        // Stored so handleGameCodeChange can re-evaluate the last known URL when only the game
        // code changes.
        currentUrl = url

        Log.d(TAG, "[DETECTION] Checking URL visibility: $url")
        Log.d(TAG, "[DETECTION] Current Game Code: $currentGameCode")

        // Check if current URL contains saasLottery/WinGo (handle both # and non-# versions)
        // Check for various patterns: /#/saasLottery/WinGo, /saasLottery/WinGo, saasLottery/WinGo
        val isWingoPage = url.contains("/#/saasLottery/WinGo", ignoreCase = true) ||
                          url.contains("/saasLottery/WinGo", ignoreCase = true) ||
                          url.contains("saasLottery/WinGo", ignoreCase = true)

        // Both conditions must hold. A WinGo URL with another code or a null code keeps the
        // overlay hidden, and so does WinGo_1M reported on a different page.
        val shouldShow = isWingoPage && currentGameCode == "WinGo_1M"

        // Only a changed decision touches the overlay, so repeated one-second URL reports with the
        // same outcome do not restart the sync loop.
        if (shouldShow != isWingo1MinutePage) {
            isWingo1MinutePage = shouldShow

            if (shouldShow) {
                overlayContainer.visibility = View.VISIBLE
                overlayPremium.startSyncLoop()
            } else {
                overlayContainer.visibility = View.GONE
                overlayPremium.stopSyncLoop()
            }
        }
    }

    /**
     * Handle game code changes from WebView
     * Re-checks overlay visibility when the game code changes
     */
    private fun handleGameCodeChange(gameCode: String?) {
        // Each matching XHR response reports its code again, and repeats are dropped here so only
        // a real change triggers a re-check.
        if (currentGameCode == gameCode) return

        Log.d(TAG, "[DETECTION] Game Code Changed: $currentGameCode -> $gameCode")

        currentGameCode = gameCode

        // Re-check visibility with new game code
        checkUrlAndUpdateVisibility(currentUrl)
    }

    /**
     * Inject JavaScript to monitor for page changes and game code
     */
    private fun injectMonitoringScript() {
        // The script wraps XHR send so that each loaded response parsing as JSON is checked for
        // gameCode at top level and under data. Non-JSON responses throw inside the try and are
        // ignored. The open wrapper only forwards its arguments, and setInterval reports the
        // location every 1000 ms.
        val monitoringScript = """
            (function() {
                // Intercept XMLHttpRequest to detect game code
                const originalXHROpen = XMLHttpRequest.prototype.open;
                const originalXHRSend = XMLHttpRequest.prototype.send;
                
                XMLHttpRequest.prototype.open = function(method, url, ...args) {
                    return originalXHROpen.apply(this, [method, url, ...args]);
                };
                
                XMLHttpRequest.prototype.send = function(data) {
                    this.addEventListener('load', function() {
                        try {
                            const responseText = this.responseText || '';
                            if (responseText) {
                                const response = JSON.parse(responseText);
                                if (response.gameCode) AndroidInterface.onGameCodeDetected(response.gameCode);
                                if (response.data && response.data.gameCode) AndroidInterface.onGameCodeDetected(response.data.gameCode);
                            }
                        } catch (e) {}
                    });
                    return originalXHRSend.apply(this, [data]);
                };
                
                // Monitor URL changes
                setInterval(function() {
                    AndroidInterface.onPageUrlChange(window.location.href);
                }, 1000);
            })();
        """.trimIndent()

        // No result callback is passed, so the script's effects reach the app only through
        // AndroidInterface calls.
        webView.evaluateJavascript(monitoringScript, null)
    }

    /**
     * JavaScript Interface for communicating with WebView
     */
    inner class WebAppInterface {
        @JavascriptInterface
        fun onGameCodeDetected(gameCode: String) {
            // Posted to the main looper because this method runs off the UI thread, while
            // handleGameCodeChange changes fields and views.
            handler.post {
                handleGameCodeChange(gameCode)
            }
        }

        @JavascriptInterface
        fun onPageUrlChange(currentUrl: String) {
            // The parameter shadows the activity's currentUrl field; the page's own location is
            // passed on and becomes the stored currentUrl.
            handler.post {
                checkUrlAndUpdateVisibility(currentUrl)
            }
        }
    }
}
