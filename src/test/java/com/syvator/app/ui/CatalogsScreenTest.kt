/*
 * Drives the catalogs section on Robolectric through Compose semantics. Every test first waits for
 * the home screen and opens the section, then adds, recolours, archives, restores and reorders
 * partners and categories by clicking and dragging. Checks read the snackbar texts, the model's
 * state and, in the reorder test, a fresh repository that shows what was stored.
 */
package com.syvator.app.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.syvator.app.awaitText
import com.syvator.app.mainActivityRule
import com.syvator.app.data.SxRepository
import com.syvator.app.data.partnerColors
import com.syvator.app.inDialog
import com.syvator.app.model
import com.syvator.app.openSection
import com.syvator.app.seed
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class CatalogsScreenTest {
    @get:Rule
    val rule = mainActivityRule()

    /**
     * Runs before every test. Waiting for the «Нет событий» text makes sure the main activity has
     * drawn its first screen before the section is opened.
     */
    @Before
    fun openCatalogs() {
        rule.awaitText("Нет событий")
        rule.openSection("Категории")
    }

    /**
     * The same word also names the section opened in openCatalogs, so the tab is picked as the
     * «Категории» node that has a «Партнёры» sibling.
     */
    private fun categoriesTab() = rule.onNode(hasText("Категории") and hasAnySibling(hasText("Партнёры"))).performClick()

    /** The buttons of one row: its colour swatch, then its archive button if it has one. */
    private fun rowButtons(name: String) = rule.onAllNodes(hasClickAction() and hasAnySibling(hasText(name)))

    /** The colour circles of the open dialog: its only buttons without a text. */
    private fun swatches() = rule.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()) and !hasText("", substring = true))

    /**
     * Partner names in the model's current order, read live by the reorder test's waitUntil
     * checks.
     */
    private fun names() = rule.model.state.value.partners.map { it.name }

    @Test
    fun addPartnerAndCategoryButNotBlank() {
        rule.onNodeWithContentDescription("Добавить партнёра").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        rule.inDialog("Добавить").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("Anna")
        // Picks the second swatch, which the check below expects to be saved as partnerColors[1],
        // so swatches follow the order of that list.
        swatches()[1].performClick()
        rule.inDialog("Добавить").performClick()
        rule.awaitText("Партнёр добавлен")
        rule.onNodeWithText("Anna").assertExists()
        assertEquals("Anna" to partnerColors[1], rule.model.state.value.partners.last().let { it.name to it.colorArgb })

        categoriesTab()
        rule.onNodeWithContentDescription("Добавить категорию").performClick()
        rule.inDialog("Добавить").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("Прогулка")
        rule.onNodeWithContentDescription("★").performClick()
        rule.inDialog("Добавить").performClick()
        rule.awaitText("Категория добавлена")
        rule.onNodeWithText("Прогулка").assertExists()
        // single() holds because the test starts with no categories, so the one just added is the
        // only one.
        assertEquals("Прогулка" to "★", rule.model.state.value.categories.single().let { it.name to it.icon })
    }

    @Test
    fun changePartnerColour() {
        rule.seed { addPartner("Anna", partnerColors[0]) }
        // The first clickable sibling of a row is its colour swatch, which opens a dialog titled
        // with the partner's name.
        rowButtons("Anna").onFirst().performClick()
        rule.onNodeWithText("Цвет · Anna").assertExists()
        swatches()[2].performClick()
        rule.inDialog("Сохранить").performClick()
        rule.awaitText("Цвет партнёра изменён")
        assertEquals(partnerColors[2], rule.model.state.value.partners.last().colorArgb)
    }

    @Test
    fun archiveAndRestoreButNotSelf() {
        rule.seed { addPartner("Anna", partnerColors[1]) }
        rule.seed { addCategory("Прогулка", "★") }
        // The self row has just one button, its swatch, and no archive button, so it cannot be
        // archived here.
        assertEquals(1, rowButtons("Myself").fetchSemanticsNodes().size)
        // The last button of Anna's row is its archive button; in the archive view the same
        // position restores her.
        rowButtons("Anna").onLast().performClick()
        rule.awaitText("Партнёр перемещён в архив")
        assertEquals(0, rule.onAllNodes(hasText("Anna")).fetchSemanticsNodes().size)
        rule.onNodeWithText("Архив").performClick()
        rule.onNodeWithText("В архиве").assertExists()
        rowButtons("Anna").onLast().performClick()
        rule.awaitText("Партнёр восстановлен")
        assertEquals(listOf(false, false), rule.model.state.value.partners.map { it.archived })

        categoriesTab()
        // Only one category exists, so the archive and restore descriptions each match a single
        // node.
        rule.onNodeWithContentDescription("В архив").performClick()
        rule.awaitText("Категория перемещена в архив")
        rule.onNodeWithContentDescription("Восстановить").performClick()
        rule.awaitText("Категория восстановлена")
        assertEquals(false, rule.model.state.value.categories.single().archived)
    }

    /** A long press on a row's handle, then a drag of [rows] rows. */
    private fun drag(handle: Int, rows: Int) {
        // handle indexes every drag handle on screen in row order, so 0 is the first row.
        rule.onAllNodesWithContentDescription("Удерживайте и перетащите")[handle].performTouchInput {
            down(center)
            // Holding 100 ms past the platform long-press timeout is what starts the drag.
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            // Five steps of rows × 10dp move the finger rows × 50dp in all, for example −50dp for
            // rows = −1.
            repeat(5) { moveBy(androidx.compose.ui.geometry.Offset(0f, rows * 10.dp.toPx())) }
            up()
        }
    }

    @Test
    fun reorderByLongPressDragIsSaved() {
        rule.seed { addPartner("Anna", partnerColors[1]) }
        rule.seed { addPartner("Bella", partnerColors[2]) }
        // Moves the third handle, Bella, up one row, so Myself, Anna, Bella becomes Myself, Bella,
        // Anna.
        drag(handle = 2, rows = -1)
        rule.awaitText("Порядок партнёров сохранён")
        rule.waitUntil(10_000) { names() == listOf("Myself", "Bella", "Anna") }
        rule.seed { }
        drag(handle = 1, rows = 1)
        rule.waitUntil(10_000) { names() == listOf("Myself", "Anna", "Bella") }

        rule.seed { addCategory("A", "●") }
        rule.seed { addCategory("B", "◆") }
        categoriesTab()
        // Category A, the first handle, goes down one row, giving B then A.
        drag(handle = 0, rows = 1)
        rule.awaitText("Порядок категорий сохранён")
        // A new repository reads what was stored, so the order must have been saved and not only
        // held in the model.
        val reloaded = SxRepository(rule.activity)
        assertEquals(listOf("Myself", "Anna", "Bella"), reloaded.partners().map { it.name })
        assertEquals(listOf("B", "A"), reloaded.categories().map { it.name })
    }
}
