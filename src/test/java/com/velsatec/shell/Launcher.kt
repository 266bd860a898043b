package com.velsatec.shell

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.velsatec.shell.activity.ButtonSelectionActivity
import com.velsatec.shell.activity.LoginActivity
import com.velsatec.shell.activity.SplashActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the stand-in and the app under Robolectric, as the README's run command does: SplashActivity
 * on a validated network, its clock run through start-up, then each activity that it starts,
 * printing what each screen shows. Not named *Test, so the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    private fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is EditText -> listOf("[${view.text.ifEmpty { view.hint }}]")
        is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        else -> emptyList()
    }

    private fun show(activity: Activity, lines: List<String>) {
        println("\n===== ${activity.javaClass.simpleName} =====")
        lines.forEach(::println)
    }

    @Test
    fun run() {
        println("Stand-in at ${StandIn.start()}")
        setNetwork(validated = true)
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idleUntil(step = Duration.ofSeconds(1), tries = 60) { shadowOf(activity).peekNextStartedActivity() != null }
        show(activity, activity.findViewById<TextView>(R.id.terminalOutput).text.lines().filter { it.isNotBlank() })

        while (true) {
            val intent = shadowOf(activity).nextStartedActivity ?: break
            activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
                .setup().get()
            show(activity, texts(activity.window.decorView))
            when (activity) {
                is ButtonSelectionActivity -> {
                    val first = activity.findViewById<LinearLayout>(R.id.buttonContainer).getChildAt(0) as Button
                    println("> tap ${first.text}")
                    first.performClick()
                }
                is LoginActivity -> {
                    val status = activity.findViewById<TextView>(R.id.statusText)
                    activity.findViewById<EditText>(R.id.keyInput).setText("demo-key-0123456789")
                    println("> enter a key, tap Login")
                    activity.findViewById<Button>(R.id.loginButton).performClick()
                    idleUntil { status.text.isNotEmpty() && status.text != "Authenticating..." }
                    show(activity, texts(activity.window.decorView))
                }
            }
        }
    }
}
