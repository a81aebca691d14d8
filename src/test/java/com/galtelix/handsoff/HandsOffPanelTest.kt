/*
 * Drives the real panel through openToolWindow and checks each screen action from end to end. All
 * Swing access goes through edt. Because the panel updates after background work, every check
 * polls with waitFor until the component tree holds the wanted button or text. Each test starts
 * from an empty HOME that holds only the program copy. It then sets up state either through a
 * separate Cli or by writing ~/.handsoff/state.json. A running pairing is detected as a child
 * process whose arguments include pair.
 */
package com.galtelix.handsoff

import com.intellij.idea.openToolWindow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.awt.event.MouseEvent
import java.awt.event.WindowEvent
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JEditorPane
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.border.TitledBorder

/**
 * Each job of the setup screen, in the window that the stand-in IDE opens from plugin.xml. The
 * panel reaches stubs/handsoff through Binary.ensure, as a matching copy in ~/.handsoff/bin under
 * the test home (target/home, set by the pom). Notifications and opened links are read from
 * standard output.
 */
class HandsOffPanelTest {
    private val home = File(System.getenv("HOME"))
    private val cli = Cli(File("stubs/handsoff"))
    private val printed = ByteArrayOutputStream()
    private val stdout = System.out
    private lateinit var frame: JFrame

    @Before
    fun freshHome() {
        // Binary looks for the shared copy under user.home, while the tests write under HOME, so
        // the two must name the same folder.
        assertEquals(home.path, System.getProperty("user.home"))
        assertTrue(home.path.contains("target"))
        home.deleteRecursively()
        installProgram()
        // From here on, println output such as notifications and browsed URLs lands in printed,
        // which is flushed on every line.
        System.setOut(PrintStream(printed, true))
    }

    @After
    fun close() {
        // Closing the window also disposes the tool window, so a pairing that is still running
        // ends with the test.
        if (::frame.isInitialized) closeWindow()
        System.setOut(stdout)
        System.clearProperty("handsoff.downloads")
    }

    @Test
    fun openShowsTheStepsAndRetriesAfterAFailure() {
        File(home, ".handsoff/bin/handsoff").delete()
        System.setProperty("handsoff.downloads", "http://127.0.0.1:1")
        assertTrue("Getting Hands:Off ready for this computer…" in open())
        waitForText("Could not download http://127.0.0.1:1/")
        installProgram()
        // Retry now succeeds with the reinstalled shared copy, without a download.
        click("Retry")
        for (step in listOf("○ 1. Your account", "○ 2. Your watch", "○ 3. Your agents", "4. Try it")) waitForText(step)
        waitForText("No supported agent found yet")
    }

    @Test
    fun joinTakesTheTrimmedInviteAndShowsRefusals() {
        open()
        waitForText("○ 1. Your account")
        assertTrue(edt { buttons().any { it.text == "Pair" && !it.isEnabled } })
        click("Ask to join the beta")
        waitForPrinted("https://handsoff.example/testers")
        // The refusal quotes 'bad-code' without the spaces around it.
        join("  bad-code ")
        waitForText("'bad-code' is not an invite code")
        assertTrue("○ 1. Your account" in edt { texts() })
        join(" AB12-CD34-EF56-GH78 ")
        waitForText("Joined localhost")
        waitForText("✔ 1. Your account")
        waitFor("Pair enabled") { button("Pair") }
    }

    @Test
    fun pairShowsTheCodesAndTakesTheAnswer() {
        cli.join("AB12-CD34-EF56-GH78")
        open()
        click("Get the Watch App")
        waitForPrinted("https://play.google.com/apps/testing/com.galtelix.handsoff.wear")
        startPairing()
        // The watch's name is the text before ' connected.'; it must later appear in the
        // notification and on the screen.
        val watch = waitForText(" connected. Setting up encryption…").substringBefore(" connected.")
        click("Yes, It Matches")
        waitForPrinted("Hands:Off: Paired $watch.")
        waitForText("✔ 2. Your watch")
        waitForText(watch)
        click("Pair Another Watch")
        click("No")
        waitForText("The codes did not match, so the watch was not paired.")
    }

    @Test
    fun cancelEndsThePairingProcess() {
        cli.join("AB12-CD34-EF56-GH78")
        open()
        startPairing()
        click("Cancel")
        // takeIf turns false into null, so waitFor keeps polling until no child pair process is
        // left.
        waitFor("the pairing process to end") { pairingRuns().not().takeIf { it } }
        waitFor("Pair again") { button("Pair") }
    }

    @Test
    fun agentsConnectDisconnectUpdateAndConnectAll() {
        File(home, ".codex").mkdirs()
        File(home, ".cursor").mkdirs()
        // Marks claude-code as connected with an old version, which the screen offers to update.
        File(home, ".handsoff/state.json").writeText("""{"agents": {"claude-code": "legacy"}}""")
        open()
        waitForText("connected (old version)")
        assertFalse("Antigravity" in edt { texts() })
        click("Update")
        clickInRow("Claude Code", "Disconnect")
        waitFor("Claude Code to leave the list") { texts().none { it == "Claude Code" }.takeIf { it } }
        clickInRow("Cursor", "Connect")
        clickInRow("Cursor", "Disconnect")
        click("Connect All")
        waitForPrinted("Hands:Off: Restart Codex")
        waitForText("✔ 3. Your agents")
        // Only detected agents are checked: after Connect All, both must be connected.
        assertEquals(listOf("connected", "connected"), cli.status().agents.filter { it.detected }.map { it.state })
    }

    @Test
    fun sendTestRequestShowsTheAnswerOrTheFailure() {
        // Written directly, so the screen starts joined and paired with one watch and skips the
        // pairing steps.
        File(home, ".handsoff/state.json").writeText(
            """{"account": "AB12-CD34-EF56-GH78", "relay": "localhost", "key": true,
               "devices": [{"id": "w1", "name": "Test Watch", "platform": "wear-os"}]}"""
        )
        open()
        click("Send Test Request")
        waitForPrinted("Hands:Off: Test Watch answered: ")
        // button() matches only enabled buttons, so this waits until the button comes back after
        // the request.
        waitFor("the job to end") { button("Send Test Request") }
        // Leaving outside the panel makes the next request fail with the program's error.
        cli.leave()
        click("Send Test Request")
        waitForText("This computer has not joined an account yet.")
    }

    @Test
    fun refreshRereadsTheStatus() {
        open()
        waitForText("○ 1. Your account")
        // Joined outside the panel, so the screen keeps the old status until Refresh rereads it.
        cli.join("AB12-CD34-EF56-GH78")
        click("Refresh")
        waitForText("Joined localhost")
    }

    @Test
    fun disconnectAsksThenDisconnectsAgentsAndLeaves() {
        File(home, ".codex").mkdirs()
        cli.join("AB12-CD34-EF56-GH78")
        cli.install("codex")
        open()
        answerDisconnect("Cancel")
        assertTrue(edt { button("Disconnect This Computer") != null })
        assertTrue(cli.status().joined)
        answerDisconnect("Disconnect")
        waitForText("○ 1. Your account")
        waitForText("○ 3. Your agents")
        assertFalse("Disconnect This Computer" in edt { texts() })
    }

    @Test
    fun privacyLinkOpensThePolicy() {
        open()
        val pane = waitFor("the privacy comment") { components().filterIsInstance<JEditorPane>().firstOrNull { "Privacy" in it.text } }
        edt {
            // Two characters into the last 'Privacy' puts the click inside the link text. A
            // non-editable HTML pane turns that click into a hyperlink event.
            val at = pane.modelToView2D(pane.document.getText(0, pane.document.length).lastIndexOf("Privacy") + 2)
            pane.dispatchEvent(MouseEvent(pane, MouseEvent.MOUSE_CLICKED, 0, 0, at.centerX.toInt(), at.centerY.toInt(), 1, false, MouseEvent.BUTTON1))
        }
        waitForPrinted("https://handsoff.example/privacy")
    }

    @Test
    fun closingTheWindowEndsThePairingProcess() {
        cli.join("AB12-CD34-EF56-GH78")
        open()
        startPairing()
        closeWindow()
        waitFor("the pairing process to end") { pairingRuns().not().takeIf { it } }
    }

    // -- helpers --------------------------------------------------------------

    private fun installProgram() = File("stubs/handsoff").copyTo(File(home, ".handsoff/bin/handsoff")).setExecutable(true)

    /** Opens the tool window and returns what it shows before any background work comes back. */
    private fun open() = edt { frame = openToolWindow(); texts() }

    /**
     * Sends the same event as a user closing the window, so the frame's listener disposes the tool
     * window.
     */
    private fun closeWindow() = edt { frame.dispatchEvent(WindowEvent(frame, WindowEvent.WINDOW_CLOSING)) }

    private fun startPairing() {
        click("Pair")
        // A pairing code shows as two groups of three digits, such as 123 456.
        waitFor("a pairing code") { texts().firstOrNull { it.matches(Regex("\\d{3} \\d{3}")) } }
        assertTrue(pairingRuns())
    }

    /**
     * Looks only at direct children. Where the arguments can't be read, they count as empty, which
     * gives false.
     */
    private fun pairingRuns() = ProcessHandle.current().children().anyMatch { "pair" in it.info().arguments().orElse(emptyArray()) }

    private fun join(invite: String) = waitFor("Join") {
        // Until Join is enabled this gives null. After the click, let returns Unit, which ends
        // waitFor. The screen must hold exactly one text field.
        button("Join")?.let { join -> components().filterIsInstance<JTextField>().single().text = invite; join.doClick() }
    }

    private fun answerDisconnect(answer: String) {
        val button = waitFor("Disconnect This Computer") { button("Disconnect This Computer") }
        // Clicked later rather than inside edt, because the button opens a modal dialog and edt
        // would not return until the dialog closed.
        SwingUtilities.invokeLater { button.doClick() }
        val dialog = waitFor("the dialog") {
            Window.getWindows().firstOrNull { it is JDialog && it.isShowing && it.title == "Disconnect This Computer from Hands:Off?" }
        }
        waitFor(answer) { button(answer, dialog)?.doClick() }
    }

    private fun <T> edt(block: () -> T): T {
        var result: Result<T>? = null
        // runCatching carries an exception, such as a failed assertion, out of the event thread so
        // it is rethrown in the test.
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }

    private fun <T : Any> waitFor(what: String, find: () -> T?): T {
        // Makes up to 300 tries 50 ms apart, about 15 seconds, and returns the first non-null
        // result.
        repeat(300) { edt(find)?.let { return it }; Thread.sleep(50) }
        // On timeout, the message lists the screen's texts and everything printed.
        throw AssertionError("No $what; the screen shows ${edt { texts() }}\n$printed")
    }

    private fun waitForText(text: String) = waitFor(text) { texts().firstOrNull { text in it } }

    private fun waitForPrinted(text: String) = waitFor(text) { printed.toString().lines().firstOrNull { text in it } }

    private fun components(root: Component = frame): List<Component> =
        listOf(root) + ((root as? Container)?.components?.flatMap { components(it) } ?: emptyList())

    private fun buttons(root: Component = frame) = components(root).filterIsInstance<AbstractButton>()

    /**
     * Only enabled buttons match, so a button that is disabled while work runs counts as absent.
     */
    private fun button(text: String, root: Component = frame) = buttons(root).firstOrNull { it.text == text && it.isEnabled }

    /** Clicks [text] once it is enabled, which is also once the screen is idle. */
    private fun click(text: String) = waitFor(text) { button(text)?.doClick() }

    private fun clickInRow(label: String, text: String) = waitFor("$text for $label") {
        // The label's parent is its row, so the button is looked up beside that label only.
        components().firstOrNull { it is JLabel && it.text == label }?.let { button(text, it.parent)?.doClick() }
    }

    /**
     * Titled borders count too, so group titles can be waited for like any other text.
     */
    private fun texts() = components().mapNotNull {
        when (it) {
            is JLabel -> it.text
            is AbstractButton -> it.text
            is JEditorPane -> it.document.getText(0, it.document.length).trim()
            is JComponent -> (it.border as? TitledBorder)?.title
            else -> null
        }
    }
}
