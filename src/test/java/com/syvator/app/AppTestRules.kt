package com.syvator.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.job
import org.robolectric.util.ReflectionHelpers

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

/**
 * The rule that starts MainActivity for one test. Robolectric gives each test a new Application,
 * but AndroidViewModelFactory keeps the first one in a static field (robolectric#6251), and
 * MainViewModel would open that test's database; so the field is cleared first.
 */
fun mainActivityRule(): AppRule {
    ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    return createAndroidComposeRule<MainActivity>()
}

/** The activity's MainViewModel, the one that SyvaTorApp uses. */
val AppRule.model get() = ViewModelProvider(activity)[MainViewModel::class.java]

/**
 * Runs one MainViewModel action as the screens do, waits until its reload ends and then drops its
 * message as the snackbar does when it ends, without waiting out the snackbar's frames.
 */
fun AppRule.seed(block: MainViewModel.() -> Unit) {
    runOnUiThread { model.block() }
    waitUntil(10_000) { !model.state.value.loading }
    runOnUiThread { model.consumeMessage() }
    waitForIdle()
}

/** Waits until every load and action that MainViewModel started has ended. */
fun AppRule.awaitModelJobs() = waitUntil(10_000) { model.viewModelScope.coroutineContext.job.children.none() }

fun AppRule.awaitText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun AppRule.inDialog(text: String) = onNode(hasText(text) and hasAnyAncestor(isDialog()))

/** Taps the bottom bar item of a MainSection, by its title. */
fun AppRule.openSection(title: String) =
    onNode(hasText(title) and hasAnySibling(hasText("Календарь") or hasText("Копии"))).performClick()

/** Every text on the screen, in the order of the semantics tree. */
fun AppRule.texts() = onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
    .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
