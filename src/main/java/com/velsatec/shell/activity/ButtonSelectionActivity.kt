package com.velsatec.shell.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.velsatec.shell.R
import com.velsatec.shell.config.ButtonManager

/**
 * Shown after start-up when no session exists: lists the platform buttons and sends the user to
 * key login.
 */
class ButtonSelectionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_button_selection)

        val buttonContainer = findViewById<LinearLayout>(R.id.buttonContainer)
        ButtonManager.getAllButtons().forEach { config ->
            val button = Button(this).apply {
                text = config.name
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(16, 16, 16, 24)
                }
                setBackgroundResource(R.drawable.hack_button)
                setTextColor(ContextCompat.getColor(this@ButtonSelectionActivity, R.color.terminal_text))
                setOnClickListener {
                    startActivity(Intent(this@ButtonSelectionActivity, LoginActivity::class.java))
                }
            }
            buttonContainer.addView(button)
        }
    }
}
