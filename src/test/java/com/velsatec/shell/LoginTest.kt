package com.velsatec.shell

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.velsatec.shell.activity.ButtonSelectionActivity
import com.velsatec.shell.activity.LoginActivity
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Before
    fun setUp() {
        StandIn.loadButtons(StandIn.start())
    }

    private fun submit(key: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.keyInput).setText(key)
        activity.findViewById<Button>(R.id.loginButton).performClick()
        return activity
    }

    private fun status(activity: LoginActivity) = activity.findViewById<TextView>(R.id.statusText).text.toString()

    @Test
    fun buttonSelectionListsStandInButtonsAndTapOpensLogin() {
        val activity = Robolectric.buildActivity(ButtonSelectionActivity::class.java).setup().get()
        val container = activity.findViewById<LinearLayout>(R.id.buttonContainer)

        val names = (0 until container.childCount).map { (container.getChildAt(it) as Button).text.toString() }
        assertEquals(listOf("Wingo Basic", "Wingo Prime", "Wingo Premium", "Wingo Legacy"), names)
        container.getChildAt(1).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun tooShortKeyIsRefusedWithoutRequest() {
        val activity = submit("short")
        // A request would replace this message with the stand-in's refusal.
        repeat(10) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(30)
        }
        assertEquals("Invalid key: 10 to 200 characters", status(activity))
        assertTrue(activity.findViewById<Button>(R.id.loginButton).isEnabled)
    }

    @Test
    fun validKeyReachesLoginAndItsRefusalShowsWithoutSession() {
        val activity = submit("k".repeat(16))
        idleUntil { status(activity) != "Authenticating..." }

        assertEquals("Invalid or unlicensed key", status(activity))
        val session = SessionManager(activity)
        assertFalse(session.isLoggedIn())
        assertNull(session.getEncryptedKey())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun failedRequestShowsError() {
        System.setProperty("shell.api.base_url", "http://127.0.0.1:1/api/")
        val activity = submit("k".repeat(16))
        idleUntil { status(activity) != "Authenticating..." }
        assertEquals("Connection error. Please try again.", status(activity))
        assertFalse(SessionManager(activity).isLoggedIn())
    }
}
