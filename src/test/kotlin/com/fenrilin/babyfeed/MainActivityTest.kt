/*
 * Robolectric UI tests that launch MainActivity and check three things: the licence gate opens
 * first, empty or wrong codes leave the app locked, and navigation bar items request a tab through
 * the app object. The tests reach the app singleton through BabyFeedApp.getInstance, so they read
 * the same license manager and navigation state the activity uses.
 */
package com.fenrilin.babyfeed

import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.material3.NavigationBar
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.fenrilin.babyfeed.ui.BabyFeedTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = BabyFeedApp.getInstance()

    /**
     * Walks the unmerged semantics tree depth first, a parent before its children, and collects
     * both plain text and editable text, so the printed dump also shows field contents.
     */
    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
            node.children.flatMap { texts(it) }

    /** The start: the app opens on the licence gate with its machine code, and the code copies. */
    @Test
    fun startShowsTheUnlockScreen() {
        val shown = texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("Screen of MainActivity:\n" + shown.joinToString("\n"))
        val machineId = app.licenseManager.machineId
        // The expected label is built with the same prefix as in UnlockScreen, so changing that
        // text there breaks this lookup.
        rule.onNodeWithText("机器码：$machineId").assertExists()
        rule.onNodeWithText("复制机器码").performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard's first item must equal the machine id exactly, with no label prefix.
        assertEquals(machineId, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun emptyAndWrongCodesAreRefused() {
        // Clicking while the field is still empty covers the empty-code case before a wrong code
        // is typed.
        rule.onNodeWithText("解锁").performClick()
        rule.onNodeWithText("授权码无效，请核对后重试").assertExists()
        rule.onNodeWithText("授权码").performTextInput("ABCD EFGH")
        rule.onNodeWithText("解锁").performClick()
        rule.onNodeWithText("授权码无效，请核对后重试").assertExists()
        assertFalse(app.licenseManager.isUnlocked)
        // The home tab label must be absent, which shows the gate did not hand over to the main
        // UI.
        rule.onNodeWithText("首页").assertDoesNotExist()
    }

    @Test
    fun aTabItemRequestsItsPage() {
        // Replaces the activity content with a bare navigation bar, so the tab items can be
        // clicked without unlocking. The expected values are 3 for the music item and 4 for the
        // profile item.
        rule.activity.setContent { BabyFeedTheme { NavigationBar { NavigationBarContent(0) } } }
        rule.onNodeWithText("音乐").performClick()
        assertEquals(3, app.navigateToTab.value)
        rule.onNodeWithText("我的").performClick()
        assertEquals(4, app.navigateToTab.value)
    }
}
