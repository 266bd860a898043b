package com.velsatec.shell

import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velsatec.shell.activity.ButtonSelectionActivity
import com.velsatec.shell.activity.MainActivity
import com.velsatec.shell.activity.SplashActivity
import com.velsatec.shell.config.ButtonManager
import com.velsatec.shell.utils.SessionManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private lateinit var base: String

    @Before
    fun setUp() {
        base = StandIn.start()
        ButtonManager.updateButtonsFromServer(org.json.JSONArray())
    }

    private fun startedAfterStartUp(splash: SplashActivity): String {
        val shadow = shadowOf(splash)
        idleUntil(step = Duration.ofSeconds(1), tries = 200) { shadow.peekNextStartedActivity() != null }
        return shadow.nextStartedActivity.component!!.className
    }

    @Test
    fun startUpFillsButtonsRunsTerminalAndOpensButtonSelection() {
        setNetwork(validated = true)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        idleUntil { ButtonManager.getAllButtons().isNotEmpty() }
        assertEquals(4, ButtonManager.getAllButtons().size)
        idleUntil { splash.findViewById<TextView>(R.id.terminalOutput).text.isNotEmpty() }
        assertTrue(splash.findViewById<TextView>(R.id.terminalOutput).text.contains("wingobasic"))
        assertEquals(ButtonSelectionActivity::class.java.name, startedAfterStartUp(splash))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun startUpWithSessionOpensMain() {
        setNetwork(validated = true)
        SessionManager(org.robolectric.RuntimeEnvironment.getApplication()).saveSession("tester")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        assertEquals(MainActivity::class.java.name, startedAfterStartUp(splash))
    }

    @Test
    fun leavingWhileTheButtonsLoadOpensNothing() {
        setNetwork(validated = true)
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The version is logged just before the buttons are requested.
        idleUntil(step = Duration.ofMillis(1), tries = 2000, pause = 5) {
            ShadowLog.getLogsForTag("SplashActivity").any { it.msg.startsWith("App version") }
        }
        controller.pause().stop().destroy()
        repeat(20) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(25)
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }

    @Test
    fun withoutValidatedNetworkRetryChecksAgain() {
        setNetwork(validated = false)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val first = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(first.isShowing)

        first.findViewById<Button>(R.id.retryButton)!!.performClick()
        val second = ShadowDialog.getLatestDialog() as AlertDialog
        assertNotSame(first, second)
        assertTrue(second.isShowing && !first.isShowing)

        setNetwork(validated = true)
        second.findViewById<Button>(R.id.retryButton)!!.performClick()
        idleUntil { ButtonManager.getAllButtons().isNotEmpty() }
        assertEquals(ButtonSelectionActivity::class.java.name, startedAfterStartUp(splash))
    }

    @Test
    fun otherServerVersionShowsUpgradeWhoseOkClosesTheApp() {
        setNetwork(validated = true)
        StandIn.start(version = "3.0.1")
        try {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val okButton = dialog.findViewById<Button>(R.id.okButton)
            assertNotNull(okButton)
            okButton!!.performClick()
            assertTrue(splash.isFinishing)
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
            assertEquals(null, shadowOf(splash).nextStartedActivity)
        } finally {
            StandIn.start()
        }
    }
}
