// The start command: `mvn -B test -Prun -Dsteps=FILE` starts the stub backend, launches the app
// under Robolectric and performs the steps file, one step a line, printing each step and what the
// screen shows after it; the first step that fails ends the run with a failure. Without a steps
// file it prints the first screen and saves a screenshot.
package com.solmetro.run

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.solmetro.stub.Stub
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    @Test
    fun run() {
        val phone = Phone(compose).launch()
        val steps = System.getProperty("steps").orEmpty()
        if (steps.isBlank()) {
            println("screen: " + phone.screen())
            phone.shot("target/run/first-screen.png")
            println("screenshot: target/run/first-screen.png")
            return
        }
        File(steps).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("> $line")
            step(phone, line)
            phone.newMail().forEach { println("  $it") }
            println("  screen: " + phone.screen())
        }
    }

    private fun afterSeparator(line: String, arg: String): String {
        if ("::" !in arg) throw AssertionError("\"$line\" needs \" :: \" between the label and the value")
        return arg.substringAfter("::").trim()
    }

    private fun step(phone: Phone, line: String) {
        val cmd = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "").trim()
        when (cmd) {
            "tap" -> phone.tap(arg)
            "type" -> phone.type(arg.substringBefore("::").trim(), afterSeparator(line, arg))
            "hold" -> phone.hold(arg.substringBefore("::").trim(), afterSeparator(line, arg).toDouble())
            "see" -> phone.see(arg)
            "dont-see" -> phone.dontSee(arg)
            "gone" -> phone.gone(arg)
            "back" -> phone.back()
            "screen" -> println("  " + phone.screen().joinToString(" | "))
            "shot" -> phone.shot(arg).also { println("  saved $arg") }
            "wait" -> phone.wait(arg.toDouble())
            "alarms" -> phone.describeAlarms().ifEmpty { listOf("(none)") }.forEach { println("  $it") }
            "fire-alarm" -> phone.fireAlarm(phone.alarmNumber(arg))
            "notifications" -> phone.describeNotifications().ifEmpty { listOf("(none)") }.forEach { println("  $it") }
            "notification-tap" -> phone.tapNotification(phone.notificationNumber(arg))
            "notification-action" -> phone.notificationAction(arg.substringBefore(' ').toInt(), arg.substringAfter(' ').trim())
            "started" -> phone.started.ifEmpty { listOf(null) }.forEach { println("  " + (it?.let(Phone::describe) ?: "(none)")) }
            "view-started" -> phone.viewStarted(arg.toInt()).forEach { println("  $it") }
            "grant" -> phone.grant(arg)
            "allow-installs" -> phone.allowInstalls()
            "reboot" -> phone.reboot()
            "restart" -> phone.restart()
            "offline", "online" -> phone.network(cmd == "online")
            else -> {
                // What people on the other side of the backend do (staff, the clinic, the store).
                val action = Stub.steps[cmd] ?: throw AssertionError("unknown step: $line")
                println("  " + synchronized(Stub) { action(arg) })
                phone.settle()
            }
        }
    }
}
