package com.syvator.app.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import com.syvator.app.awaitModelJobs
import com.syvator.app.awaitText
import com.syvator.app.data.SxRepository
import com.syvator.app.mainActivityRule
import com.syvator.app.inDialog
import com.syvator.app.model
import com.syvator.app.seed
import com.syvator.app.texts
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class CalendarScreenTest {
    @get:Rule
    val rule = mainActivityRule()

    private val model get() = rule.model
    private val now = YearMonth.now()
    /** A day of this month that is not today, so its cell starts empty. */
    private val otherDay = now.atDay(if (LocalDate.now().dayOfMonth == 10) 11 else 10)

    private fun title(month: YearMonth) = month.format(DateTimeFormatter.ofPattern("LLLL yyyy", Locale.forLanguageTag("ru")))
        .replaceFirstChar { it.uppercase(Locale.ROOT) }

    @Test
    fun startShowsCurrentMonthAndSections() {
        rule.awaitText("Нет событий")
        rule.onNodeWithText(title(now)).assertIsDisplayed()
        MainSection.entries.forEach { rule.onNodeWithText(it.title).assertIsDisplayed() }
    }

    @Test
    fun arrowsSwipesAndTitleChangeTheMonth() {
        rule.onNodeWithContentDescription("Предыдущий месяц").performClick()
        rule.onNodeWithText(title(now.minusMonths(1))).assertIsDisplayed()
        rule.onRoot().performTouchInput { swipeLeft() }
        rule.onRoot().performTouchInput { swipeLeft() }
        rule.onNodeWithContentDescription("Следующий месяц").performClick()
        rule.onNodeWithText(title(now.plusMonths(2))).assertIsDisplayed()
        rule.onRoot().performTouchInput { swipeRight() }
        rule.onNodeWithText(title(now.plusMonths(1))).performClick()
        rule.onNodeWithText(title(now)).assertIsDisplayed()
    }

    @Test
    fun addEntryFromPlusAndFromEmptyDay() {
        rule.seed { addCategory("Классика", "👗") }
        rule.onNodeWithContentDescription("Добавить запись").performClick()
        rule.inDialog("Сохранить").assertIsNotEnabled()
        rule.inDialog("Myself").performClick()
        rule.inDialog("Сохранить").assertIsNotEnabled()
        rule.inDialog("Классика").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Заметка")
        rule.inDialog("Сохранить").assertIsEnabled().performClick()
        rule.awaitText("Запись добавлена")
        rule.onNodeWithText("За месяц · 1 записей").assertExists()
        assertEquals(LocalDate.now() to "Заметка", model.state.value.entries.single().let { it.date to it.note })

        rule.onNodeWithText(otherDay.dayOfMonth.toString()).performClick()
        rule.inDialog(formatDate(otherDay)).assertIsDisplayed()
        rule.inDialog("Myself").performClick()
        rule.inDialog("Классика").performClick()
        rule.inDialog("Сохранить").performClick()
        rule.awaitText("За месяц · 2 записей")
        assertEquals(2, rule.onAllNodesWithText("👗").fetchSemanticsNodes().size)
        rule.onNodeWithText("👗 Классика").assertIsDisplayed()
    }

    @Test
    fun quickMonthChangesEndWithTheShownMonthsEntries() {
        rule.seed { addCategory("Классика", "👗") }
        val previous = now.minusMonths(1).atDay(1)
        val repository = SxRepository(rule.activity)
        // Many entries make the previous month's load end after the next one's.
        repeat(200) { repository.addEntry(previous, setOf(model.state.value.partners[0].id), setOf(model.state.value.categories[0].id), null) }
        rule.runOnUiThread { model.changeMonth(-1); model.changeMonth(1) }
        rule.awaitModelJobs()
        assertEquals(now to 0, model.state.value.let { it.month to it.entries.size })
    }

    @Test
    fun dayDetailsShowEntriesAndAdd() {
        rule.seed { addCategory("Классика", "👗") }
        rule.seed { addEntry(otherDay, setOf(state.value.partners[0].id), setOf(state.value.categories[0].id), "Заметка") }
        rule.onNodeWithText(otherDay.dayOfMonth.toString()).performClick()
        rule.inDialog("Myself").assertIsDisplayed()
        rule.inDialog("👗 Классика").assertIsDisplayed()
        rule.inDialog("Заметка").assertIsDisplayed()
        rule.inDialog("Добавить").performClick()
        rule.inDialog("Сохранить").assertIsNotEnabled()
        rule.inDialog(formatDate(otherDay)).assertIsDisplayed()
    }

    @Test
    fun sixRowMonthShowsItsLastDay() {
        val ahead = (0..24).first { now.plusMonths(it.toLong()).let { m -> m.atDay(1).dayOfWeek.value - 1 + m.lengthOfMonth() > 35 } }
        repeat(ahead) { rule.onNodeWithContentDescription("Следующий месяц").performClick() }
        val month = now.plusMonths(ahead.toLong())
        rule.onNodeWithText(title(month)).assertIsDisplayed()
        rule.onNodeWithText(month.lengthOfMonth().toString()).assertIsDisplayed()
    }

    @Test
    fun summaryCountsEachPartnerAndCategory() {
        rule.seed { addPartner("Anna", 1) }
        rule.seed { addCategory("A", "●") }
        rule.seed { addCategory("B", "◆") }
        val (self, anna) = model.state.value.partners.map { it.id }
        val (a, b) = model.state.value.categories.map { it.id }
        rule.seed { addEntry(otherDay, setOf(self, anna), setOf(a, b), null) }
        rule.seed { addEntry(otherDay, setOf(anna), setOf(a), null) }
        val texts = rule.texts().dropWhile { !it.startsWith("За месяц") }
        assertEquals(
            listOf("За месяц · 2 записей", "Myself", "1", "● A", "×1", "◆ B", "×1", "Anna", "2", "● A", "×2", "◆ B", "×1"),
            texts.take(13),
        )
    }
}
