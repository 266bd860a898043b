package com.velsatec.shell.basic.activity

import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.velsatec.shell.R
import com.velsatec.shell.basic.overlay.BasicResultApi
import com.velsatec.shell.basic.overlay.BasicResultOverlayController
import com.velsatec.shell.basic.overlay.BasicResultOverlayView

/**
 * WebView for basic buttons, with the early-result overlay of the page's game server.
 */
class BasicWebActivity : AppCompatActivity() {
    private var overlayController: BasicResultOverlayController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val targetUrl = intent.getStringExtra("target_url") ?: ""
        if (targetUrl.isEmpty()) {
            finish()
            return
        }

        setContentView(R.layout.activity_premium_webview)

        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        webView.loadUrl(targetUrl)

        // The game server's API lives on the page's own scheme and host.
        val uri = Uri.parse(targetUrl)
        val apiBaseUrl = "${uri.scheme}://${uri.authority}/${BasicResultApi.BASIC_GAME_API_PATH}"
        overlayController = BasicResultOverlayController(
            apiBaseUrl,
            BasicResultOverlayView(findViewById(R.id.overlayContainer))
        ).also { it.start() }
    }

    override fun onDestroy() {
        overlayController?.stop()
        super.onDestroy()
    }
}
