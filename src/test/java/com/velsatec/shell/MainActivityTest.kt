package com.velsatec.shell

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.velsatec.shell.activity.LoginActivity
import com.velsatec.shell.activity.MainActivity
import com.velsatec.shell.config.ButtonManager
import com.velsatec.shell.utils.SessionManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val session = SessionManager(RuntimeEnvironment.getApplication())
    private val key = "k".repeat(16)

    @Before
    fun setUp() {
        StandIn.loadButtons(StandIn.start())
        setNetwork(validated = true)
        // Behind the licence: the session is seeded as a granted login would save it.
        session.saveSession("tester")
        session.saveEncryptedKey(key)
        session.saveKeyType("basic")
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun buttons(activity: MainActivity): List<Button> {
        val container = activity.findViewById<LinearLayout>(R.id.buttonContainer)
        return (0 until container.childCount).map { container.getChildAt(it) as Button }
    }

    private fun tap(activity: MainActivity, name: String) = buttons(activity).first { it.text == name }.performClick()

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun oneButtonPerEntry() {
        val names = buttons(launch()).map { it.text.toString() }
        assertEquals(ButtonManager.getAllButtons().map { it.name }, names)
        assertEquals(4, names.size)
    }

    @Test
    fun withoutSessionOpensLogin() {
        session.clearSession()
        val activity = launch()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tapWithoutValidatedNetworkShowsNoInternet() {
        val activity = launch()
        setNetwork(validated = false)
        tap(activity, "Wingo Basic")
        assertEquals("No Internet Access", text(activity, R.id.statusText))
        assertTrue(buttons(activity).all { it.isEnabled })
    }

    @Test
    fun terminalShowsTheNewestLineOnceLinesOverflow() {
        val activity = launch()
        setNetwork(validated = false)
        repeat(20) { tap(activity, "Wingo Basic"); idleFor(10) }
        val terminal = activity.findViewById<TextView>(R.id.terminalOutput)
        val newest = terminal.lineCount - 2 // the text ends in a newline
        assertTrue(terminal.scrollY > 0)
        assertTrue(terminal.layout.getLineTop(newest) >= terminal.scrollY)
        assertTrue(terminal.layout.getLineBottom(newest) <= terminal.scrollY + terminal.height)
    }

    @Test
    fun inactiveButtonShowsServerDown() {
        val activity = launch()
        tap(activity, "Wingo Legacy")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Server Down", shadowOf(dialog).title)
        assertEquals("SERVER DOWN", text(activity, R.id.statusText))
    }

    @Test
    fun premiumButtonWithBasicKeyShowsConnectingThenPremiumKeyDialog() {
        val activity = launch()
        tap(activity, "Wingo Premium")
        assertTrue(buttons(activity).none { it.isEnabled })
        idleFor(2900)
        val terminal = text(activity, R.id.terminalOutput)
        assertTrue(terminal.contains("[Wingo Premium] Initializing connection..."))
        assertTrue(terminal.contains("[Wingo Premium] Redirecting..."))

        idleFor(200)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(
            "To access Wingo Premium, you need a Premium Encrypted Key.",
            dialog.findViewById<TextView>(R.id.messageLine2).text.toString()
        )
        assertTrue(buttons(activity).all { it.isEnabled })
        dialog.findViewById<Button>(R.id.okButton).performClick()
        val shop = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, shop.action)
        assertEquals("https://shop.example/", shop.dataString)
    }

    @Test
    fun freeButtonChecksStatusAndShowsTheRefusal() {
        val activity = launch()
        tap(activity, "Wingo Basic")
        idleFor(2900)
        assertTrue(text(activity, R.id.terminalOutput).contains("[Wingo Basic] Redirecting..."))
        assertFalse(text(activity, R.id.terminalOutput).contains("Checking button status"))

        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<View>(R.id.messageLine1) != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("CONNECTION ERROR", dialog.findViewById<TextView>(R.id.dialogTitle).text.toString())
        assertEquals("Invalid or unlicensed key", dialog.findViewById<TextView>(R.id.messageLine1).text.toString())
        assertEquals("Invalid or unlicensed key", text(activity, R.id.statusText))
        assertTrue(buttons(activity).all { it.isEnabled })
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun leavingWhileTheStatusCheckRunsShowsNoDialog() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        tap(controller.get(), "Wingo Basic")
        idleFor(3000)
        controller.pause().stop().destroy()
        repeat(20) {
            idleFor(50)
            Thread.sleep(25)
        }
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun keyWatchWithoutKeyExpiresSessionAndOpensLogin() {
        session.saveEncryptedKey("")
        val activity = launch()
        idleUntil { text(activity, R.id.statusText) == "Key Expired" }
        assertFalse(session.isLoggedIn())
        assertNull(shadowOf(activity).nextStartedActivity)
        idleFor(2000)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun keyWatchRefusedByServerKeepsSession() {
        val activity = launch()
        idleFor(5000)
        repeat(20) {
            idleFor(50)
            Thread.sleep(25)
        }
        assertTrue(session.isLoggedIn())
        assertEquals(key, session.getEncryptedKey())
        assertTrue(text(activity, R.id.statusText) != "Key Expired")
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
