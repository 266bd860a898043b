/*
 * Starts a local JSON server in a separate JVM once per version and remembers its address in a
 * system property. It then sends the two base-URL properties to that address on every call. Tests
 * read that server's JSON through get and fill ButtonManager from it. setNetwork sets the active
 * network's capability flags through Robolectric shadows. idleUntil advances the main looper's
 * clock while real time passes for background threads.
 */
package com.velsatec.shell

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.velsatec.shell.config.ButtonManager
import java.io.File
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Starts stubs/StubServer.java once per JVM and version, and points the app's settings at it. */
object StandIn {
    fun start(version: String = "3.0.0"): String {
        val key = "shell.test.standin.$version"
        // The property doubles as a per-version cache: the first call for a version launches a
        // process, and later calls in the same JVM reuse its address. Each distinct version gets
        // its own process.
        val base = System.getProperty(key) ?: launch(version).also { System.setProperty(key, it) }
        // These are set on every call, so the version started or reused most recently decides both
        // URLs.
        System.setProperty("shell.api.base_url", "$base/api/")
        System.setProperty("shell.results.base_url", "$base/")
        return base
    }

    private fun launch(version: String): String {
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Runs the single-file source with the current JDK's launcher. Port 0 lets the server
        // choose a free port, which it prints as its first stdout line.
        val process = ProcessBuilder(java, "-Dstub.version=$version", "stubs/StubServer.java", "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        // The child process is only stopped when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Blocks until the port line arrives; null means stdout closed first, and the child's
        // stderr is inherited so its error shows in the test output.
        val port = process.inputStream.bufferedReader().readLine() ?: error("stand-in did not start")
        return "http://127.0.0.1:$port"
    }

    /**
     * A plain blocking GET on the calling thread whose whole body must be one JSON object;
     * otherwise JSONObject throws.
     */
    fun get(base: String, path: String) = JSONObject(URL("$base/$path").readText())

    /** Fills ButtonManager from the stand-in, as start-up does. */
    fun loadButtons(base: String) {
        ButtonManager.updateButtonsFromServer(get(base, "api/get_buttons.php").getJSONObject("data").getJSONArray("buttons"))
    }
}

/**
 * Replaces the active network's capabilities with INTERNET only, or INTERNET plus VALIDATED, so
 * code reading those flags sees an unvalidated or a validated connection.
 */
fun setNetwork(validated: Boolean) {
    val context = RuntimeEnvironment.getApplication()
    val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
}

/** Runs the main looper's clock in steps until the condition holds; work on other threads gets real time. */
fun idleUntil(step: Duration = Duration.ofMillis(100), tries: Int = 300, pause: Long = 20, condition: () -> Boolean) {
    // The condition is checked before each step, so one that already holds costs no time. With the
    // defaults, 300 tries advance the clock 30 s and sleep at least 6 s of real time.
    repeat(tries) {
        if (condition()) return
        shadowOf(Looper.getMainLooper()).idleFor(step)
        Thread.sleep(pause)
    }
    // One last check after the final step; failing it throws IllegalStateException.
    check(condition()) { "condition not reached" }
}
