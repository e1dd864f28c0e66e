package com.syvator.app

import com.syvator.app.data.CalendarEntry
import com.syvator.app.data.Category
import com.syvator.app.data.CategoryStatistic
import com.syvator.app.data.DataCounts
import com.syvator.app.data.Partner
import java.time.YearMonth

/**
 * Immutable snapshot where loading starts true so a fresh state reads as loading, and month defaults
 * to the month current when the state is built.
 */
data class AppUiState(
    val month: YearMonth = YearMonth.now(),
    val partners: List<Partner> = emptyList(),
    val categories: List<Category> = emptyList(),
    val entries: List<CalendarEntry> = emptyList(),
    val counts: DataCounts = DataCounts(0, 0, 0),
    val statisticsPartnerId: Long? = null,
    val statistics: List<CategoryStatistic> = emptyList(),
    val history: List<CalendarEntry> = emptyList(),
    val loading: Boolean = true,
    val message: String? = null
)
