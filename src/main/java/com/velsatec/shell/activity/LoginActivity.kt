package com.velsatec.shell.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.velsatec.shell.R
import com.velsatec.shell.config.AppConfig
import com.velsatec.shell.utils.ApiClient
import com.velsatec.shell.utils.DeviceUtils
import com.velsatec.shell.utils.SessionManager
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Key login: sends the encrypted key with the device ID to login.php and saves the session that
 * the server grants.
 */
class LoginActivity : AppCompatActivity() {
    private lateinit var sessionManager: SessionManager
    private lateinit var keyInput: EditText
    private lateinit var loginButton: Button
    private lateinit var statusText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        sessionManager = SessionManager(this)
        keyInput = findViewById(R.id.keyInput)
        loginButton = findViewById(R.id.loginButton)
        statusText = findViewById(R.id.statusText)

        loginButton.setOnClickListener { attemptLogin() }
    }

    private fun attemptLogin() {
        val key = keyInput.text.toString().trim()

        // An empty key is shorter than the minimum too; nothing is sent.
        if (key.length !in AppConfig.Validation.MIN_KEY_LENGTH..AppConfig.Validation.MAX_KEY_LENGTH) {
            showStatus(
                "Invalid key: ${AppConfig.Validation.MIN_KEY_LENGTH} to ${AppConfig.Validation.MAX_KEY_LENGTH} characters",
                R.color.terminal_error
            )
            return
        }

        loginButton.isEnabled = false
        showStatus("Authenticating...", R.color.terminal_warning)

        lifecycleScope.launch {
            try {
                val params = mapOf(
                    "encrypted_key" to key,
                    "device_id" to DeviceUtils.getDeviceIdForLogin(this@LoginActivity)
                )
                val jsonResponse = JSONObject(ApiClient.postRequest(AppConfig.API.LOGIN, params))

                if (jsonResponse.optBoolean("success", false)) {
                    val data = jsonResponse.optJSONObject("data") ?: JSONObject()
                    sessionManager.saveSession(
                        data.optString("username", ""),
                        if (data.has("user_id")) data.getInt("user_id") else null,
                        data.optString("session_token").ifEmpty { null }
                    )
                    sessionManager.saveEncryptedKey(key)
                    sessionManager.saveKeyType(data.optString("key_type", "basic"))

                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    finish()
                } else {
                    showStatus(jsonResponse.optString("message", "Login failed"), R.color.terminal_error)
                }
            } catch (e: Exception) {
                Log.e("LoginActivity", "Login error: ${e.message}", e)
                showStatus("Connection error. Please try again.", R.color.terminal_error)
            }
            loginButton.isEnabled = true
        }
    }

    private fun showStatus(message: String, colorRes: Int) {
        statusText.text = message
        statusText.setTextColor(ContextCompat.getColor(this, colorRes))
    }
}
