package com.velsatec.shell.prime.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.velsatec.shell.R
import com.velsatec.shell.basic.activity.showTargetPage
import com.velsatec.shell.prime.overlay.PrimeOverlay
import com.velsatec.shell.utils.ApiClient
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * WebView for prime buttons, with PrimeOverlay fed from the early-result API of the page's host.
 */
class PrimeWebActivity : AppCompatActivity() {
    private val handler = Handler(Looper.getMainLooper())
    private var primeOverlay: PrimeOverlay? = null
    private var apiBaseUrl = ""

    private val pollRunnable = object : Runnable {
        override fun run() {
            fetchPrediction()
            handler.postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        apiBaseUrl = showTargetPage() ?: return

        primeOverlay = PrimeOverlay(findViewById(R.id.overlayContainer)).also { it.show() }
        handler.post(pollRunnable)
    }

    // The result while the server's status is true, null (connecting) otherwise.
    private fun fetchPrediction() {
        lifecycleScope.launch {
            val prediction = try {
                val jsonResponse = JSONObject(ApiClient.getGameRequest("early-wingo1-result", apiBaseUrl))
                if (jsonResponse.getBoolean("status")) jsonResponse.getInt("result").toString() else null
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching prediction: ${e.message}")
                null
            }
            primeOverlay?.updatePrediction(prediction)
        }
    }

    override fun onDestroy() {
        handler.removeCallbacks(pollRunnable)
        primeOverlay?.hide()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "PrimeWebActivity"
        private const val POLL_INTERVAL_MS = 1000L
    }
}
