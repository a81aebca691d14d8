/*
 * Drives a four-step setup screen over a command-line helper: the helper is obtained once, then
 * each action goes through background, which does the work on a pooled thread, re-reads status and
 * returns to the event thread to redraw. All visible state (status, busy label, error, pairing
 * step) lives in fields, and render rebuilds the whole UI from them, so every change is followed
 * by a render call. Pairing runs separately as a long-lived process whose streamed events are
 * moved to the event thread to advance pairStep. The user's verify answer is written back to that
 * process's input, and disposing the panel destroys it.
 */
package com.galtelix.handsoff

import com.intellij.ide.BrowserUtil
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingConstants

/*
 * Holds three private string constants for links, visible only within this file.
 */
private const val PRIVACY_LINK = "https://handsoff.example/privacy"
private const val PLAY_LINK = "https://play.google.com/apps/testing/com.galtelix.handsoff.wear"
private const val TESTERS_LINK = "https://handsoff.example/testers"

/**
 * The setup screen, step by step: join, pair, connect agents, test.
 * The CLI does the work; this is controls over it (install, uninstall, join,
 * pair and the test request), plus the interactive pairing steps.
 * Background work runs on the platform's pooled threads via ApplicationManager.
 */
class HandsOffPanel(private val project: Project, parent: Disposable) : JPanel(BorderLayout()), Disposable {

    /**
     * Stays null until Binary.ensure succeeds; if that throws, start can be retried from the Retry
     * button.
     */
    private var cli: Cli? = null
    /**
     * Only ever assigned from cli.status(), so a non-null status implies cli is set, which the
     * cli!! calls in button handlers rely on.
     */
    private var status: Status? = null
    /**
     * Non-empty while a background job runs; it is both the label shown and the flag that disables
     * every action button through idle.
     */
    private var busy = ""
    /**
     * Replaced after each background job by the failure's message, or cleared on success.
     */
    private var error = ""

    // Pairing is interactive across several screens, so its state lives here.
    private var pairing: Process? = null
    /**
     * Drives which widgets the watch group shows; any value outside these falls through to the
     * idle view.
     */
    private var pairStep = "idle"   // idle, starting, code, connected, verify
    private var pairCode = ""
    private var pairDevice = ""

    /**
     * The panel registers itself with the parent first, so dispose runs when the parent goes away
     * even if start is still working.
     */
    init {
        Disposer.register(parent, this)
        start()
    }

    private fun start() {
        // The first call downloads or locates the binary; later calls (Retry) only refresh status,
        // because cli is already set.
        background(if (cli == null) "Getting Hands:Off ready for this computer…" else "Checking this computer…") {
            if (cli == null) {
                cli = Cli(Binary.ensure())
                // Check for a newer binary on the way in; failures are ignored.
                runCatching { cli!!.updateBinary() }
            }
        }
    }

    override fun dispose() { pairing?.destroy() }

    /** Runs off the EDT, then re-renders the step list. */
    private fun background(label: String = "Checking this computer…", work: () -> Unit) {
        busy = label
        render()
        ApplicationManager.getApplication().executeOnPooledThread {
            // A thrown exception is captured rather than propagated, so status is still refreshed
            // afterwards.
            val failure = runCatching { work() }.exceptionOrNull()
            // If status() fails, fresh is null and the previous status is kept, not cleared.
            val fresh = runCatching { cli?.status() }.getOrNull()
            // Field writes and Swing calls happen back on the event thread, so render never sees a
            // half-updated state from the worker.
            ApplicationManager.getApplication().invokeLater {
                fresh?.let { status = it }
                // A failure with a null message leaves error empty, so nothing is shown for it.
                error = failure?.message ?: ""
                busy = ""
                render()
            }
        }
    }

    private fun notify(text: String) {
        NotificationGroupManager.getInstance().getNotificationGroup("Hands:Off")
            .createNotification("Hands:Off", text, NotificationType.INFORMATION)
            .notify(project)
    }

    /**
     * Surrounding whitespace is trimmed from the pasted invite before it is sent.
     */
    private fun join(invite: String) = background("Joining…") { cli!!.join(invite.trim()) }

    private fun connectAll() = background("Connecting agents…") {
        val agents = cli!!.installAll()
        // error() throws, so background turns this text into the red message under the busy row.
        if (agents.isEmpty()) error("No supported agents found on this computer (Claude Code, Codex, Cursor, Antigravity).")
        // If Codex came back with a note, show it.
        val codex = agents.firstOrNull { it.id == "codex" }
        // This runs on the pooled thread, so the notification is posted back to the event thread.
        codex?.note?.let { note -> ApplicationManager.getApplication().invokeLater { notify(note) } }
    }

    /**
     * Used for both directions; the Update button for a legacy agent also passes true, which
     * re-installs.
     */
    private fun toggle(agent: Agent, on: Boolean) = background(if (on) "Connecting…" else "Disconnecting…") {
        if (on) cli!!.install(agent.id) else cli!!.uninstall(agent.id)
    }

    private fun sendTest() = background("Waiting for your watch…") {
        // Blocks the worker until the helper returns an answer, which is then shown as a
        // notification.
        val answer = cli!!.test()
        ApplicationManager.getApplication().invokeLater { notify(answer) }
    }

    private fun disconnect() {
        val ok = Messages.showOkCancelDialog(
            project,
            "Every agent goes back to its own prompts, and your account and its data on the relay are deleted.",
            "Disconnect This Computer from Hands:Off?", "Disconnect", "Cancel", Messages.getWarningIcon()
        )
        // Anything other than OK, including closing the dialog, leaves everything untouched.
        if (ok != Messages.OK) return
        background("Disconnecting…") {
            cli!!.uninstallAll()
            // Also drop this computer off the relay, but only when joined.
            if (status?.joined == true) cli!!.leave()
        }
    }

    private fun startPairing() {
        // Starting again kills any earlier pairing process, so only one is ever tracked.
        pairing?.destroy()
        pairStep = "starting"
        error = ""
        render()
        // Pairing bypasses background, so busy stays empty and other buttons remain enabled while
        // it runs.
        pairing = cli!!.pair { ev ->
            ApplicationManager.getApplication().invokeLater {
                // Unknown event names change nothing but still trigger a render.
                when (ev["event"]) {
                    "code" -> { pairStep = "code"; pairCode = ev["code"].toString() }
                    "connected" -> { pairStep = "connected"; pairDevice = deviceName(ev) }
                    "verify" -> { pairStep = "verify"; pairCode = ev["code"].toString() }
                    "paired" -> { pairStep = "idle"; notify("Paired ${deviceName(ev)}."); background { } }
                    "error" -> { pairStep = "idle"; error = ev["message"].toString() }
                }
                render()
            }
        }
    }

    /**
     * The device entry must itself be a map with a name; otherwise the label falls back to "your
     * watch".
     */
    @Suppress("UNCHECKED_CAST")
    private fun deviceName(ev: Map<String, Any?>) = ((ev["device"] as? Map<String, Any?>)?.get("name") ?: "your watch").toString()

    private fun answerVerify(ok: Boolean) {
        // Sends one line to the pairing process's input; nothing is written if no process is
        // running.
        pairing?.outputStream?.apply { write((if (ok) "yes\n" else "no\n").toByteArray()); flush() }
        // Returns to the connected step until the process reports paired or error.
        pairStep = "connected"
        render()
    }

    /**
     * Nulling pairing keeps dispose and a later startPairing from touching the killed process.
     */
    private fun cancelPairing() { pairing?.destroy(); pairing = null; pairStep = "idle"; render() }

    // -- markup ---------------------------------------------------------------

    /**
     * "123456" becomes "123 456"; codes of any other length are shown unchanged.
     */
    private fun spaced(code: String) = if (code.length == 6) "${code.take(3)} ${code.drop(3)}" else code
    private fun tick(done: Boolean) = if (done) "✔ " else "○ "

    private fun render() {
        val s = status
        // False while a job runs or before the helper exists; every action button is gated on it.
        val idle = busy.isEmpty() && cli != null
        val content = panel {
            if (busy.isNotEmpty()) row { label(busy) }
            // The message is escaped first because it is embedded in HTML markup.
            if (error.isNotEmpty()) row { text("<span style='color:#E5534B'>${escape(error)}</span>") }

            if (s == null) {
                // With no status and no job running, only Retry is offered; return@panel skips the
                // remaining groups.
                if (busy.isEmpty()) row { button("Retry") { start() } }
                return@panel
            }

            // -- Account -----------------------------------------------------
            group("${tick(s.accountReady)}1. Your account") {
                if (s.accountReady) {
                    row { comment("Joined ${s.relay}${if (s.reachable) "" else " — can't reach it right now"}") }
                } else {
                    // A new field is created on every render, so typed text does not survive the
                    // next redraw.
                    val invite = JTextField().apply { toolTipText = "XXXX-XXXX-XXXX-XXXX" }
                    row { label("Paste the invite code you were sent.") }
                    row { cell(invite).align(AlignX.FILL) }
                    row {
                        button("Join") { join(invite.text) }.enabled(idle)
                        link("Ask to join the beta") { BrowserUtil.browse(TESTERS_LINK) }
                    }
                }
            }

            // -- Watch pairing -------------------------------------------------
            group("${tick(s.paired)}2. Your watch") {
                when (pairStep) {
                    "code" -> {
                        row { label("On the watch, open Hands:Off and type:") }
                        row { label(spaced(pairCode)).applyToComponent { font = JBFont.h0().asBold(); horizontalAlignment = SwingConstants.CENTER } }
                        row { comment("Valid for 5 minutes.") }
                        row { button("Cancel") { cancelPairing() } }
                    }
                    "connected" -> {
                        row { label("$pairDevice connected. Setting up encryption…") }
                    }
                    "verify" -> {
                        row { label("Does the watch show this code?") }
                        row { label(spaced(pairCode)).applyToComponent { font = JBFont.h0().asBold() } }
                        row { button("Yes, It Matches") { answerVerify(true) }; button("No") { answerVerify(false) } }
                    }
                    "starting" -> row { label("Starting…") }
                    else -> {
                        if (s.paired) {
                            // A null device list is shown as an empty comment rather than failing.
                            row { comment((s.devices ?: emptyList()).joinToString(", ") { it.name }) }
                            row {
                                // Pairing needs a joined account, so the button stays disabled
                                // until step 1 is done.
                                button("Pair Another Watch") { startPairing() }.enabled(idle && s.accountReady)
                            }
                        } else {
                            row { label("Install Hands:Off on your Wear OS watch, then pair it.") }
                            row {
                                button("Get the Watch App") {
                                    BrowserUtil.browse(PLAY_LINK)
                                }
                                button("Pair") { startPairing() }.enabled(idle && s.accountReady)
                            }
                        }
                    }
                }
            }

            // -- Agents ---------------------------------------------------------
            // Only what's detected or already connected is shown.
            val shown = s.agents.filter { it.detected || it.state != "not-connected" }
            // Computed over all agents, not just those shown, to decide the step tick.
            val connectedAny = s.agents.any { it.state != "not-connected" }
            group("${tick(connectedAny)}3. Your agents") {
                if (shown.isEmpty()) {
                    row { comment("No supported agent found yet: Claude Code, Codex, Cursor or Antigravity.") }
                }
                for (a in shown) {
                    val connected = a.state != "not-connected"
                    row(a.name) {
                        comment(when {
                            a.state == "connected" -> "connected"
                            a.state == "legacy" -> "connected (old version)"
                            else -> "not connected"
                        } + if (connected && a.note != null) " · ${a.note}" else "")
                        // An old-version agent gets "Update" (a re-install) rather than "Disconnect".
                        if (a.state == "legacy") {
                            button("Update") { toggle(a, true) }.enabled(idle)
                        } else if (connected) {
                            button("Disconnect") { toggle(a, false) }.enabled(idle)
                        } else {
                            button("Connect") { toggle(a, true) }.enabled(idle)
                        }
                    }
                }
                // Only offer "Connect All" if there's still a fresh agent to connect.
                val hasFresh = shown.any { it.detected && it.state == "not-connected" }
                // An agent that is detected but not connected makes hasFresh true; with none, the
                // button is hidden.
                if (hasFresh) row { button("Connect All") { connectAll() }.enabled(idle) }
            }

            // -- Test -------------------------------------------------------------
            group("4. Try it") {
                row { label("Send a test request. Your watch should buzz.") }
                // The test needs both a ready account and a paired watch.
                row { button("Send Test Request") { sendTest() }.enabled(idle && s.accountReady && s.paired) }
            }

            row {
                button("Refresh") { background { } }.enabled(idle)
                // Shown only when there is something to undo: a joined account or any agent not in
                // the not-connected state.
                if (s.joined || s.agents.any { it.state != "not-connected" }) {
                    button("Disconnect This Computer") { disconnect() }.enabled(idle)
                }
            }
            // Plain disclosure of the local config this writes, linked to the policy.
            row {
                // The closing link is rendered from the HTML in this comment text.
                comment("What this writes: your relay token and encryption key in ~/.handsoff, and one hook entry in each agent's own settings file. Disconnect removes the hooks. <a href='$PRIVACY_LINK'>Privacy</a>")
            }
        }
        content.border = JBUI.Borders.empty(8)
        // The whole UI is thrown away and rebuilt, so no widget keeps state between renders.
        removeAll()
        add(JBScrollPane(content).apply { border = JBUI.Borders.empty() }, BorderLayout.CENTER)
        // Swing needs revalidate after swapping children so the new layout is computed, then
        // repaint to draw it.
        revalidate(); repaint()
    }

    /**
     * The ampersand is replaced first; otherwise the entities produced for < and > would
     * themselves be escaped, e.g. "<" would become "&amp;lt;".
     */
    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
