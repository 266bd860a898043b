package com.velsatec.shell.prime.overlay

import android.animation.ObjectAnimator
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velsatec.shell.R

/**
 * PrimeOverlay
 * Manages the overlay UI displaying predictions and status.
 * Handles smooth transitions between connecting and result states.
 */
class PrimeOverlay(
    private val overlayView: View
) {
    // Views from overlay layout
    private val resultCard: View = overlayView.findViewById(R.id.resultCard)
    private val statusText: TextView = overlayView.findViewById(R.id.statusText)
    
    // Connecting and result sections of the card
    private val connectingLayout: View = overlayView.findViewById(R.id.connectingLayout)
    private val resultContent: View = overlayView.findViewById(R.id.resultContent)
    private val connectingText: TextView = overlayView.findViewById(R.id.connectingText)
    private val connectingSubText: TextView = overlayView.findViewById(R.id.connectingSubText)
    
    // UI state management
    private enum class UiState { HIDDEN, CONNECTING, RESULT }
    private var uiState: UiState = UiState.HIDDEN
    private var lastShownResult: Int? = null
    private var lastConnectingMessage: String? = null
    private var lastConnectingSubMessage: String? = null
    private var resultResetRunnable: Runnable? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    
    // Animation settings
    private val RESULT_VISIBLE_DURATION_MS = 10000L  // Result stays visible for 10 seconds

    /**
     * Initialize overlay - start with the card hidden
     */
    init {
        resultCard.visibility = View.GONE
        resultContent.visibility = View.GONE
        connectingLayout.visibility = View.GONE
        uiState = UiState.HIDDEN
        statusText.gravity = Gravity.CENTER
        statusText.textAlignment = View.TEXT_ALIGNMENT_CENTER
    }

    /**
     * Update UI with current prediction state.
     * 
     * Logic:
     * - If prediction is null → CONNECTING state
     * - If it parses as a number → RESULT state with auto-reset to CONNECTING after delay
     */
    fun updatePrediction(prediction: String?) {
        if (prediction == null) {
            // Show connecting state
            resultResetRunnable?.let { mainHandler.removeCallbacks(it) }
            resultResetRunnable = null
            showConnecting(
                message = "Connecting...",
                subMessage = "we are tring to access port"
            )
        } else {
            // Try to parse as a number
            try {
                val result = prediction.toInt()
                showResult(result)
            } catch (e: Exception) {
                // If parsing fails, show connecting state as fallback
                showConnecting()
            }
        }
    }

    /**
     * Show the Result state (BIG/SMALL label).
     * Displays for 10 seconds, then automatically returns to Connecting state.
     */
    private fun showResult(result: Int) {
        // Check if we already showed this exact result - don't re-animate
        if (uiState == UiState.RESULT && lastShownResult == result) {
            return // Result already visible, don't reset timer or re-animate
        }
        
        val shouldAnimate = uiState != UiState.RESULT
        
        // Show result card and content, hide connecting layout
        resultCard.visibility = View.VISIBLE
        resultContent.visibility = View.VISIBLE
        connectingLayout.visibility = View.GONE

        val isBig = result >= 5  // below 5 is SMALL, 5 and above is BIG

        // Set data
        val label = if (isBig) "BIG" else "SMALL"
        val color = if (result % 2 == 0) {
            ContextCompat.getColor(overlayView.context, R.color.terminal_error)
        } else {
            ContextCompat.getColor(overlayView.context, R.color.terminal_text)
        }

        statusText.text = label
        statusText.setTextColor(color)
        statusText.textSize = 48f

        // Smooth transition: Fade in only if a result was not already showing
        if (shouldAnimate) {
            resultCard.alpha = 0f
            ObjectAnimator.ofFloat(resultCard, "alpha", 0f, 1f).apply {
                duration = 300
                start()
            }
        } else {
            resultCard.alpha = 1f
        }
        
        uiState = UiState.RESULT
        lastShownResult = result
        
        // Set up auto-reset timer (10 seconds)
        resultResetRunnable?.let { mainHandler.removeCallbacks(it) }
        resultResetRunnable = Runnable {
            // Only reset if we're still showing the same result
            if (uiState == UiState.RESULT && lastShownResult == result) {
                showConnecting()
            }
        }
        mainHandler.postDelayed(resultResetRunnable!!, RESULT_VISIBLE_DURATION_MS)
    }

    /**
     * Show the Connecting state (status text and sub text).
     */
    private fun showConnecting(
        message: String = "Connecting...",
        subMessage: String = "we are tring to access port"
    ) {
        // Check if we already showed this exact connecting message - don't re-animate
        if (uiState == UiState.CONNECTING && 
            lastConnectingMessage == message && 
            lastConnectingSubMessage == subMessage) {
            return // Connecting message already visible, don't re-animate
        }
        
        val shouldAnimate = uiState != UiState.CONNECTING
        
        // Show result card and connecting layout, hide result content
        resultCard.visibility = View.VISIBLE
        resultContent.visibility = View.GONE
        connectingLayout.visibility = View.VISIBLE

        // Set connecting text
        connectingText.text = message
        connectingSubText.text = subMessage

        // Smooth transition: Fade in only if not already connecting
        if (shouldAnimate) {
            connectingLayout.alpha = 0f
            ObjectAnimator.ofFloat(connectingLayout, "alpha", 0f, 1f).apply {
                duration = 300
                start()
            }
        } else {
            connectingLayout.alpha = 1f
        }
        
        uiState = UiState.CONNECTING
        lastConnectingMessage = message
        lastConnectingSubMessage = subMessage
        lastShownResult = null
    }

    /**
     * Make overlay visible.
     */
    fun show() {
        overlayView.visibility = View.VISIBLE
    }

    /**
     * Make overlay invisible.
     */
    fun hide() {
        overlayView.visibility = View.GONE
        resultResetRunnable?.let { mainHandler.removeCallbacks(it) }
        resultResetRunnable = null
        uiState = UiState.HIDDEN
        lastShownResult = null
        lastConnectingMessage = null
        lastConnectingSubMessage = null
    }
}
