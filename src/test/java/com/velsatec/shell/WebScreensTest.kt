/*
 * Tests three web activities against the local server. Each test opens its activity with a
 * target_url extra and checks that the WebView was given that URL. It then polls the result card
 * and compares it with what the server's endpoints report at that same moment. The server's
 * answers follow the wall clock, so the tests mix main-looper idling with real sleeps and can take
 * about a minute each.
 */
package com.velsatec.shell

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velsatec.shell.basic.activity.BasicWebActivity
import com.velsatec.shell.premium.activity.PremiumWebViewActivity
import com.velsatec.shell.prime.activity.PrimeWebActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class WebScreensTest {
    private lateinit var base: String

    @Before
    fun setUp() {
        // Runs before each test; only the first call in the JVM launches the server, and later
        // calls reuse it and reset the base-URL properties.
        base = StandIn.start()
    }

    private fun <T : Activity> open(type: Class<T>, url: String): ActivityController<T> {
        val intent = Intent(RuntimeEnvironment.getApplication(), type).putExtra("target_url", url)
        // setup() takes the activity through create, start and resume, so a URL loaded in onCreate
        // is recorded before the check below.
        val controller = Robolectric.buildActivity(type, intent).setup()
        // The shadow only records the URL passed to loadUrl and does not fetch the page, which is
        // why tests call the client and bridge methods themselves.
        assertEquals(url, shadowOf(controller.get().findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        return controller
    }

    /** What the card shows: the result text, or null while it shows the connecting state. */
    private fun shown(activity: Activity): String? = when {
        // Result text wins if both layouts are visible; neither visible gives "hidden", which
        // matches neither a Big/Small expectation nor null.
        activity.findViewById<View>(R.id.resultContent).visibility == View.VISIBLE ->
            activity.findViewById<TextView>(R.id.statusText).text.toString()
        activity.findViewById<View>(R.id.connectingLayout).visibility == View.VISIBLE -> null
        else -> "hidden"
    }

    /** The stand-in's early result for the page's host: the number while status is true. */
    private fun earlyResult(): Int? {
        // The server answers this suffix under any path. The fetch happens at comparison time, so
        // card and expectation can straddle the half-minute switch.
        val json = StandIn.get(base, "basic/api/android-app/early-wingo1-result")
        return if (json.getBoolean("status")) json.getInt("result") else null
    }

    @Test
    fun basicCardShowsBigOrSmallAndConnectingWhileStatusIsFalse() {
        val activity = open(BasicWebActivity::class.java, "$base/basic/").get()
        val statusText = activity.findViewById<TextView>(R.id.statusText)
        var seenResult = false
        var seenConnecting = false
        // The stand-in knows the result in the second half of each minute: both states show within about
        // 31 s, and 450 tries take at least 45 s.
        repeat(450) {
            // return@repeat only skips this iteration; the remaining tries still run but do
            // nothing.
            if (seenResult && seenConnecting) return@repeat
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            val expected = earlyResult()
            val card = shown(activity)
            // A state counts only when card and server agree at this instant, so mismatches near
            // the switch are skipped instead of failing.
            if (expected == null && card == null) {
                assertEquals("Connecting...", activity.findViewById<TextView>(R.id.connectingText).text.toString())
                seenConnecting = true
            }
            // Example: expected 6 must show "Big" in terminal_error (even); expected 3 must show
            // "Small" in terminal_text (odd).
            if (expected != null && card == (if (expected >= 5) "Big" else "Small")) {
                val color = if (expected % 2 == 0) R.color.terminal_error else R.color.terminal_text
                assertEquals(ContextCompat.getColor(activity, color), statusText.currentTextColor)
                seenResult = true
            }
        }
        assertTrue(seenResult && seenConnecting)
    }

    @Test
    fun primeCardShowsThePredictionAndHidesOnClose() {
        val controller = open(PrimeWebActivity::class.java, "$base/prime/")
        val activity = controller.get()
        // This card uses upper case; null on both sides, connecting while status is false, also
        // ends the wait.
        idleUntil {
            val expected = earlyResult()
            shown(activity) == expected?.let { if (it >= 5) "BIG" else "SMALL" }
        }
        // Destroying runs pause, stop and destroy; the overlay must be GONE afterwards.
        controller.destroy()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.overlayContainer).visibility)
    }

    @Test
    fun premiumScreenWithoutTargetUrlFinishesAndCloses() {
        // No target_url extra, so create() alone must leave the activity finishing.
        val controller = Robolectric.buildActivity(PremiumWebViewActivity::class.java).create()
        assertTrue(controller.get().isFinishing)
        controller.destroy()
    }

    @Test
    fun premiumOverlayShowsOnWingoPageWithGameCodeThenTheEndedRound() {
        val url = "$base/#/saasLottery/WinGo?gameCode=WinGo_1M"
        val activity = open(PremiumWebViewActivity::class.java, url).get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val overlay = activity.findViewById<View>(R.id.overlayContainer)

        // The page-finished callback is invoked by hand; on its own it must leave the overlay
        // hidden.
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        assertEquals(View.GONE, overlay.visibility)
        // The object the activity registered under "AndroidInterface"; the cast fails if another
        // type was registered.
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidInterface") as PremiumWebViewActivity.WebAppInterface
        bridge.onGameCodeDetected("WinGo_1M")
        // Runs the main-thread work the bridge call posted before visibility is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(null, shown(activity))

        // The round ends on the wall clock, within a minute.
        idleUntil(step = Duration.ofMillis(500), tries = 400, pause = 200) { shown(activity) != null }
        // The first history entry is the newest ended round; numbers 5 to 9 mean "Big", 0 to 4
        // "Small".
        val ended = StandIn.get(base, "WinGo/WinGo_1M/GetHistoryIssuePage.json")
            .getJSONObject("data").getJSONArray("list").getJSONObject(0).getString("number").toInt()
        assertEquals(if (ended >= 5) "Big" else "Small", shown(activity))

        // Moving to a route without the WinGo game must hide the overlay again.
        bridge.onPageUrlChange("$base/#/home")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, overlay.visibility)
    }
}
