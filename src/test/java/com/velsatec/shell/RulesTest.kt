package com.velsatec.shell

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import com.velsatec.shell.basic.overlay.BasicResultOverlayView
import com.velsatec.shell.config.ButtonManager
import com.velsatec.shell.prime.overlay.PrimeOverlay
import com.velsatec.shell.utils.SessionManager
import com.velsatec.shell.utils.SplashTextHelper
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that the jobs rest on: button defaults, terminal text, session reset, Big/Small. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Shell)

    @Test
    fun buttonFieldsDefaultToActiveBasicCategoryNeedingPremiumKey() {
        ButtonManager.updateButtonsFromServer(JSONArray("""[{"name": "Bare"}]"""))
        assertTrue(ButtonManager.isBasicButton("Bare"))
        assertTrue(ButtonManager.requiresPremiumKey("Bare"))
        assertTrue(ButtonManager.isButtonActive("Bare"))
        // A name that the server did not send is inactive and has no URL.
        assertFalse(ButtonManager.isButtonActive("Other"))
        assertEquals("", ButtonManager.getUrlForButton("Other"))
    }

    @Test
    fun terminalTextUsesButtonNamesOrPlaceholders() {
        ButtonManager.updateButtonsFromServer(JSONArray())
        assertEquals(50, SplashTextHelper.getHackingCommands().size)
        assertEquals("nmap -sS wingoengine", SplashTextHelper.getHackingCommands()[0])

        ButtonManager.updateButtonsFromServer(JSONArray("""[{"name": "Big Win"}]"""))
        assertTrue(SplashTextHelper.getHackingCommands().all { "bigwin" in it })
        assertTrue(SplashTextHelper.getFakeOutputs()[2].contains("bigwin_db"))
    }

    @Test
    fun clearedSessionDropsKeyAndFallsBackToBasicKeyType() {
        val session = SessionManager(context)
        session.saveSession("tester")
        session.saveEncryptedKey("k".repeat(16))
        session.saveKeyType("premium")
        session.clearSession()
        assertFalse(session.isLoggedIn())
        assertNull(session.getEncryptedKey())
        assertEquals("basic", session.getKeyType())
    }

    @Test
    fun resultsFromFiveAreBigAndEvenOnesShowInErrorColour() {
        val root = LayoutInflater.from(context).inflate(R.layout.activity_premium_webview, null)
        val statusText = root.findViewById<TextView>(R.id.statusText)
        val error = ContextCompat.getColor(context, R.color.terminal_error)
        val normal = ContextCompat.getColor(context, R.color.terminal_text)

        val basic = BasicResultOverlayView(root)
        basic.showResult(4)
        assertEquals("Small" to error, statusText.text.toString() to statusText.currentTextColor)
        basic.showResult(5)
        assertEquals("Big" to normal, statusText.text.toString() to statusText.currentTextColor)

        val prime = PrimeOverlay(root)
        prime.updatePrediction("6")
        assertEquals("BIG" to error, statusText.text.toString() to statusText.currentTextColor)
        // A prediction that is no number shows the connecting state.
        prime.updatePrediction("n/a")
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.connectingLayout).visibility)
        assertEquals(View.GONE, root.findViewById<View>(R.id.resultContent).visibility)
    }
}
