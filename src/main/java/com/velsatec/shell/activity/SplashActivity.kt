/*
 * Runs a startup screen that waits for a working network, then makes three server calls in a row
 * before playing a timed terminal-style animation and moving to the next screen. onCreate checks
 * connectivity and, while none is found, keeps showing a retry dialog. Once a network is found,
 * registerDevice, checkAppVersion and fetchDynamicButtons run in that order, each started by the
 * one before it in lifecycleScope. Only fetchDynamicButtons starts the animations and the 20 s
 * timer that chooses the next screen. A version mismatch instead shows a blocking upgrade dialog,
 * and the chain stops there. All animation loops share one main-thread Handler and stop re-posting
 * themselves once splashDuration has passed since splashStartTime.
 */
package com.velsatec.shell.activity

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.velsatec.shell.R
import com.velsatec.shell.config.AppConfig
import com.velsatec.shell.config.ButtonManager
import com.velsatec.shell.utils.ApiClient
import com.velsatec.shell.utils.DeviceUtils
import com.velsatec.shell.utils.SessionManager
import com.velsatec.shell.utils.SplashTextHelper
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SplashActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "SplashActivity"
    }
    
    private lateinit var sessionManager: SessionManager
    private lateinit var terminalOutput: TextView
    private lateinit var currentCommand: TextView
    private lateinit var cursor: TextView
    private lateinit var matrixNumbers: TextView
    private lateinit var scrollView: ScrollView
    
    /**
     * Every animation step, the navigation timer and the deferred upgrade dialog are posted here,
     * so onDestroy can drop them all with one call.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val splashDuration = 20000L // 20 seconds
    /**
     * Stays 0 until startAnimations runs, and each loop measures its 20 s window from this value.
     */
    private var splashStartTime: Long = 0
    private var commandIndex = 0
    private var isTyping = false
    private var cursorVisible = true
    private val appVersion = AppConfig.APP_VERSION
    
    /**
     * Both lists stay empty until fetchDynamicButtons fills them in its finally block, which runs
     * just before startAnimations reads them.
     */
    private var hackingCommands = listOf<String>()
    private var fakeOutputs = listOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        supportActionBar?.hide()
        
        setContentView(R.layout.activity_splash)

        sessionManager = SessionManager(this)

        terminalOutput = findViewById(R.id.terminalOutput)
        currentCommand = findViewById(R.id.currentCommand)
        cursor = findViewById(R.id.cursor)
        matrixNumbers = findViewById(R.id.matrixNumbers)
        scrollView = findViewById(R.id.scrollView)
        
        if (isNetworkAvailable()) {
            registerDevice()
        } else {
            showNoInternetDialog()
        }
    }
    
    private fun startAnimations() {
        splashStartTime = System.currentTimeMillis()
        startMatrixAnimation()
        startCursorBlink()
        startCommandTyping()
        
        // The 20 s navigation timer and the animation loops both count from here, so time spent
        // on network calls or dialogs does not shorten the animations.
        handler.postDelayed({
            navigateToMain()
        }, splashDuration)
    }
    
    /**
     * Both capabilities are required: a network that claims internet access but has not been
     * validated counts as offline. A missing active network or missing capabilities also returns
     * false.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        
        return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
               networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    
    /**
     * The dialog cannot be cancelled, so the retry button is the only way out; each failed retry
     * builds a fresh dialog, and this repeats until a network is found.
     */
    private fun showNoInternetDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_no_internet, null)
        val retryButton = dialogView.findViewById<Button>(R.id.retryButton)
        
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create()
        
        retryButton.setOnClickListener {
            dialog.dismiss()
            if (isNetworkAvailable()) {
                registerDevice()
            } else {
                showNoInternetDialog()
            }
        }
        
        dialog.show()
    }
    
    private fun startMatrixAnimation() {
        val matrixRunnable = object : Runnable {
            override fun run() {
                if (System.currentTimeMillis() - splashStartTime < splashDuration) {
                    // Builds 21 lines of 31 random digits, because both ranges include their end,
                    // and redraws the whole block every 100 ms.
                    val lines = (0..20).joinToString("\n") { 
                        (0..30).joinToString(" ") { Random.nextInt(0, 10).toString() }
                    }
                    matrixNumbers.text = lines
                    handler.postDelayed(this, 100)
                }
            }
        }
        handler.post(matrixRunnable)
    }
    
    private fun startCursorBlink() {
        // cursorVisible starts true and is flipped before use, so the cursor is hidden on the
        // first tick and then toggles every 500 ms.
        val blinkRunnable = object : Runnable {
            override fun run() {
                if (System.currentTimeMillis() - splashStartTime < splashDuration) {
                    cursorVisible = !cursorVisible
                    cursor.alpha = if (cursorVisible) 1f else 0f
                    handler.postDelayed(this, 500)
                }
            }
        }
        handler.post(blinkRunnable)
    }
    
    private fun startCommandTyping() {
        // commandIndex only grows in showCommandOutput, so it is wrapped here; with 3 commands,
        // index 3 returns to 0 and the list loops. At least one command must be present.
        if (commandIndex >= hackingCommands.size) {
            commandIndex = 0
        }
        
        val command = hackingCommands[commandIndex]
        typeCommand(command, 0)
    }
    
    /**
     * Types by re-posting itself: for "ls" it shows "l", then "ls", then 15 ms later passes the
     * whole command to showCommandOutput.
     */
    private fun typeCommand(command: String, charIndex: Int) {
        if (charIndex < command.length) {
            currentCommand.text = command.substring(0, charIndex + 1)
            // nextInt(0, 3) excludes 3, so each character waits 2, 3 or 4 ms.
            val delay = (Random.nextInt(0, 3) + 2).toLong()
            
            handler.postDelayed({
                typeCommand(command, charIndex + 1)
            }, delay) // Sangat cepat: 2-4ms per karakter
        } else {
            // Command selesai, tampilkan output langsung
            handler.postDelayed({
                showCommandOutput(command)
            }, 15)
        }
    }
    
    private fun showCommandOutput(command: String) {
        // Outputs are matched to commands by index modulo their count, so the two lists may differ
        // in length; with 3 outputs, command 4 gets output 1.
        val output = fakeOutputs[commandIndex % fakeOutputs.size]
        
        // Append langsung tanpa animasi
        val newOutput = "\n" + output + "\n"
        terminalOutput.append(newOutput)
        
        // Auto scroll ke bawah
        scrollToBottom()
        
        // Clear current command
        currentCommand.text = ""
        
        // Lanjut ke command berikutnya - sangat cepat
        handler.postDelayed({
            // The index still advances after time runs out, but no new command is typed once the
            // 20 s window has closed.
            commandIndex++
            if (System.currentTimeMillis() - splashStartTime < splashDuration) {
                startCommandTyping()
            }
        }, (Random.nextInt(30, 80) + 30).toLong()) // 60-109ms delay
    }
    
    private fun scrollToBottom() {
        // Posting lets the appended text be laid out first, so fullScroll reaches the new bottom
        // and not the old one.
        scrollView.post {
            scrollView.fullScroll(View.FOCUS_DOWN)
        }
    }

    private fun registerDevice() {
        // Registration never blocks startup: failure, a false success flag or an exception only
        // logs, and checkAppVersion always runs afterwards. lifecycleScope cancels these requests
        // when the activity is destroyed, and a cancelled scope starts no further step.
        lifecycleScope.launch {
            try {
                val deviceId = DeviceUtils.getDeviceIdForLogin(this@SplashActivity)
                Log.d(TAG, "Device ID obtained: $deviceId")
                
                val params = mapOf("device_id" to deviceId)
                val response = withContext(Dispatchers.IO) {
                    ApiClient.postRequest(AppConfig.API.REGISTER_DEVICE, params)
                }
                
                val jsonResponse = JSONObject(response)
                val success = jsonResponse.optBoolean("success", false)
                
                if (success) {
                    val data = jsonResponse.optJSONObject("data")
                    // A missing data object is treated like an existing registration; this only
                    // changes which message is logged.
                    val isNewUser = data?.optBoolean("is_new_user", false) ?: false
                    
                    if (isNewUser) {
                        Log.d(TAG, "New device registered successfully")
                    } else {
                        Log.d(TAG, "Device already registered")
                    }
                } else {
                    Log.w(TAG, "Device registration failed, continuing anyway")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error registering device: ${e.message}", e)
            }
            
            // Check app version before starting animations
            checkAppVersion()
        }
    }

    private fun checkAppVersion() {
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    ApiClient.getRequest(AppConfig.API.GET_APP_VERSION)
                }
                
                val jsonResponse = JSONObject(response)
                val success = jsonResponse.optBoolean("success", false)
                
                if (success) {
                    val data = jsonResponse.optJSONObject("data")
                    val serverVersion = data?.optString("version", "") ?: ""
                    
                    Log.d(TAG, "App version: $appVersion, Server version: $serverVersion")
                    
                    // The versions are compared as plain strings, so any difference, older or
                    // newer, triggers the upgrade dialog. An empty or missing server version
                    // counts as a match.
                    if (serverVersion.isNotEmpty() && serverVersion != appVersion) {
                        // Version mismatch - tampilkan dialog upgrade
                        handler.post {
                            showUpgradeDialog()
                        }
                    } else {
                        // Version match - lanjut seperti biasa
                        fetchDynamicButtons()
                    }
                } else {
                    Log.w(TAG, "Failed to get app version, continuing anyway")
                    fetchDynamicButtons()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error checking app version: ${e.message}", e)
                // Lanjut meskipun error
                fetchDynamicButtons()
            }
        }
    }
    
    private fun fetchDynamicButtons() {
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    ApiClient.getRequest(AppConfig.API.GET_BUTTONS)
                }
                
                val jsonResponse = JSONObject(response)
                val success = jsonResponse.optBoolean("success", false)
                
                if (success) {
                    val data = jsonResponse.optJSONObject("data")
                    val buttonsArray = data?.optJSONArray("buttons")
                    
                    // If the response has no buttons array, ButtonManager keeps whatever it held
                    // before.
                    if (buttonsArray != null) {
                        ButtonManager.updateButtonsFromServer(buttonsArray)
                        Log.d(TAG, "Loaded ${buttonsArray.length()} dynamic buttons")
                    }
                } else {
                    Log.w(TAG, "Failed to fetch dynamic buttons, continue anyway")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching buttons: ${e.message}", e)
            } finally {
                // Initialize helper and start animations, unless the activity was destroyed meanwhile
                hackingCommands = SplashTextHelper.getHackingCommands()
                fakeOutputs = SplashTextHelper.getFakeOutputs()
                if (isActive) startAnimations()
            }
        }
    }
    
    private fun showUpgradeDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_upgrade, null)
        val okButton = dialogView.findViewById<Button>(R.id.okButton)
        
        // Like the no-internet dialog, this one cannot be dismissed; finishAffinity closes every
        // activity below it in the same task.
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create()
        
        okButton.setOnClickListener {
            finishAffinity() // Close app completely
        }
        
        dialog.show()
    }

    private fun navigateToMain() {
        // Both branches call finish, so the back button never returns to the splash screen.
        if (sessionManager.isLoggedIn()) {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        } else {
            val intent = Intent(this, ButtonSelectionActivity::class.java)
            startActivity(intent)
            finish()
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending runnable, including the navigation timer, so a
        // destroyed splash never starts another activity.
        handler.removeCallbacksAndMessages(null)
    }
}
