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
        val apiBaseUrl = showTargetPage() ?: return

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

/**
 * Shared by the basic and prime screens: loads the extra target_url in the WebView and returns the
 * early-result API on the page's own scheme and host. Without the extra it finishes and returns null.
 */
internal fun AppCompatActivity.showTargetPage(): String? {
    val targetUrl = intent.getStringExtra("target_url") ?: ""
    if (targetUrl.isEmpty()) {
        finish()
        return null
    }

    setContentView(R.layout.activity_premium_webview)

    val webView = findViewById<WebView>(R.id.webView)
    webView.settings.javaScriptEnabled = true
    webView.settings.domStorageEnabled = true
    webView.webViewClient = WebViewClient()
    webView.loadUrl(targetUrl)

    val uri = Uri.parse(targetUrl)
    return "${uri.scheme}://${uri.authority}/${BasicResultApi.BASIC_GAME_API_PATH}"
}
