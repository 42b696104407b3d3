/*
 * Lets Robolectric tests read and click Compose content through its semantics tree. It first finds
 * the Compose roots under the activity's window and under every showing dialog's window, then
 * flattens their unmerged semantics trees. Each query lets the main looper run before reading, so
 * the previous step's state changes have been composed. Lookups take the last node whose text
 * matches, then climb to the nearest ancestor that has a click action.
 */
package com.bravorix.driver

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.time.Duration
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Reads and clicks what an activity's Compose content shows, through its semantics tree. */
class ComposeScreen(private val activity: Activity) {

    /**
     * Depth-first search for Compose roots; once a root is found its children are not searched,
     * since its semantics tree already covers them.
     */
    private fun roots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun nodes(): List<SemanticsNode> {
        idle()
        // Uses the unmerged tree, so a text sits on its own node instead of being folded into its
        // clickable parent.
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        // Dialogs draw in windows of their own.
        val windows = listOf(activity.window.decorView) +
            ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        // The activity's window comes first, so a match inside a showing dialog comes later in the
        // list.
        return windows.flatMap { roots(it) }.flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /**
     * Joins the texts and content descriptions with spaces, so an icon's description matches like
     * text; a node with neither gives an empty label, which texts drops.
     */
    private fun label(node: SemanticsNode): String =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")

    /** Every text and content description on the screen, in tree order. */
    fun texts(): List<String> = nodes().map(::label).filter { it.isNotBlank() }

    /**
     * Substring match, so a short text is also found inside a longer label.
     */
    fun has(text: String): Boolean = texts().any { it.contains(text) }

    /** Clicks the nearest clickable node that holds the text. */
    fun click(text: String) {
        // The last match wins, so a dialog's node is chosen over one behind it with the same text.
        var node: SemanticsNode? = nodes().lastOrNull { label(it).contains(text) }
            ?: error("no \"$text\" on screen: ${texts()}")
        // A button's text usually sits on a child node, so this walks up the parents until one has
        // OnClick.
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        val onClick = node?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: error("\"$text\" is not clickable")
        onClick()
        // Idles again so the click's effects are run before the caller goes on.
        idle()
    }

    fun enabled(text: String): Boolean {
        var node: SemanticsNode? = nodes().lastOrNull { label(it).contains(text) } ?: error("no \"$text\"")
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        // Enabled means a clickable ancestor exists and has no Disabled property; a text with no
        // clickable ancestor counts as not enabled.
        return node != null && node.config.getOrNull(SemanticsProperties.Disabled) == null
    }

    /** Runs what is posted to the main thread, frames included. */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
}
