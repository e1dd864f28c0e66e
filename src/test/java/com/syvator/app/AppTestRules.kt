package com.syvator.app

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource
import org.robolectric.util.ReflectionHelpers

/**
 * Robolectric gives each test a new Application, but AndroidViewModelFactory keeps the first one
 * in a static field (robolectric#6251), and MainViewModel would open that test's database. Used
 * as the outer rule, before the activity starts.
 */
class FreshViewModelFactory : ExternalResource() {
    override fun before() = ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
}

typealias AppRule = AndroidComposeTestRule<*, out ComponentActivity>

/** The activity's MainViewModel, the one that SyvaTorApp uses. */
val AppRule.model get() = ViewModelProvider(activity)[MainViewModel::class.java]

/** Runs one MainViewModel action as the screens do and waits until its reload and message end. */
fun AppRule.seed(block: MainViewModel.() -> Unit) {
    runOnUiThread { model.block() }
    waitUntil(10_000) { !model.state.value.loading && model.state.value.message == null }
}

fun AppRule.awaitText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun AppRule.inDialog(text: String) = onNode(hasText(text) and hasAnyAncestor(isDialog()))
