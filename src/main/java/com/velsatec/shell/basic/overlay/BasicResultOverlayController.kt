package com.velsatec.shell.basic.overlay

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.velsatec.shell.utils.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

class BasicResultOverlayController(
    private val apiBaseUrl: String,
    private val overlayView: BasicResultOverlayView
) {
    private val handler = Handler(Looper.getMainLooper())
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    
    private var pollingRunnable: Runnable? = null
    private var resultDisplayRunnable: Runnable? = null
    private var delayedShowRunnable: Runnable? = null
    
    private var isResultDisplayed = false
    private var lastFetchedResult: Int? = null
    private var resultDelayMs: Long = 0 // Delay in milliseconds before showing result (default none)
    
    companion object {
        private const val TAG = "BasicResultOverlayController"
        private const val POLL_INTERVAL_MS = 500L // Poll every 500ms
        private const val RESULT_DISPLAY_DURATION_MS = 20000L // Show result for 20 seconds
    }
    
    fun start() {
        Log.d(TAG, "Starting BasicResultOverlayController with polling")
        // Show connecting state initially
        handler.post {
            overlayView.showConnecting(true)
        }
        startPolling()
    }

    /**
     * Update the result delay in milliseconds (negative values become 0).
     * Delay affects when new results appear, not when fetching starts.
     */
    fun setResultDelayMs(delayMs: Long) {
        resultDelayMs = delayMs.coerceAtLeast(0)
    }
    
    private fun startPolling() {
        pollingRunnable = object : Runnable {
            override fun run() {
                fetchEarlyResult()
                handler.postDelayed(this, POLL_INTERVAL_MS)
            }
        }
        handler.post(pollingRunnable!!)
    }
    
    private fun fetchEarlyResult() {
        coroutineScope.launch {
            try {
                val response = ApiClient.getGameRequest(
                    endpoint = "early-wingo1-result",
                    customBaseUrl = apiBaseUrl
                )
                
                val jsonResponse = JSONObject(response)
                val status = jsonResponse.getBoolean("status")
                
                if (status) {
                    val result = jsonResponse.getInt("result")
                    val period = jsonResponse.optString("period", "")
                    
                    // Check if this is a new result
                    val isNewResult = lastFetchedResult == null || 
                                     lastFetchedResult != result
                    
                    if (isNewResult) {
                        Log.d(TAG, "New early result detected: result=$result, period=$period (previous: $lastFetchedResult)")
                        lastFetchedResult = result
                        isResultDisplayed = true
                        
                        // Show result on UI thread
                        handler.post {
                            showResult(result)
                        }
                    }
                } else {
                    // Period ended, result reset to -1
                    if (isResultDisplayed) {
                        Log.d(TAG, "Result reset to -1, waiting for new result")
                        isResultDisplayed = false
                        lastFetchedResult = null
                        // Show connecting state, dropping a result still waiting for its delay
                        handler.post {
                            delayedShowRunnable?.let { handler.removeCallbacks(it) }
                            overlayView.showConnecting(true)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching early result: ${e.message}", e)
                // Don't show error to user, just log it
                // The overlay will continue showing the last result or connecting state
            }
        }
    }
    
    private fun showResult(result: Int) {
        // Cancel any ongoing display timeouts
        resultDisplayRunnable?.let { handler.removeCallbacks(it) }
        delayedShowRunnable?.let { handler.removeCallbacks(it) }
        
        // Apply delay before showing result (delay is in milliseconds)
        delayedShowRunnable = Runnable {
            // Show result on overlay
            overlayView.showResult(result)
            
            // After 20 seconds, go back to connecting state. isResultDisplayed stays set until the
            // server resets the result, so the same result is not shown again.
            resultDisplayRunnable = Runnable {
                overlayView.showConnecting(true)
            }
            handler.postDelayed(resultDisplayRunnable!!, RESULT_DISPLAY_DURATION_MS)
        }
        handler.postDelayed(delayedShowRunnable!!, resultDelayMs)
    }
    
    fun stop() {
        pollingRunnable?.let { handler.removeCallbacks(it) }
        resultDisplayRunnable?.let { handler.removeCallbacks(it) }
        delayedShowRunnable?.let { handler.removeCallbacks(it) }
        coroutineScope.cancel()
    }
}
