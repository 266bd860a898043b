/*
 * Builds the main screen of the shell for a logged-in user and sends each configured button to one
 * of three web screens after checks. Button taps first check connectivity and the button's active
 * flag, then branch on whether a premium key is required and on the stored key type. Some taps
 * reach checkButtonStatus, which posts to the server and routes to the basic, prime or premium web
 * activity. A single main-looper Handler drives every timed step: the typed connecting lines, the
 * random terminal lines, the four-second terminal hide and the key-expiry poll. A coroutine scope
 * on the main dispatcher runs the status and expiry requests, and onDestroy clears both the
 * handler and the scope.
 */
package com.velsatec.shell.activity

import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.velsatec.shell.R
import com.velsatec.shell.basic.activity.BasicWebActivity
import com.velsatec.shell.config.ButtonManager
import com.velsatec.shell.premium.activity.PremiumWebViewActivity
import com.velsatec.shell.prime.activity.PrimeWebActivity
import com.velsatec.shell.utils.ApiClient
import com.velsatec.shell.utils.SessionManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.random.Random

/**
 * Views are bound only after the login check passes, so any code that uses statusText,
 * terminalOutput, terminalScrollView or buttonContainer must run after setContentView in onCreate.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var sessionManager: SessionManager
    private lateinit var statusText: TextView
    private lateinit var terminalOutput: TextView
    private lateinit var terminalScrollView: View
    private lateinit var buttonContainer: LinearLayout
    /**
     * Bound to the main looper, so every posted runnable runs on the UI thread and may touch
     * views. onDestroy clears everything still queued on it in one call.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the hide task most recently scheduled by appendTerminalOutput, so the next append can
     * cancel it before scheduling a new one.
     */
    private var terminalHideRunnable: Runnable? = null
    /**
     * Kept as a field so handleKeyExpired and onDestroy can remove the self-rescheduling expiry
     * check by reference.
     */
    private var keyExpirationCheckRunnable: Runnable? = null
    /**
     * Requests launched here start on the main thread, and cancelling it in onDestroy stops any
     * that are still running.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sessionManager = SessionManager(this)

        // Without a session it returns before setContentView, so the lateinit views stay unset.
        // Nothing below may run on this path. onDestroy only touches the handler and the scope,
        // which are always initialized.
        if (!sessionManager.isLoggedIn()) {
            navigateToLogin()
            return
        }

        setContentView(R.layout.activity_main)

        statusText = findViewById(R.id.statusText)
        terminalOutput = findViewById(R.id.terminalOutput)
        terminalScrollView = findViewById(R.id.terminalScrollView)
        buttonContainer = findViewById(R.id.buttonContainer)

        // The buttons must exist before the terminal loop and the expiry check start, because both
        // can reach appendTerminalOutput and handleKeyExpired, which use the views bound above.
        initializeButtons()
        startTerminalAnimation()
        startKeyExpirationCheck()

    }

    /**
     * Creates one Button per entry from ButtonManager.getAllButtons, in list order. The click
     * handler captures the name, and every later lookup (active flag, URL, key requirement, button
     * kind) uses that name.
     */
    private fun initializeButtons() {
        val buttons = ButtonManager.getAllButtons()

        buttons.forEach { config ->
            val buttonName = config.name
            val button = Button(this).apply {
                text = buttonName
                id = View.generateViewId()
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(16, 16, 16, 24)
                }

                // Hack-style button design
                setBackgroundResource(R.drawable.hack_button)
                setTextColor(ContextCompat.getColor(this@MainActivity, R.color.terminal_text))
                textSize = 16f
                setPadding(32, 24, 32, 24)

                setOnClickListener {
                    handleButtonClick(buttonName)
                }

                // Animate button appearance
                alpha = 0f
                // The view is added while alpha is still 0 and only then faded in, so it never
                // shows at full opacity first.
                buttonContainer.addView(this)
                ObjectAnimator.ofFloat(this, "alpha", 0f, 1f).apply {
                    duration = 500
                    // The fade is staggered by list position at 100 ms per step: the third button
                    // (index 2) waits 200 ms, and the fifth waits 400 ms.
                    startDelay = (buttons.indexOf(config) * 100).toLong()
                    interpolator = AccelerateDecelerateInterpolator()
                    start()
                }

                // Add pulsing animation
                startButtonPulseAnimation(this)
            }
        }
    }

    /**
     * The runnable runs once after a random 0 to 999 ms delay and is not posted again. The two
     * animators it starts repeat forever by themselves, and the random start keeps the buttons
     * from pulsing in step.
     */
    private fun startButtonPulseAnimation(button: Button) {
        val pulseRunnable = object : Runnable {
            override fun run() {
                ObjectAnimator.ofFloat(button, "scaleX", 1f, 1.05f, 1f).apply {
                    duration = 2000
                    repeatCount = ObjectAnimator.INFINITE
                    repeatMode = ObjectAnimator.REVERSE
                }.start()
                ObjectAnimator.ofFloat(button, "scaleY", 1f, 1.05f, 1f).apply {
                    duration = 2000
                    repeatCount = ObjectAnimator.INFINITE
                    repeatMode = ObjectAnimator.REVERSE
                }.start()
            }
        }

        handler.postDelayed(pulseRunnable, Random.nextLong(0, 1000))
    }

    /**
     * Runs the checks in order and returns at the first failure: network, then the button's active
     * flag. After that it disables all buttons and takes one of three routes: a free button, a
     * premium button with a premium key, or a premium button without one. Each route must call
     * enableButtons at some point, either directly or through checkButtonStatus.
     */
    private fun handleButtonClick(buttonName: String) {
        // Check for internet connectivity first
        val hasNetwork = isNetworkAvailable()

        if (!hasNetwork) {
            statusText.text = "No Internet Access"
            statusText.setTextColor(ContextCompat.getColor(this, R.color.terminal_error))
            appendTerminalOutput("[ERROR] No internet connection. Access denied for $buttonName")
            return
        }

        // Check if button is active
        if (!ButtonManager.isButtonActive(buttonName)) {
            // Show server down popup
            val alert = AlertDialog.Builder(this)
                .setTitle("Server Down")
                .setMessage("The server for $buttonName is currently unavailable. Please try again later.")
                .setPositiveButton("OK") { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
            alert.show()

            statusText.text = "SERVER DOWN"
            statusText.setTextColor(ContextCompat.getColor(this, R.color.terminal_error))
            appendTerminalOutput("[ERROR] $buttonName server offline")
            return
        }

        // Read before the key checks, because the free route and the premium-key route both pass
        // it on to checkButtonStatus and from there to the chosen web screen.
        val baseUrl = ButtonManager.getUrlForButton(buttonName)

        // Disable all buttons during any loading operation
        disableButtons()

        // For free buttons, show connecting animation immediately
        if (!ButtonManager.requiresPremiumKey(buttonName)) {
            // Free button - show animation immediately then proceed
            showConnectingAnimation(buttonName, baseUrl, false) // false = no success message
            // The delay covers the typed lines: seven lines posted at 0, 400, …, 2400 ms, with the
            // final branch at 2800 ms. The status check therefore starts after the last connecting
            // line has shown.
            handler.postDelayed({
                checkButtonStatus(buttonName, baseUrl)
            }, 3000)
            return
        }

        // Premium button - check key type first before animation
        val keyType = sessionManager.getKeyType().lowercase()

        // The stored key type is lowercased before the comparison, so "Premium" or "PREMIUM" also
        // takes the direct route.
        if (keyType == "premium") {
            // Premium key users: Skip animation, go directly to status check
            checkButtonStatus(buttonName, baseUrl)
        } else {
            // Not premium: Show animation then popup
            showConnectingAnimation(buttonName, baseUrl)

            // After animation completes, show premium key popup and re-enable buttons
            handler.postDelayed({
                // showPremiumKeyDialog reads the key type again. Its premium branch is reached
                // from here only if the stored type changed to premium during the three-second
                // wait.
                showPremiumKeyDialog(buttonName)
                enableButtons()
            }, 3000)
        }
    }

    /**
     * Returns false when there is no active network or no capabilities for it. Otherwise it needs
     * both INTERNET and VALIDATED, so a network that is connected but not validated still counts
     * as offline.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager =
            getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Only children that cast to Button are changed, and any other view in the container is
     * skipped. enableButtons below reverses exactly these two properties.
     */
    private fun disableButtons() {
        for (i in 0 until buttonContainer.childCount) {
            val button = buttonContainer.getChildAt(i) as? Button
            button?.isEnabled = false
            button?.alpha = 0.5f
        }
    }

    private fun enableButtons() {
        for (i in 0 until buttonContainer.childCount) {
            val button = buttonContainer.getChildAt(i) as? Button
            button?.isEnabled = true
            button?.alpha = 1f
        }
    }

    /**
     * Writes the connecting lines to the terminal one at a time, 400 ms apart. A "Connected
     * successfully!" line follows only when showSuccess is true and the button is a basic one. The
     * free route passes false, so on that route the outcome comes only from checkButtonStatus.
     */
    private fun showConnectingAnimation(buttonName: String, url: String, showSuccess: Boolean = true) {
        statusText.text = "Connecting to $buttonName"
        statusText.setTextColor(ContextCompat.getColor(this, R.color.terminal_warning))

        val connectingMessages = listOf(
            "Initializing connection...",
            "Resolving DNS: ${url.replace("https://", "")}",
            "Establishing secure connection...",
            "Handshaking with server...",
            "Authenticating...",
            "Connection established!",
            "Redirecting..."
        )

        // Captured and mutated by the runnable across its reposts. Each call to
        // showConnectingAnimation gets its own counter, starting at the first message.
        var messageIndex = 0
        val messageRunnable = object : Runnable {
            override fun run() {
                if (messageIndex < connectingMessages.size) {
                    appendTerminalOutput("[$buttonName] ${connectingMessages[messageIndex]}")
                    messageIndex++
                    handler.postDelayed(this, 400)
                } else if (showSuccess && ButtonManager.isBasicButton(buttonName)) {
                    appendTerminalOutput("[$buttonName] Connected successfully!")
                    statusText.text = "Connected: $buttonName"
                    statusText.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.terminal_text))
                }
            }
        }
        handler.post(messageRunnable)
    }

    /**
     * Every call makes the terminal visible and restarts a four-second hide timer. Calls at 0 s
     * and 3 s therefore keep the terminal on screen until 7 s. It is also called from the random
     * terminal loop, so that loop can keep the terminal open.
     */
    fun appendTerminalOutput(text: String) {
        terminalOutput.append("$text\n")

        // Show terminal when content is added
        terminalScrollView.visibility = View.VISIBLE

        // Auto-scroll to bottom
        handler.post {
            // Posted so it runs after the appended text is laid out. layout is null before the
            // first layout pass, which gives a scroll of 0. getLineTop(lineCount) is the bottom
            // edge of the last line; less the view's height, it brings that edge to the bottom.
            val lastLineBottom = terminalOutput.layout?.getLineTop(terminalOutput.lineCount) ?: 0
            val scrollAmount = (lastLineBottom - terminalOutput.height).coerceAtLeast(0)
            terminalOutput.scrollTo(0, scrollAmount)
        }

        // Schedule hide after 4 seconds
        terminalHideRunnable?.let { handler.removeCallbacks(it) }
        terminalHideRunnable = Runnable {
            terminalScrollView.visibility = View.GONE
        }
        handler.postDelayed(terminalHideRunnable!!, 4000)
    }

    /**
     * Sends the stored key, the button's category and its name to the status endpoint, then acts
     * on the reply on the main thread. If is_enabled is true it opens the web screen that matches
     * the button kind. Otherwise it shows the error message from the server, or a default one. The
     * buttons are re-enabled on every outcome the code handles.
     */
    private fun checkButtonStatus(buttonName: String, domainUrl: String) {
        statusText.text = "Checking status..."
        statusText.setTextColor(ContextCompat.getColor(this, R.color.terminal_warning))
        appendTerminalOutput("[SYSTEM] Checking button status for $buttonName...")

        scope.launch {
            try {
                val encryptedKey = sessionManager.getEncryptedKey()

                // With no stored key, no request is sent and the buttons are released at once.
                // Without enableButtons here, the screen would stay disabled.
                if (encryptedKey.isNullOrEmpty()) {
                    handler.post {
                        showButtonError(buttonName, "Session expired. Please login again.")
                        enableButtons()
                    }
                    return@launch
                }

                // Basic buttons use the basic_btns category, all others pro_btns
                val buttonCategory = if (ButtonManager.isBasicButton(buttonName)) "basic_btns" else "pro_btns"

                val apiParams = mapOf(
                    "encrypted_key" to encryptedKey,
                    "button_category" to buttonCategory,
                    "button_name" to buttonName
                )

                // The JSONObject constructor throws if the body is not a JSON object, and the
                // catch below handles that.
                val responseText = ApiClient.postRequest("check_button_status.php", apiParams)
                val jsonResponse = JSONObject(responseText)

                handler.post {
                    // A reply counts as a success only when the "success" key exists and is true.
                    // The flag is then read from the nested "data" object under "is_enabled".
                    if (jsonResponse.has("success") && jsonResponse.getBoolean("success")) {
                        val data = jsonResponse.getJSONObject("data")
                        val isEnabled = data.getBoolean("is_enabled")

                        if (isEnabled) {
                            appendTerminalOutput("[SYSTEM] Button $buttonName is enabled")
                            // Route based on button type
                            if (ButtonManager.isBasicButton(buttonName)) {
                                // Basic buttons go to the basic web view
                                navigateToBasicWebView(buttonName, domainUrl)
                            } else if (ButtonManager.isPrimeButton(buttonName)) {
                                // Prime buttons go to Prime WebView
                                navigateToPrimeWebView(buttonName, domainUrl)
                            } else {
                                // All other buttons go to the premium web view
                                navigateToPremiumWebView(buttonName, domainUrl)
                            }
                        } else {
                            // Uses the server's message from the data object when present.
                            // Otherwise it falls back to a default, for example "Unable to connect
                            // Foo server" for a button named Foo.
                            val message = data.optString("message", "Unable to connect $buttonName server")
                            showButtonError(buttonName, message)
                        }
                    } else {
                        val message = jsonResponse.optString("message", "Unable to connect $buttonName server")
                        showButtonError(buttonName, message)
                    }
                    // Runs after navigation too, so the buttons are already enabled when the user
                    // comes back from the web screen.
                    enableButtons()
                }

            } catch (e: Exception) {
                // Covers request failures and unparsable JSON from the JSONObject constructor. The
                // user sees only the generic message. A cancelled scope (onDestroy) shows nothing.
                if (e is CancellationException) throw e
                Log.e("MainActivity", "Error checking button status: ${e.message}", e)
                handler.post {
                    appendTerminalOutput("[ERROR] Failed to check button status: ${e.message}")
                    showButtonError(buttonName, "Unable to connect $buttonName server")
                    enableButtons()
                }
            }
        }
    }

    /**
     * Shows the message in three places: the status line, the terminal, and a dialog built from
     * the dialog_server_error layout. The dialog closes on its OK button or by cancel.
     */
    private fun showButtonError(buttonName: String, errorMessage: String) {
        statusText.text = errorMessage
        statusText.setTextColor(ContextCompat.getColor(this, R.color.terminal_error))
        appendTerminalOutput("[ERROR] $errorMessage")

        // Show compact error dialog
        val dialogView = layoutInflater.inflate(R.layout.dialog_server_error, null)

        val titleText = dialogView.findViewById<TextView>(R.id.dialogTitle)
        titleText.text = "CONNECTION ERROR"
        titleText.setTextColor(ContextCompat.getColor(this, R.color.terminal_error))

        val messageText = dialogView.findViewById<TextView>(R.id.messageLine1)
        messageText.text = errorMessage

        val okButton = dialogView.findViewById<Button>(R.id.okButton)

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        okButton.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * A blank URL stops here with the standard error dialog. Otherwise the URL and the button name
     * go to the premium screen as the extras "target_url" and "button_name".
     */
    private fun navigateToPremiumWebView(buttonName: String, domainUrl: String) {
        // Opens the domain URL directly in the premium WebView
        if (domainUrl.isBlank()) {
            showButtonError(buttonName, "Unable to connect $buttonName server")
            return
        }

        val intent = Intent(this, PremiumWebViewActivity::class.java).apply {
            putExtra("target_url", domainUrl)
            putExtra("button_name", buttonName)
        }
        startActivity(intent)
    }

    /**
     * Same contract as the premium route: a blank URL shows the error, and otherwise the screen
     * gets "target_url" and "button_name".
     */
    private fun navigateToPrimeWebView(buttonName: String, domainUrl: String) {
        // Prime button opens domain URL directly in Prime WebView
        if (domainUrl.isBlank()) {
            showButtonError(buttonName, "Unable to connect $buttonName server")
            return
        }

        val intent = Intent(this, PrimeWebActivity::class.java).apply {
            putExtra("target_url", domainUrl)
            putExtra("button_name", buttonName)
        }
        startActivity(intent)
    }


    /**
     * Reached only from the non-premium route, three seconds after the tap. A premium key type
     * found at this point gets the server error dialog. Any other type gets the premium-key
     * dialog, which names the button.
     */
    private fun showPremiumKeyDialog(buttonName: String) {
        val keyType = sessionManager.getKeyType().lowercase()
        Log.d("MainActivity", "Key type: $keyType for button: $buttonName")

        appendTerminalOutput("[DEBUG] Checking key type: $keyType for button: $buttonName")

        // If user already has premium key, they should NOT see premium popup
        // Show server error instead
        if (keyType == "premium") {
            val errorMessage = "Unable to connect to the server. Please try again later."
            statusText.text = errorMessage
            statusText.setTextColor(ContextCompat.getColor(this, R.color.terminal_error))
            appendTerminalOutput("[ERROR] Unable to connect to server for $buttonName")

            // Show server error dialog for premium key users
            val dialogView = layoutInflater.inflate(R.layout.dialog_server_error, null)

            val titleText = dialogView.findViewById<TextView>(R.id.dialogTitle)
            titleText.text = "CONNECTION ERROR"
            titleText.setTextColor(ContextCompat.getColor(this, R.color.terminal_error))

            val messageText = dialogView.findViewById<TextView>(R.id.messageLine1)
            messageText.text = errorMessage

            val okButton = dialogView.findViewById<Button>(R.id.okButton)

            val dialog = AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(true)
                .create()

            okButton.setOnClickListener {
                dialog.dismiss()
            }

            dialog.show()
            return
        }

        // No key or invalid key - show premium key required dialog
        statusText.text = "Access Denied: $buttonName"
        statusText.setTextColor(ContextCompat.getColor(this, R.color.terminal_error))
        appendTerminalOutput("[ERROR] Access denied: Premium key required for $buttonName")

        // The OK button in this layout opens an external ACTION_VIEW intent for a fixed address
        // and then dismisses the dialog. Cancelling the dialog only closes it.
        val dialogView = layoutInflater.inflate(R.layout.dialog_premium_key, null)

        // Update the message with button name
        val messageText = dialogView.findViewById<TextView>(R.id.messageLine2)
        messageText.text = "To access $buttonName, you need a Premium Encrypted Key."

        val okButton = dialogView.findViewById<Button>(R.id.okButton)

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        okButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/"))
            startActivity(intent)
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Starts 2 s after onCreate. Each run may print one of the lines at random, then posts itself
     * again after 3000 to 4999 ms, because nextLong's upper bound is exclusive. The loop runs
     * until onDestroy clears the handler.
     */
    private fun startTerminalAnimation() {
        val terminalMessages = listOf(
            "[SYSTEM] Monitoring network traffic...",
            "[SYSTEM] Scanning for vulnerabilities...",
            "[SYSTEM] Firewall status: ACTIVE",
            "[SYSTEM] Encryption: AES-256",
            "[SYSTEM] Connection pool: 12/50",
            "[SYSTEM] Cache cleared",
            "[SYSTEM] Security protocols updated"
        )

        val terminalRunnable = object : Runnable {
            override fun run() {
                if (Random.nextBoolean() && Random.nextInt(10) < 3) { // 15% chance to show message
                    val message = terminalMessages[Random.nextInt(terminalMessages.size)]
                    appendTerminalOutput(message)
                }
                handler.postDelayed(this, (3000 + Random.nextLong(0, 2000)))
            }
        }
        handler.postDelayed(terminalRunnable, 2000)
    }

    /**
     * Passes only "target_url" to the basic screen.
     */
    private fun navigateToBasicWebView(buttonName: String, domainUrl: String) {
        val intent = Intent(this, BasicWebActivity::class.java).apply {
            putExtra("target_url", domainUrl)
        }
        startActivity(intent)
    }

    /**
     * finish() removes this screen, so pressing Back on the login screen does not return to it.
     */
    private fun navigateToLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * The first check runs 5 s after onCreate, and later checks run every 30 s.
     */
    private fun startKeyExpirationCheck() {
        keyExpirationCheckRunnable = object : Runnable {
            override fun run() {
                // Scheduled first, so handleKeyExpired, which runs inside checkKeyExpiration when
                // no key is stored, can remove it.
                handler.postDelayed(this, 30000) // Check every 30 seconds
                checkKeyExpiration()
            }
        }
        handler.postDelayed(keyExpirationCheckRunnable!!, 5000) // First check after 5s
    }

    /**
     * A missing or empty key expires the session at once, on the calling thread. Otherwise the key
     * is sent to the expiry endpoint. Only a success reply with data.is_expired true logs the user
     * out. A failed reply or an exception is logged, and the session is kept.
     */
    private fun checkKeyExpiration() {
        val encryptedKey = sessionManager.getEncryptedKey()

        if (encryptedKey.isNullOrEmpty()) {
            handleKeyExpired()
            return
        }

        // Check against the server
        scope.launch {
            try {
                val params = mapOf("encrypted_key" to encryptedKey)
                val responseText = ApiClient.postRequest("check_key_expiration.php", params)
                val jsonResponse = JSONObject(responseText)

                if (jsonResponse.has("success") && jsonResponse.getBoolean("success")) {
                    val data = jsonResponse.getJSONObject("data")
                    val isExpired = data.getBoolean("is_expired")
                    
                    if (isExpired) {
                        // Key has expired, handle it
                        handler.post {
                            handleKeyExpired()
                        }
                    }
                } else {
                    // Key validation failed
                    Log.d("MainActivity", "Key expiration check failed: ${jsonResponse.optString("message", "Unknown error")}")
                }
                
            } catch (e: Exception) {
                Log.e("MainActivity", "Error checking key expiration: ${e.message}")
                // Don't log out on error, just log it
            }
        }
    }

    /**
     * Public, and safe to call from the poll or from the direct empty-key path. It removes the
     * expiry poll first, so no further check runs, then clears the stored session, shows the
     * expiry state, and opens the login screen after 2 s.
     */
    fun handleKeyExpired() {
        // Stop key expiration checks
        keyExpirationCheckRunnable?.let { handler.removeCallbacks(it) }

        // Clear session
        sessionManager.clearSession()

        statusText.text = "Key Expired"
        statusText.setTextColor(ContextCompat.getColor(this, R.color.terminal_error))

        appendTerminalOutput("[ERROR] Your login key has expired. Please log in again with a valid key.")

        // Redirect to login after short delay
        handler.postDelayed({
            navigateToLogin()
        }, 2000)
    }

    override fun onDestroy() {
        super.onDestroy()
        keyExpirationCheckRunnable?.let { handler.removeCallbacks(it) }
        // A null token removes every pending runnable and message on this handler. That includes
        // the random terminal loop, unstarted pulses, the hide timer, queued connecting lines and
        // any delayed navigation to login.
        handler.removeCallbacksAndMessages(null)
        // Cancels the status and expiry requests still in flight, so none posts to this screen.
        scope.cancel()
    }
}
