/*
 * Polls the server every 500 ms for an early result and switches the overlay between a connecting
 * state and a result state. start posts the connecting state and schedules a main-looper runnable
 * that reschedules itself. Each tick launches a coroutine that fetches and parses the JSON reply.
 * A new result is posted to showResult, which displays it and schedules a return to connecting
 * after 20 seconds. A false status clears the remembered result, so the next value is shown even
 * if it is equal. stop removes both runnables and cancels the coroutine scope.
 */
package com.brinorex.wingoshell.basic.overlay

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.velsatec.shell.basic.overlay.BasicResultOverlayView
import com.velsatec.shell.utils.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Controller for Basic app result overlay that polls early results from server
 * and shows them on the BasicResultOverlayView
 */
class BasicResultOverlayController(
    private val apiBaseUrl: String,
    private val overlayView: BasicResultOverlayView
) {

    companion object {
        private const val TAG = "BasicResultOverlayController"
        /**
         * How long a result stays visible before showResult's delayed runnable returns the view to
         * connecting.
         */
        private const val RESULT_DISPLAY_DURATION_MS = 20000L // 20 seconds
        private const val POLL_INTERVAL_MS = 500L // Poll server every 500ms
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * The Main dispatcher keeps reads and writes of the state fields on the main thread, the same
     * thread as the handler callbacks. SupervisorJob stops one failed child from cancelling the
     * others.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var resultDisplayRunnable: Runnable? = null
    private var pollingRunnable: Runnable? = null
    /**
     * Null means no result is remembered, so whatever result comes next counts as new.
     */
    private var lastFetchedResult: Int? = null
    private var isResultDisplayed = false

    fun start() {
        Log.d(TAG, "Starting BasicResultOverlayController with polling")
        // Start with connecting state
        handler.post {
            overlayView.showConnecting(true)
        }
        // Start polling for early results
        startPolling()
    }

    /**
     * Start polling the server for early results
     */
    private fun startPolling() {

        pollingRunnable = object : Runnable {
            override fun run() {
                fetchEarlyResult()
                // The next tick is scheduled right after the fetch is launched, so ticks never
                // wait for the previous request to finish.
                handler.postDelayed(this, POLL_INTERVAL_MS)
            }
        }
        handler.post(pollingRunnable!!)
    }

    /**
     * Fetch early result from server API
     */
    private fun fetchEarlyResult() {
        coroutineScope.launch {
            try {
                val response = ApiClient.getGameRequest("early-wingo1-result", customBaseUrl = apiBaseUrl)
                val jsonResponse = JSONObject(response)
                
                val status = jsonResponse.getBoolean("status")
                if (status) {
                    val result = jsonResponse.getInt("result")
                    val period = jsonResponse.optString("period", "")
                    
                    // Check if this is a new result
                    if (lastFetchedResult == null || lastFetchedResult != result) {
                        // Example: replies of 3, 3, status false, then 3 show the result twice.
                        // The second 3 matches lastFetchedResult and is skipped, and the reset
                        // then clears it.
                        Log.d(TAG, "New early result detected: result=$result, period=$period (previous: $lastFetchedResult)")
                        lastFetchedResult = result
                        isResultDisplayed = true
                        
                        // Show result on the main thread
                        handler.post {
                            showResult(result)
                        }
                    }
                } else {
                    // Result is -1, reset flag to allow showing new result
                    if (isResultDisplayed) {
                        Log.d(TAG, "Result reset to -1, waiting for new result")
                        isResultDisplayed = false
                        lastFetchedResult = null
                        handler.post {
                            overlayView.showConnecting(true)
                        }
                    }
                }
            } catch (e: Exception) {
                // A reply without status or result also lands here, because getBoolean and getInt
                // throw on missing keys.
                Log.e(TAG, "Error fetching early result: ${e.message}", e)
                // Don't change state on error, keep polling
            }
        }
    }


    /**
     * The earlier runnable is removed first, so a new result that follows soon after still gets
     * the full 20 seconds.
     */
    private fun showResult(result: Int) {
        // Cancel previous callback if exists
        resultDisplayRunnable?.let { handler.removeCallbacks(it) }

        // Show result state
        overlayView.showResult(result)

        // Switch back to connecting state after 20 seconds. isResultDisplayed stays set until the
        // server resets the result, so the same result is not shown again.
        resultDisplayRunnable = Runnable {
            overlayView.showConnecting(true)
        }
        handler.postDelayed(resultDisplayRunnable!!, RESULT_DISPLAY_DURATION_MS)
    }

    fun stop() {
        // Stop polling
        pollingRunnable?.let { handler.removeCallbacks(it) }
        // Cancel any pending result display
        resultDisplayRunnable?.let { handler.removeCallbacks(it) }
        // Cancel coroutine scope
        coroutineScope.cancel()
    }
}
