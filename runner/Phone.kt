// The app's host here: Robolectric stands in for the phone. Phone launches MainActivity as Android
// would (through SehatApp, the manifest and the linked resources) against the stub backend, and
// performs the steps a user's finger and the phone's system would: taps, typing, back, time
// passing, alarms, notifications, permission grants, reboots. The start command (AppRun) and the
// tests both drive the app through it.
package com.solmetro.run

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.os.Looper
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.solmetro.patient.MainActivity
import com.solmetro.patient.data.SessionStore
import com.solmetro.stub.Stub
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWindowManagerImpl

class Phone(private val compose: ComposeTestRule) {
    val app: Context = ApplicationProvider.getApplicationContext()
    val stub: Stub = Stub.start()
    private var scenario: ActivityScenario<MainActivity>? = null
    /** The intent the scenario launched the activity with: the scenario knows its activity by it. */
    private var launched: Intent? = null
    private val alarmManager = app.getSystemService(AlarmManager::class.java)!!
    private val notificationManager = app.getSystemService(NotificationManager::class.java)!!
    /** Every activity the app asked to start, in order. */
    val started = mutableListOf<Intent>()
    private var mailsSeen = 0

    /** A fresh install (nothing stored from an earlier run in this JVM), or one whose saved
     *  session is [session]; then the app starts from the launcher, or with [intent]. */
    fun launch(intent: Intent? = null, session: com.solmetro.stub.Patient? = null): Phone {
        runBlocking {
            SessionStore(app).clear()
            if (session != null) SessionStore(app).setAuth(session.uid, session.patientId)
        }
        // A fresh install has new data folders; FileProvider keeps an earlier install's roots in a static cache.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        start(intent)
        return this
    }

    private fun start(intent: Intent?) {
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java)
        else ActivityScenario.launch(intent.setClass(app, MainActivity::class.java))
        launched = activity().intent
        settle()
    }

    /** Leaves the app and opens it again from the launcher, keeping what it stored. */
    fun restart() {
        // The app keeps getIntent() at the newest intent (a notification's, say); the scenario
        // only follows its activity to the end while it holds the launching one.
        InstrumentationRegistry.getInstrumentation().runOnMainSync { activity().intent = launched }
        scenario?.close()
        start(null)
    }

    fun activity(): MainActivity {
        var a: MainActivity? = null
        scenario!!.onActivity { a = it }
        return a!!
    }

    // ---- finger ----

    private fun textMatcher(text: String, substring: Boolean) =
        hasText(text, substring = substring) or hasContentDescription(text, substring = substring)

    private fun present(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()

    /** Nodes a finger can reach: those of the topmost window (an open dialog covers the screen). */
    private fun reachable(m: SemanticsMatcher): List<SemanticsNode> {
        val top = compose.onAllNodes(isRoot()).fetchSemanticsNodes().lastOrNull() ?: return emptyList()
        return compose.onAllNodes(m).fetchSemanticsNodes().filter { n -> generateSequence(n) { it.parent }.last().id == top.id }
    }

    fun see(text: String, timeoutMs: Long = 15_000) {
        val m = textMatcher(text, substring = true)
        try {
            compose.waitUntil(timeoutMs) { present(m) }
        } catch (e: Throwable) {
            throw AssertionError("not on screen: \"$text\"; the screen shows: ${screen()}")
        }
    }

    /** Waits until [text] has left the screen (e.g. once a server call's answer is shown), else fails. */
    fun gone(text: String, timeoutMs: Long = 15_000) {
        val m = textMatcher(text, substring = true)
        try {
            compose.waitUntil(timeoutMs) { !present(m) }
        } catch (e: Throwable) {
            throw AssertionError("still on screen: \"$text\"; the screen shows: ${screen()}")
        }
    }

    fun dontSee(text: String) {
        settle()
        if (present(textMatcher(text, substring = true))) throw AssertionError("still on screen: \"$text\"")
    }

    fun tap(text: String) {
        see(text)
        val candidates = listOf(
            textMatcher(text, false) and hasClickAction(), textMatcher(text, true) and hasClickAction(),
            textMatcher(text, false), textMatcher(text, true),
        )
        val nodes = candidates.asSequence().flatMap { reachable(it) }
        val target = nodes.firstNotNullOfOrNull { node ->
            generateSequence(node) { it.parent }.firstOrNull { it.config.contains(SemanticsActions.OnClick) } ?: besideInRow(node)
        } ?: throw AssertionError(if (nodes.none()) "\"$text\" is covered by a dialog; the screen shows: ${screen()}" else "\"$text\" can't be tapped")
        scrollIntoView(target)
        compose.runOnUiThread { target.config[SemanticsActions.OnClick].action?.invoke() }
        settle()
    }

    /** For a label that can't be tapped itself: the nearest control in its row (the radio button beside it). */
    private fun besideInRow(node: SemanticsNode): SemanticsNode? {
        val b = node.boundsInRoot
        return reachable(hasClickAction()).filter { it.boundsInRoot.center.y in b.top..b.bottom }
            .minByOrNull { maxOf(it.boundsInRoot.left - b.right, b.left - it.boundsInRoot.right, 0f) }
    }

    fun type(label: String, text: String) {
        see(label)
        val value = if (text == "@code") synchronized(Stub) { stub.outbox.last().code } else text
        val field = reachable(hasSetTextAction() and textMatcher(label, false)).firstOrNull()
            ?: throw AssertionError("no text field \"$label\"; the screen shows: ${screen()}")
        scrollIntoView(field)
        compose.runOnUiThread { field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value)) }
        settle()
    }

    /** Presses [text] with a finger for [seconds] of real time, then lifts it (press and hold). */
    fun hold(text: String, seconds: Double) {
        see(text)
        val node = reachable(textMatcher(text, false)).firstOrNull()
            ?: throw AssertionError("\"$text\" is covered by a dialog; the screen shows: ${screen()}")
        scrollIntoView(node)
        val finger = compose.onNode(textMatcher(text, false) and SemanticsMatcher("node ${node.id}") { it.id == node.id })
        finger.performTouchInput { down(center) }
        wait(seconds)
        finger.performTouchInput { up() }
        settle()
    }

    /** Scrolls the nearest scrolling ancestor until [node] is inside it, as a finger would. */
    private fun scrollIntoView(node: SemanticsNode) {
        val box = generateSequence(node.parent) { it.parent }.firstOrNull { it.config.contains(SemanticsActions.ScrollBy) } ?: return
        val view = box.boundsInRoot
        val b = node.boundsInRoot
        val dy = when {
            b.bottom > view.bottom -> b.bottom - view.bottom + 16f
            b.top < view.top -> b.top - view.top - 16f
            else -> return
        }
        compose.runOnUiThread { box.config[SemanticsActions.ScrollBy].action?.invoke(0f, dy) }
        settle(0)
    }

    fun back() {
        InstrumentationRegistry.getInstrumentation().runOnMainSync { activity().onBackPressedDispatcher.onBackPressed() }
        settle()
    }

    /** The texts visible now, in drawing order (dialogs included). */
    fun screen(): List<String> {
        settle()
        val out = mutableListOf<String>()
        for (root in compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()) {
            collect(root, root.boundsInRoot, out)
        }
        return out
    }

    private fun collect(node: SemanticsNode, window: Rect, out: MutableList<String>) {
        val b = node.boundsInRoot
        if (b.width > 0 && b.height > 0 && b.overlaps(window)) {
            val c = node.config
            c.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            c.getOrNull(SemanticsProperties.Text)?.forEach { if (it.text.isNotBlank()) out += it.text }
            if (c.getOrNull(SemanticsProperties.Text) == null) c.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "($it)" }
        }
        node.children.forEach { collect(it, window, out) }
    }

    /** Draws the window and, dimmed under them, any dialog windows on top, into a PNG. */
    fun shot(path: String) {
        val file = File(path).absoluteFile
        file.parentFile?.mkdirs()
        // Nothing draws between steps here, so a crossfade (images) starts at the first draw: draw
        // once, let it run its course, then take the picture.
        InstrumentationRegistry.getInstrumentation().runOnMainSync {
            activity().window.decorView.let { it.draw(Canvas(Bitmap.createBitmap(it.width.coerceAtLeast(1), it.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888))) }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        InstrumentationRegistry.getInstrumentation().runOnMainSync {
            val act = activity()
            val base = act.window.decorView
            val bmp = Bitmap.createBitmap(base.width.coerceAtLeast(1), base.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            base.draw(canvas)
            for (v in Shadow.extract<ShadowWindowManagerImpl>(act.windowManager).views) {
                if (v === base || v.width == 0) continue
                canvas.drawColor(0x66000000)
                canvas.save()
                canvas.translate((bmp.width - v.width) / 2f, (bmp.height - v.height) / 2f)
                v.draw(canvas)
                canvas.restore()
            }
            FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    // ---- the phone ----

    /** Lets [seconds] of real time pass; alarms that fall due meanwhile go off. */
    fun wait(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        var last = System.currentTimeMillis()
        while (last < end) {
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            // The app's delays keep pace with the time that really passed (settle adds 120 ms).
            val now = System.currentTimeMillis()
            compose.mainClock.advanceTimeBy((now - last - 120).coerceAtLeast(0))
            last = now
            alarms().filter { it.triggerAtTime <= System.currentTimeMillis() }.forEach { fire(it) }
            settle(0)
        }
        settle()
    }

    fun alarms(): List<ShadowAlarmManager.ScheduledAlarm> =
        shadowOf(alarmManager).scheduledAlarms.sortedBy { it.triggerAtTime }

    fun describeAlarms(): List<String> = alarms().mapIndexed { i, a ->
        val intent = shadowOf(a.operation).savedIntent
        "${i + 1}. ${fmt(a.triggerAtTime)} ${intent.action} ${extras(intent)}"
    }

    /** Alarm N, or the first alarm whose listing contains the text. */
    fun alarmNumber(which: String): Int = which.toIntOrNull()
        ?: (describeAlarms().indexOfFirst { which in it } + 1).takeIf { it > 0 }
        ?: throw AssertionError("no alarm like \"$which\"; alarms: ${describeAlarms()}")

    /** Notification N, or the first one whose listing contains the text. */
    fun notificationNumber(which: String): Int = which.toIntOrNull()
        ?: (describeNotifications().indexOfFirst { which in it } + 1).takeIf { it > 0 }
        ?: throw AssertionError("no notification like \"$which\"; notifications: ${describeNotifications()}")

    fun fireAlarm(n: Int) {
        val list = alarms()
        if (n < 1 || n > list.size) throw AssertionError("no alarm $n; alarms: ${describeAlarms()}")
        fire(list[n - 1])
        settle()
    }

    private fun fire(a: ShadowAlarmManager.ScheduledAlarm) {
        shadowOf(alarmManager).fireAlarm(a)
        settle(0)
    }

    fun notifications(): List<android.service.notification.StatusBarNotification> =
        notificationManager.activeNotifications.toList()

    fun describeNotifications(): List<String> = notifications().mapIndexed { i, s ->
        val n = s.notification
        val actions = n.actions?.joinToString { it.title.toString() }.orEmpty()
        "${i + 1}. ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}" +
            if (actions.isNotEmpty()) " [$actions]" else ""
    }

    private fun notification(n: Int) = notifications().getOrNull(n - 1)
        ?: throw AssertionError("no notification $n; notifications: ${describeNotifications()}")

    fun tapNotification(n: Int) {
        val s = notification(n)
        if (s.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) notificationManager.cancel(s.tag, s.id)
        s.notification.contentIntent.send()
        settle()
    }

    fun notificationAction(n: Int, label: String) {
        val s = notification(n)
        val action = s.notification.actions?.firstOrNull { it.title.toString() == label }
            ?: throw AssertionError("notification $n has no action \"$label\"")
        action.actionIntent.send()
        settle()
    }

    /** What a viewer app handed the [n]th started activity's content URI reads: type, size and, for a PDF, its text. */
    fun viewStarted(n: Int): List<String> {
        val intent = started.getOrNull(n - 1) ?: throw AssertionError("no started activity $n")
        val bytes = app.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() }
        val head = "${intent.type}: ${bytes.size} bytes, starting \"${String(bytes, 0, 5, Charsets.ISO_8859_1)}\""
        if (intent.type != "application/pdf") return listOf(head)
        return listOf(head) + org.apache.pdfbox.Loader.loadPDF(bytes).use { org.apache.pdfbox.text.PDFTextStripper().getText(it) }.lines().filter { it.isNotBlank() }
    }

    fun grant(permission: String) {
        val name = if ('.' in permission) permission else "android.permission.$permission"
        if (name == Manifest.permission.SCHEDULE_EXACT_ALARM) ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(app as android.app.Application).grantPermissions(name)
        // An open system prompt that asked for it is answered as the user's tap would.
        val request = shadowOf(activity()).lastRequestedPermission
        if (request != null && name in request.requestedPermissions) {
            val results = request.requestedPermissions.map {
                if (app.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED) 0 else -1
            }.toIntArray()
            InstrumentationRegistry.getInstrumentation().runOnMainSync {
                activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
            }
        }
        settle()
    }

    /** The phone loses its network ([up] false: the backend can't be reached and no network is
     *  validated) or gets it back; the app's network callbacks are told as Android tells them. */
    fun network(up: Boolean) {
        stub.reachable = up
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (up) listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED).forEach { shadowOf(caps).addCapability(it) }
        shadowOf(cm).setNetworkCapabilities(network, caps)
        InstrumentationRegistry.getInstrumentation().runOnMainSync {
            shadowOf(cm).networkCallbacks.forEach { callback ->
                if (up) {
                    callback.onAvailable(network)
                    callback.onCapabilitiesChanged(network, caps)
                } else {
                    callback.onLost(network)
                }
            }
        }
        settle()
    }

    fun allowInstalls() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    /** Alarms and notifications are gone after a reboot; then BOOT_COMPLETED reaches the receivers. */
    fun reboot() {
        alarms().forEach { alarmManager.cancel(it.operation!!) }
        notificationManager.cancelAll()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        settle()
    }

    /** Runs what is due on the main thread, lets background work answer, and hands the app's
     *  requests to start MainActivity to the running one, as singleTop does. */
    fun settle(rounds: Int = 6) {
        repeat(rounds + 1) {
            shadowOf(Looper.getMainLooper()).idle()
            // A moment passes for the app too, so transitions and short delays complete.
            compose.mainClock.advanceTimeBy(120)
            compose.waitForIdle()
            while (true) {
                val intent = shadowOf(app as android.app.Application).nextStartedActivity ?: break
                started += intent
                if (intent.component?.className == MainActivity::class.java.name && scenario != null) {
                    InstrumentationRegistry.getInstrumentation().runOnMainSync {
                        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity(), intent)
                    }
                }
            }
            if (it < rounds) Thread.sleep(50)
        }
    }

    fun newMail(): List<String> {
        val mails = synchronized(Stub) { stub.outbox.toList() }.drop(mailsSeen)
        mailsSeen += mails.size
        return mails.map { "e-mail to ${it.to}: ${it.subject}: ${it.code}" }
    }

    companion object {
        fun fmt(ms: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(ms))
        fun extras(intent: Intent): String =
            intent.extras?.keySet()?.sorted()?.joinToString(", ", "{", "}") { "$it=${intent.extras?.get(it)}" } ?: "{}"
        fun describe(intent: Intent): String =
            "${intent.action} data=${intent.data} type=${intent.type} component=${intent.component?.className} extras=${extras(intent)}"
    }
}
