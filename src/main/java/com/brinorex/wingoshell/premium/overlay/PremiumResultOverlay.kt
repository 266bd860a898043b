/*
 * Keeps an on-screen card in step with a remote game's rounds and briefly shows each finished
 * round's outcome. A loop in the given scope polls the game state and tracks the current issue
 * number and the round end time. When that end time passes, or the issue number changes after the
 * first load, it fetches the history list and passes the newest entry to the display step. Display
 * work is posted to the main-thread handler, which shows the outcome for ten seconds and then
 * returns the card to its connecting state. startSyncLoop starts this work, and stopSyncLoop
 * cancels both jobs and the pending reset.
 */
package com.brinorex.wingoshell.premium.overlay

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

class PremiumResultOverlay(
    private val rootView: View,
    private val scope: CoroutineScope
) {

    /**
     * These lookups run once, at construction, so rootView must already hold a layout containing
     * all six ids.
     */
    private val resultCard: CardView = rootView.findViewById(R.id.resultCard)
    private val resultContent: View = rootView.findViewById(R.id.resultContent)
    private val statusText: TextView = rootView.findViewById(R.id.statusText)
    
    private val connectingLayout: View = rootView.findViewById(R.id.connectingLayout)
    private val connectingText: TextView = rootView.findViewById(R.id.connectingText)
    private val connectingSubText: TextView = rootView.findViewById(R.id.connectingSubText)
    
    /**
     * Tied to the main looper so that view changes requested from coroutines run on the UI thread,
     * and so the reset runnable can be removed later.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var syncJob: Job? = null
    private var fetchJob: Job? = null
    /**
     * True from the moment a result is shown until its ten-second reset runs; the first-load
     * branch and the duplicate check both read it.
     */
    private var isShowingResult = false
    private var resetResultRunnable: Runnable? = null
    /**
     * Empty means no game state has been read yet, so the first issue seen is recorded without
     * fetching a result.
     */
    private var currentIssueNumber = ""
    /**
     * Zero means unknown or just consumed; only a positive value enables the end-reached branch
     * and the fast-polling branch.
     */
    private var currentEndTime = 0L // Track round end time
    private var pollingInterval = 5000L // Dynamic polling interval
    
    // Track last displayed issue to prevent double-display
    private var lastDisplayedIssue = ""

    fun startSyncLoop() {
        // A call made while the loop is still running does nothing, so at most one polling loop
        // exists at a time.
        if (syncJob?.isActive == true) return
        
        showConnectingState()
        
        syncJob = scope.launch {
            while (true) {
                try {
                    val currentTime = System.currentTimeMillis()
                    // Goes negative once the round is over: an end time of 1,000,000 and a current
                    // time of 1,000,500 give -500, which takes the fetch branch.
                    val timeRemaining = currentEndTime - currentTime
                    
                    // --- ALGORITHM: Wait for Result ---
                    // If round end passed (currentEndTime > 0) and we are waiting for result
                    if (currentEndTime > 0 && timeRemaining <= 0) {
                        Log.d(TAG, "Round End Reached! Fetching Result...")
                        // Reset so the next pass fetches the game state and syncs the next round's end time
                        currentEndTime = 0
                        fetchResult()
                        
                        // Wait 2s, then check again without the polling delay
                        delay(2000) 
                        
                        // Skips the delay at the bottom of the loop, so the next pass runs after
                        // two seconds and, with the end time now zero, requests the game state.
                        continue
                    } else {
                        // --- ALGORITHM: Smart Polling ---
                        if (currentEndTime > 0 && timeRemaining < 6000) {
                            // Entering result window (6s) -> Check frequently (1s)
                            pollingInterval = 1000L
                        } else {
                            // Normal state -> Poll slowly (5s)
                            pollingInterval = 5000L
                        }
                        
                        // With 4,500 ms left the interval is 1,000, so the round end is seen
                        // within about a second; with an end time of zero it stays at 5,000.
                        val response = RetrofitClient.instance.getGameState()
                        val serverCurrent = response.current
                        
                        // Check for New Issue
                        if (currentIssueNumber != serverCurrent.issueNumber) {
                            Log.d(TAG, "New Issue Detected: ${serverCurrent.issueNumber}")
                            
                            // Check if this is the VERY FIRST load
                            val isFirstLoad = currentIssueNumber.isEmpty()
                            
                            // Update current issue number
                            currentIssueNumber = serverCurrent.issueNumber
                            
                            // The end-time branch and this branch can both fetch for the same
                            // round; updateResultUI drops the repeat while that issue is still on
                            // screen.
                            if (!isFirstLoad) {
                                // New Round Started! Time to fetch the result of the PREVIOUS round.
                                Log.d(TAG, "Round Flip Detected - Fetching Result immediately")
                                fetchResult()
                            } else {
                                // First load. Just show Connecting if not already showing result.
                                if (!isShowingResult) {
                                    showConnectingState()
                                }
                            }
                        }
                        
                        // Update End Time for next round
                        if (serverCurrent.endTime != currentEndTime) {
                             // Taking the server's end time re-arms the end-reached branch for the
                             // new round.
                             currentEndTime = serverCurrent.endTime
                             Log.d(TAG, "New EndTime Synced: $currentEndTime")
                        }
                    }
                    
                } catch (e: Exception) {
                    // Network and parsing failures are logged, and the loop continues after the
                    // usual delay.
                    Log.e(TAG, "Sync Error: ${e.message}")
                }
                delay(pollingInterval)
            }
        }
    }

    fun stopSyncLoop() {
        syncJob?.cancel()
        fetchJob?.cancel()
        resetResultRunnable?.let { handler.removeCallbacks(it) }
    }

    private fun fetchResult() {
        // Each call replaces fetchJob, so stopSyncLoop cancels only the most recent fetch.
        fetchJob = scope.launch {
            try {
                val response = RetrofitClient.instance.getHistory()
                if (response.data.list.isNotEmpty()) {
                    // The first entry is treated as the newest; an empty list leaves the display
                    // unchanged.
                    val latest = response.data.list[0]
                    Log.d(TAG, "Fetched Result: Issue=${latest.issueNumber}, Number=${latest.number}, Color=${latest.color}")
                    
                    // A number that does not parse becomes -1, which updateResultUI ignores.
                    updateResultUI(latest.number.toIntOrNull() ?: -1, latest.issueNumber)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Result Error: ${e.message}")
            }
        }
    }

    private fun updateResultUI(number: Int, issueNumber: String) {
        if (number == -1) return
        
        // Prevent showing the same issue result twice
        if (lastDisplayedIssue == issueNumber && isShowingResult) {
            return
        }
        
        // Update last displayed issue
        lastDisplayedIssue = issueNumber

        // For example, 7 gives "Big" in green because it is odd, 4 gives "Small" in red, and 0
        // gives "Small" in red.
        val isBigResult = number >= 5
        val text = if (isBigResult) "Big" else "Small"
        val color = if (number % 2 == 0) Color.RED else Color.GREEN

        handler.post {
            // Transition to Result State
            resultCard.visibility = View.VISIBLE // Keep card visible for result
            resultContent.visibility = View.VISIBLE
            connectingLayout.visibility = View.GONE
            
            statusText.text = text
            statusText.setTextColor(color)
            statusText.textSize = 48f // Make it big
            
            // This is set inside the posted block, so the duplicate check sees the new value only
            // after the post has run.
            isShowingResult = true

            // Reset to Connecting after 10s
            resetResultRunnable?.let { handler.removeCallbacks(it) }
            // Any earlier reset is removed first, so each new result stays up for a full ten
            // seconds.
            resetResultRunnable = Runnable {
                Log.d(TAG, "10s Result Duration Over - Switching to Connecting")
                isShowingResult = false
                showConnectingState()
            }
            handler.postDelayed(resetResultRunnable!!, 10000)
        }
    }

    fun showConnectingState() {
        // Posted to the main thread, so it can be called from any thread; the color and size set
        // on statusText by earlier results are left as they are.
        handler.post {
            resultCard.visibility = View.VISIBLE
            resultContent.visibility = View.GONE // Hide result text
            connectingLayout.visibility = View.VISIBLE
            
            connectingText.text = "Connecting..."
            connectingSubText.text = "we are trying to access port"
        }
    }

    companion object {
        private const val TAG = "PremiumResultOverlay"
    }
}
