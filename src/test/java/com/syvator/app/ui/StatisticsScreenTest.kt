/*
 * Seeds partners, categories and entries through the rule and opens the statistics section. It
 * then compares the screen's texts between the title and the calendar with the expected
 * per-category counts and entry list. The first test switches the picked partner by clicking. The
 * second picks two partners back to back and checks that the model ends with the last pick's
 * results.
 */
package com.syvator.app.ui

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.syvator.app.awaitModelJobs
import com.syvator.app.data.SxRepository
import com.syvator.app.mainActivityRule
import com.syvator.app.model
import com.syvator.app.openSection
import com.syvator.app.seed
import com.syvator.app.texts
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class StatisticsScreenTest {
    @get:Rule
    val rule = mainActivityRule()

    /**
     * Keeps the texts from the «Статистика» title up to, but not including, «Календарь».
     */
    private fun texts() = rule.texts().dropWhile { it != "Статистика" }.takeWhile { it != "Календарь" }

    @Test
    fun firstPartnerByDefaultThenThePickedOne() {
        val (day1, day2, day3) = (1..3).map { LocalDate.of(2024, 3, it) }
        rule.seed { addPartner("Anna", 1) }
        rule.seed { addCategory("A", "●") }
        rule.seed { addCategory("B", "◆") }
        val (self, anna) = rule.model.state.value.partners.map { it.id }
        val (a, b) = rule.model.state.value.categories.map { it.id }
        rule.seed { addEntry(day1, setOf(self), setOf(a), null) }
        rule.seed { addEntry(day2, setOf(anna), setOf(a, b), "Заметка") }
        rule.seed { addEntry(day3, setOf(anna), setOf(a), null) }

        rule.openSection("Статистика")
        rule.onNodeWithText("Myself").assertIsSelected()
        // Myself has one entry, so category A shows ×1 with day1 as its date, and the entry list
        // holds that day with A.
        assertEquals(
            listOf("Статистика", "M", "Myself", "A", "Anna", "● A", "×1", formatDate(day1), "Записи", formatDate(day1), "A"),
            texts(),
        )

        rule.onNodeWithText("Anna").performClick()
        // Anna's statistics load asynchronously; her two entries in history mark that the load has
        // ended.
        rule.waitUntil(10_000) { rule.model.state.value.history.size == 2 }
        rule.onNodeWithText("Anna").assertIsSelected()
        // A counts ×2 with day3, its latest date, and B ×1 with day2. Entries run newest first,
        // with day2 carrying both categories and its note.
        assertEquals(
            listOf(
                "Статистика", "M", "Myself", "A", "Anna", "● A", "×2", formatDate(day3), "◆ B", "×1", formatDate(day2),
                "Записи", formatDate(day3), "A", formatDate(day2), "A   B", "Заметка",
            ),
            texts(),
        )
    }

    @Test
    fun quickPartnerChangesEndWithThePickedPartnersStatistics() {
        rule.seed { addPartner("Anna", 1) }
        rule.seed { addCategory("A", "●") }
        val (self, anna) = rule.model.state.value.partners.map { it.id }
        val repository = SxRepository(rule.activity)
        // Many entries make the self partner's load end after Anna's.
        repeat(200) { repository.addEntry(LocalDate.of(2024, 3, 1), setOf(self), setOf(rule.model.state.value.categories[0].id), null) }
        // Both picks run in one UI-thread task, one right after the other.
        rule.runOnUiThread { rule.model.selectStatisticsPartner(self); rule.model.selectStatisticsPartner(anna) }
        rule.awaitModelJobs()
        // Anna has no entries, so zero statistics and zero history show that the self partner's
        // later result was not kept.
        assertEquals(Triple(anna, 0, 0), rule.model.state.value.let { Triple(it.statisticsPartnerId, it.statistics.size, it.history.size) })
    }
}
