/*
 * Base class for screen tests that run MainActivity under Robolectric and pair it with a local
 * master that answers on a TCP port. Before each test the database singleton is cleared and the
 * master is started on a fresh port. A test then launches the activity, fills the pairing form and
 * polls the semantics tree until text shows. After each test the activity, if launched, is closed
 * and the master is shut down. The waits reuse KdsConsole's settle, so network threads, the main
 * looper and the compose clock all advance together.
 */
package com.example

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.KdsDatabase
import com.example.stubs.MasterPosStandIn
import java.net.ServerSocket
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs MainActivity as the host does, against a Master POS stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
abstract class KdsAppTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()

    val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * The master logs from its own threads while waitUntil reads the tail on the test thread, so
     * the list must tolerate concurrent writes and reads.
     */
    val masterLog = java.util.concurrent.CopyOnWriteArrayList<String>()
    val master = MasterPosStandIn(pairingCode = CODE, log = { masterLog += it })
    /**
     * Set only by launch; stopAll checks isInitialized because some tests never launch.
     */
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun startMaster() {
        // The database singleton outlives a test's app data; the next launch opens a fresh one.
        KdsDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // The app refuses a master address holding ":4000" (the gateway's port), so free ports 4000x are passed over.
        master.start("127.0.0.1", generateSequence { ServerSocket(0).use { it.localPort } }.first { !it.toString().startsWith("4000") })
    }

    @After
    fun stopAll() {
        if (::scenario.isInitialized) scenario.close()
        master.shutdown()
    }

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun restart() {
        scenario.close()
        launch()
    }

    /**
     * Fields are found by their visible labels; the button is scrolled to first because it may sit
     * below the fold.
     */
    fun pair(code: String = CODE) {
        compose.onNodeWithText("Master POS IP").performTextReplacement("127.0.0.1")
        compose.onNodeWithText("Port").performTextReplacement(master.port.toString())
        compose.onNodeWithText("Pairing Code").performTextReplacement(code)
        compose.onNodeWithText("Pair Display & Connect").performScrollTo().performClick()
    }

    fun launchPaired() {
        launch()
        pair()
        waitForText("CONNECTED")
    }

    fun waitForText(text: String, substring: Boolean = false) = waitUntil("\"$text\" shown") {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    fun masterState() = master.command("list")

    fun tag(tag: String) = KdsConsole.tap(compose, compose.onNodeWithTag(tag))

    /**
     * The deadline is wall-clock time, and each 50 ms pass also advances the looper and compose
     * clock. A timeout reports the last eight master log lines and the current screen text.
     */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what\n${masterLog.takeLast(8)}\n${KdsConsole.screenText(compose)}" }
            KdsConsole.settle(compose, 50)
        }
    }

    companion object {
        const val CODE = "246810"
    }
}
