/*
 * Polls a game-state endpoint in a coroutine loop and tracks the current issue number and its end
 * time. When a round's end time passes or the issue number changes, it fetches the newest history
 * entry. That entry's number becomes a Big/Small label in red or green, shown on a card for ten
 * seconds before a connecting message returns. Every view change is posted to a main-looper
 * handler, so the coroutines of the given scope need not run on the main thread. Nothing runs
 * until startSyncLoop is called, and stopSyncLoop cancels the loop, any fetch in flight and any
 * pending reset.
 */
package com.velsatec.shell.premium.overlay

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.velsatec.shell.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * rootView must hold views with all six ids below, since each is looked up once at construction.
 */
class PremiumResultOverlay(
    private val rootView: View,
    private val scope: CoroutineScope
) {
    private val resultCard: CardView = rootView.findViewById(R.id.resultCard)
    private val resultContent: View = rootView.findViewById(R.id.resultContent)
    private val statusText: TextView = rootView.findViewById(R.id.statusText)
    private val connectingLayout: View = rootView.findViewById(R.id.connectingLayout)
    private val connectingText: TextView = rootView.findViewById(R.id.connectingText)
    private val connectingSubText: TextView = rootView.findViewById(R.id.connectingSubText)

    /**
     * The result display, its ten-second reset and the connecting state all run on this handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept so a newer result or stopSyncLoop can cancel the pending reset.
     */
    private var resetResultRunnable: Runnable? = null
    private var syncJob: Job? = null
    private var fetchJob: Job? = null
    /**
     * Empty means no game state has been seen yet, so the first issue seen shows the connecting
     * state instead of fetching.
     */
    private var currentIssueNumber: String = ""
    /**
     * Zero means no end time is known, so neither the round-end check nor fast polling applies
     * until the server supplies one.
     */
    private var currentEndTime: Long = 0
    private var pollingInterval = 5000L // 5 seconds
    private var lastDisplayedIssue: String = ""
    /**
     * Written only on the handler thread, and read by the loop and by the duplicate check.
     */
    private var isShowingResult = false

    fun startSyncLoop() {
        // A second call while the loop runs does nothing, but a cancelled or finished job lets the
        // loop start again.
        if (syncJob?.isActive == true) return
        
        showConnectingState()

        syncJob = scope.launch {
            while (true) {
                try {
                    val now = System.currentTimeMillis()
                    
                    // Sirf tab result dikhao jab timer bilkul 0 se niche chala jaye.
                    if (currentEndTime > 0 && (currentEndTime - now) <= 0) {
                        Log.d(TAG, "Round End Reached! Fetching Result...")
                        // Reset so the next pass syncs the new round's end time
                        currentEndTime = 0
                        // Example: with endTime 12000 and now 12050, the result is fetched and the
                        // next game-state poll waits 2 s.
                        fetchResult()
                        delay(2000) // Result check ke baad thoda wait
                        continue
                    }

                    // Poll faster near the end of the round
                    if (currentEndTime > 0 && (currentEndTime - now) < 6000) {
                        // Example: 4000 ms left polls every second, while 8000 ms left polls every
                        // 5 s.
                        pollingInterval = 1000L
                    } else {
                        pollingInterval = 5000L
                    }

                    val response = RetrofitClient.instance.getGameState()
                    val serverCurrent = response.current

                    if (currentIssueNumber != serverCurrent.issueNumber) {
                        Log.d(TAG, "New Issue Detected: ${serverCurrent.issueNumber}")
                        // On the first issue there is no finished round to report.
                        val isFirstLoad = currentIssueNumber.isEmpty()
                        currentIssueNumber = serverCurrent.issueNumber
                        
                        if (!isFirstLoad) {
                            // Round flip - Fetch result immediately
                            Log.d(TAG, "Round Flip Detected - Fetching Result immediately")
                            fetchResult()
                        } else {
                            if (!isShowingResult) showConnectingState()
                        }
                    }

                    // After a round end zeroed currentEndTime, this restores it from the next
                    // server response.
                    if (serverCurrent.endTime != currentEndTime) {
                        currentEndTime = serverCurrent.endTime
                        Log.d(TAG, "New EndTime Synced: $currentEndTime")
                    }

                } catch (e: Exception) {
                    Log.e(TAG, "Sync Error: ${e.message}")
                }
                delay(pollingInterval)
            }
        }
    }

    fun stopSyncLoop() {
        syncJob?.cancel()
        // Drops a result fetch in flight and a pending reset, so neither can switch the view
        // after the loop stops.
        fetchJob?.cancel()
        resetResultRunnable?.let { handler.removeCallbacks(it) }
    }

    private fun fetchResult() {
        // Each call replaces fetchJob, so stopSyncLoop can cancel only the most recent fetch.
        fetchJob = scope.launch {
            try {
                val response = RetrofitClient.instance.getHistory()
                // Only the first history entry is used, and an empty list leaves the view
                // unchanged.
                if (response.data.list.isNotEmpty()) {
                    val latest = response.data.list[0]
                    Log.d(TAG, "Fetched Result: Issue=${latest.issueNumber}, Number=${latest.number}, Color=${latest.color}")
                    // A number that is not an integer becomes -1, which updateResultUI ignores.
                    updateResultUI(latest.number.toIntOrNull() ?: -1, latest.issueNumber)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Result Error: ${e.message}")
            }
        }
    }

    private fun updateResultUI(number: Int, issueNumber: String) {
        if (number == -1) return
        
        // Prevent duplicate display for same issue
        if (lastDisplayedIssue == issueNumber && isShowingResult) return
        lastDisplayedIssue = issueNumber

        // Example: 7 gives Big in green, while 4 gives Small in red.
        val isBig = number >= 5
        val bigSmallText = if (isBig) "Big" else "Small"
        val color = if (number % 2 == 0) Color.RED else Color.GREEN

        handler.post {
            resultCard.visibility = View.VISIBLE
            resultContent.visibility = View.VISIBLE
            connectingLayout.visibility = View.GONE
            statusText.text = bigSmallText
            statusText.setTextColor(color)
            statusText.textSize = 48f
            isShowingResult = true

            // Dropping the earlier reset gives a new result its full ten seconds.
            resetResultRunnable?.let { handler.removeCallbacks(it) }
            resetResultRunnable = Runnable {
                Log.d(TAG, "10s Result Duration Over - Switching to Connecting")
                isShowingResult = false
                showConnectingState()
            }
            handler.postDelayed(resetResultRunnable!!, 10000)
        }
    }

    fun showConnectingState() {
        handler.post {
            resultCard.visibility = View.VISIBLE
            // The card itself stays visible, and only its inner content is swapped.
            resultContent.visibility = View.GONE
            connectingLayout.visibility = View.VISIBLE
            connectingText.text = "Connecting..."
            connectingSubText.text = "we are trying to access port"
        }
    }

    companion object {
        private const val TAG = "PremiumResultOverlay"
    }
}
