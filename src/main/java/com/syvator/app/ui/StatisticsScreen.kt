package com.syvator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syvator.app.data.CalendarEntry
import com.syvator.app.data.CategoryStatistic
import com.syvator.app.data.Partner
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * One partner's statistics: the partner chips, the count and last date per category, then that
 * partner's entries in the order given (newest first from the repository).
 */
@Composable
fun StatisticsScreen(
    partners: List<Partner>,
    selectedId: Long?,
    summary: List<CategoryStatistic>,
    entries: List<CalendarEntry>,
    onPartner: (Long?) -> Unit,
) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
        item {
            Text("Статистика", style = MaterialTheme.typography.headlineSmall)
            LazyRow(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(partners.size) { index ->
                    PartnerChipItem(partners, selectedId) { onPartner(it.id) }.invoke(this, index, currentComposer, 0)
                }
            }
        }
        if (summary.isEmpty()) item { Text("Нет записей", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        items(summary.size) { index ->
            val statistic = summary[index]
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${statistic.icon} ${statistic.name}", Modifier.weight(1f))
                Text("×${statistic.count}", Modifier.padding(horizontal = 8.dp), fontWeight = FontWeight.SemiBold)
                Text(formatDate(statistic.lastDate), style = MaterialTheme.typography.bodySmall)
            }
        }
        item { Text("Записи", Modifier.padding(top = 16.dp), style = MaterialTheme.typography.titleMedium) }
        items(entries.size) { index -> StatisticsEntryItem(entries).invoke(this, index, currentComposer, 0) }
    }
}

/**
 * The long Russian form, e.g. "5 марта 2024 г.", as the calendar's dialogs and statistics show dates.
 */
internal fun formatDate(date: LocalDate): String =
    date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(Locale.forLanguageTag("ru")))
