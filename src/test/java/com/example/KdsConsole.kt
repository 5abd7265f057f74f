/*
 * Interactive harness: MainActivity runs inside a Robolectric JUnit test with native graphics,
 * started from main through JUnitCore, and each stdin line is parsed into a verb and its argument.
 * The verb acts on the Compose semantics tree, on the activity, or on NsdManager's shadow. Every
 * command, failed or not, is followed by a 100 ms settle and a dump of the screen's text. The
 * companion helpers that locate nodes, tap, type, press keys, let time pass and print the screen
 * are also used by the screen tests, so both paths drive the app in the same way.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.view.WindowManagerGlobal
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isFocusable
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.InetAddress
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start: MainActivity under Robolectric as the Android host, driven from standard input,
 * one action a line; the screen's text is printed after each. Run through main(), not Surefire.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KdsConsole {
    /**
     * Empty rule: the scenario launches the activity itself, so "restart" can replace it.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun console() {
        var scenario = ActivityScenario.launch(MainActivity::class.java)
        println(screenText(compose))
        while (true) {
            // End of input gives null and ends the session as "quit" does.
            val line = readLine()?.trim() ?: break
            // Only the first space splits: "type Port 8080" gives verb "type" and rest "Port
            // 8080"; a bare word gets an empty rest.
            val (verb, rest) = line.substringBefore(' ') to line.substringAfter(' ', "")
            // Any failure, including a bad number for wait or too few words for nsd, is printed
            // and the loop goes on.
            try {
                when (verb) {
                    "quit" -> break
                    "show", "" -> Unit
                    "tap" -> tap(compose, find(compose, rest))
                    "type" -> type(compose, rest)
                    "key" -> pressBumpBarKey(compose, rest)
                    "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    "wait" -> settle(compose, rest.toLong())
                    "nsd" -> rest.split(" ").let { (name, host, port) -> announceMaster(name, host, port.toInt()) }
                    "restart" -> {
                        scenario.close()
                        // A fresh launch re-reads whatever the app stored; the compose rule
                        // attaches to the new activity.
                        scenario = ActivityScenario.launch(MainActivity::class.java)
                    }
                    "shot" -> scenario.onActivity { activity ->
                        // Every window, the activity's and any dialog's, drawn where it stands.
                        val screen = activity.window.decorView
                        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(bitmap)
                        val windows = WindowManagerGlobal.getInstance()
                        // Each root view known to the window manager is drawn in turn, the
                        // activity's first as registered, so dialogs land on top.
                        windows.viewRootNames.map { windows.getRootView(it) }.forEach { view ->
                            canvas.save()
                            // Other windows are centred: a 800×600 dialog on a 1080×1920 screen is
                            // shifted by (140, 660).
                            if (view !== screen) canvas.translate((screen.width - view.width) / 2f, (screen.height - view.height) / 2f)
                            view.draw(canvas)
                            canvas.restore()
                        }
                        // PNG is lossless, so the quality argument of 100 has no effect.
                        File(rest).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    }
                    else -> println("? show | tap <text> | type <label> [text] | key <1..5|space|enter> | back | wait <ms> | nsd <name> <host> <port> | restart | shot <file.png> | quit")
                }
                // A short pause after each action lets replies, recomposition and animations land
                // before the screen is printed.
                settle(compose, 100)
            } catch (e: Throwable) {
                // Only the first line of the message is kept, so a long semantics dump doesn't
                // flood the console.
                println("! ${e.message?.lineSequence()?.firstOrNull()}")
            }
            println(screenText(compose))
        }
        scenario.close()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Going through JUnitCore makes the Robolectric runner and the compose rule apply; any
            // failure trace is printed and the exit code is 1.
            val result = JUnitCore.runClasses(KdsConsole::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }

        /** The visible text and content descriptions, one node a line, in screen order. */
        fun screenText(compose: ComposeTestRule): String {
            // Pending recompositions finish first so the dump matches what is drawn.
            compose.waitForIdle()
            val lines = mutableListOf<String>()
            fun walk(node: SemanticsNode) {
                // A node's plain texts, its edit text when non-empty, and its content descriptions
                // are gathered into one line.
                val texts = node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.ifEmpty { null }) +
                    node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
                if (texts.isNotEmpty()) lines += texts.joinToString(" | ")
                // Depth-first, parent before children in child order, which gives top-to-bottom
                // reading order.
                node.children.forEach(::walk)
            }
            // The unmerged tree keeps each child's text on its own line instead of folding it into
            // its clickable parent; every root, dialogs included, is walked.
            compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
            return lines.joinToString("\n", prefix = "----\n")
        }

        /**
         * A node whose text or content description is [text] (exact first, then as a part), or its test tag:
         * in an open dialog first, as a finger reaches the topmost window, then in the screen beneath.
         */
        fun find(compose: ComposeTestRule, text: String): SemanticsNodeInteraction {
            // Nodes inside a dialog are tried before the rest.
            for (window in listOf(hasAnyAncestor(isDialog()), !hasAnyAncestor(isDialog()))) {
                for (substring in listOf(false, true)) {
                    // A test tag always needs an exact match; only the text and description tests
                    // switch to substring on the second pass.
                    val nodes = compose.onAllNodes(window and (hasText(text, substring) or hasContentDescription(text, substring) or hasTestTag(text)))
                    // The first match wins, so an exact hit never loses to a partial one.
                    if (nodes.fetchSemanticsNodes().isNotEmpty()) return nodes.onFirst()
                }
            }
            error("no node shows \"$text\"")
        }

        /** A finger's tap: each list that holds the node is scrolled to it, innermost first, and the tap lands once they rest. */
        fun tap(compose: ComposeTestRule, node: SemanticsNodeInteraction) {
            // Ancestors that can scroll, nearest first.
            val lists = generateSequence(node.fetchSemanticsNode().parent) { it.parent }.filter { SemanticsActions.ScrollBy in it.config }.toList()
            // The node is scrolled into view in its innermost list, then each list in the one that holds it.
            val scrolled = if (lists.isEmpty()) emptyList() else listOf(node) + lists.dropLast(1).map { list -> compose.onNode(SemanticsMatcher("list ${list.id}") { it.id == list.id }) }
            // For a card in a row inside a column, lists is [row, column] and the calls scroll the
            // card into the row, then the row into the column. Lists are matched by semantics id,
            // and each scroll gets 300 ms to come to rest.
            scrolled.forEach { it.performScrollTo(); settle(compose, 300) }
            node.performClick()
        }

        /** type <field label> [text]: the longest leading words that name a text field are its label; no text empties it. */
        fun type(compose: ComposeTestRule, rest: String) {
            val words = rest.split(" ")
            for (n in words.size downTo 1) {
                val field = compose.onAllNodes(hasSetTextAction() and hasText(words.take(n).joinToString(" ")))
                if (field.fetchSemanticsNodes().isNotEmpty()) {
                    // With only the label given, the remaining words join to an empty string and
                    // the field is cleared.
                    field.onFirst().performTextReplacement(words.drop(n).joinToString(" "))
                    return
                }
            }
            error("no text field labelled in \"$rest\"")
        }

        /** A bump-bar key press, delivered to the focused screen as hardware keys are. */
        @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
        fun pressBumpBarKey(compose: ComposeTestRule, name: String) {
            val key = when (name) {
                "1" -> Key.One; "2" -> Key.Two; "3" -> Key.Three; "4" -> Key.Four; "5" -> Key.Five
                "space" -> Key.Spacebar; "enter" -> Key.Enter
                else -> error("keys: 1..5, space, enter")
            }
            // The first focusable node is focused before the key is sent, so the press travels
            // through focus as a hardware key does.
            val screen = compose.onAllNodes(isFocusable()).onFirst()
            screen.performSemanticsAction(SemanticsActions.RequestFocus)
            screen.performKeyInput { pressKey(key) }
        }

        /** Lets [ms] pass: network replies arrive and the app's clock and main looper run. */
        fun settle(compose: ComposeTestRule, ms: Long) {
            // The real sleep lets network threads deliver; the looper and compose clock then
            // advance by the same ms of virtual time.
            Thread.sleep(ms)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
            compose.mainClock.advanceTimeBy(ms)
            compose.waitForIdle()
        }

        /** A Master POS announcing itself on the LAN, handed to the app's NSD listeners as the OS would. */
        fun announceMaster(name: String, host: String, port: Int) {
            // The shadow keeps the listeners the app registered, so the test can call them as the
            // OS would.
            val nsd = shadowOf(ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(NsdManager::class.java))
            val info = NsdServiceInfo().apply { serviceName = name; serviceType = "_dinevique-pos._tcp." }
            // Discovery listeners for this service type get a name and type only. Resolve
            // listeners registered for that info then get a copy carrying host and port. Null
            // lists mean nothing is registered, and nothing is called.
            nsd.getDiscoveryListeners("_dinevique-pos._tcp.")?.forEach { it.onServiceFound(info) }
            nsd.getResolveListeners(info)?.forEach { listener ->
                listener.onServiceResolved(NsdServiceInfo().apply {
                    serviceName = name; serviceType = "_dinevique-pos._tcp."
                    // A literal IP address is parsed without a name lookup.
                    this.host = InetAddress.getByName(host); this.port = port
                })
            }
        }
    }
}
