package com.velsatec.shell.basic.overlay

import android.animation.ObjectAnimator
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

class BasicResultOverlayView(private val rootView: View) {
    private val resultCard: CardView = rootView.findViewById(com.velsatec.shell.R.id.resultCard)
    private val resultContent: View = rootView.findViewById(com.velsatec.shell.R.id.resultContent)
    private val statusText: TextView = rootView.findViewById(com.velsatec.shell.R.id.statusText)
    private val connectingLayout: View = rootView.findViewById(com.velsatec.shell.R.id.connectingLayout)
    private val connectingProgressBar: ProgressBar = rootView.findViewById(com.velsatec.shell.R.id.connectingProgressBar)
    private val connectingText: TextView = rootView.findViewById(com.velsatec.shell.R.id.connectingText)
    private val connectingSubText: TextView = rootView.findViewById(com.velsatec.shell.R.id.connectingSubText)
    private var pendingHide: Runnable? = null
    
    init {
        // Initially hide everything
        resultCard.visibility = View.GONE
        resultContent.visibility = View.GONE
        connectingLayout.visibility = View.GONE
        
        // Center the Small/Big text
        statusText.gravity = android.view.Gravity.CENTER
        statusText.textAlignment = View.TEXT_ALIGNMENT_CENTER
    }
    
    fun showResult(result: Int) {
        // Show the result; a hide still pending from hideResult would hide it again
        pendingHide?.let { rootView.removeCallbacks(it) }
        resultCard.visibility = View.VISIBLE
        resultContent.visibility = View.VISIBLE
        connectingLayout.visibility = View.GONE
        
        val isBig = result >= 5
        val text = if (isBig) "Big" else "Small"
        
        val color = if (result % 2 == 0) {
            // Even numbers: error color
            ContextCompat.getColor(rootView.context, com.velsatec.shell.R.color.terminal_error)
        } else {
            // Odd numbers: terminal text color
            ContextCompat.getColor(rootView.context, com.velsatec.shell.R.color.terminal_text)
        }
        
        statusText.text = text
        statusText.setTextColor(color)
        
        // Update text size for Small/Big display
        statusText.textSize = 48f
        
        // Animate in
        resultCard.alpha = 0f
        ObjectAnimator.ofFloat(resultCard, "alpha", 0f, 1f).apply {
            duration = 300
        }.start()
    }
    
    fun showConnecting(show: Boolean, message: String? = null, subMessage: String? = null) {
        if (show) {
            // Show connecting state and hide the result content
            pendingHide?.let { rootView.removeCallbacks(it) }
            resultCard.visibility = View.VISIBLE
            resultContent.visibility = View.GONE
            connectingLayout.visibility = View.VISIBLE
            
            // Update connecting text if provided
            if (!message.isNullOrBlank()) connectingText.text = message
            if (!subMessage.isNullOrBlank()) connectingSubText.text = subMessage
            
            // Animate in
            connectingLayout.alpha = 0f
            ObjectAnimator.ofFloat(connectingLayout, "alpha", 0f, 1f).apply {
                duration = 300
                start()
            }
        } else {
            connectingLayout.visibility = View.GONE
        }
    }
    
    fun hideResult() {
        // Animate out
        ObjectAnimator.ofFloat(resultCard, "alpha", 1f, 0f).apply {
            duration = 300
            start()
        }
        
        ObjectAnimator.ofFloat(connectingLayout, "alpha", 1f, 0f).apply {
            duration = 300
            start()
        }
        
        pendingHide = Runnable {
            resultCard.visibility = View.GONE
            connectingLayout.visibility = View.GONE
            resultContent.visibility = View.GONE
        }
        rootView.postDelayed(pendingHide, 300)
    }
}
