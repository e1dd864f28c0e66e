/*
 * Shows a month calendar of entries in Compose. CalendarScreen groups state.entries by date once
 * and feeds that map to the day grid, the day clicks and the details dialog, while the per-partner
 * summary below the grid is built from the full entry list. Which date's add dialog or details
 * dialog is open is held in two nullable state holders. The header buttons, the tappable title or
 * a horizontal swipe change the month through the previousMonth, nextMonth and currentMonth
 * callbacks, and the new month comes back in through state.month. Saving in the add dialog passes
 * the date and the selected partner and category ids to addEntry.
 */
package com.syvator.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.filled.Girl
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syvator.app.AppUiState
import com.syvator.app.data.CalendarEntry
import com.syvator.app.data.Category
import com.syvator.app.data.Partner
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun CalendarScreen(
    state: AppUiState,
    previousMonth: () -> Unit,
    nextMonth: () -> Unit,
    currentMonth: () -> Unit,
    addEntry: (LocalDate, Set<Long>, Set<Long>, String?) -> Unit
) {
    // A non-null addDate shows AddEntryDialog for that date and a non-null detailDate shows
    // DayDetailsDialog; setting either back to null closes its dialog.
    var addDate by remember { mutableStateOf<LocalDate?>(null) }
    var detailDate by remember { mutableStateOf<LocalDate?>(null) }
    // Accumulated horizontal drag in pixels for the current gesture, reset at start, end and
    // cancel so a new swipe never inherits an old distance.
    var dragOffset by remember { mutableFloatStateOf(0f) }
    // Rebuilt only when state.entries changes; dates with no entries have no key, which the click
    // handler and DayCell treat as empty.
    val grouped = remember(state.entries) { state.entries.groupBy { it.date } }

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .pointerInput(state.month) {
                    detectHorizontalDragGestures(
                        onDragStart = { dragOffset = 0f },
                        onDragEnd = {
                            when {
                                // A net drag of more than 80 px to the right goes back a month and
                                // more than 80 px to the left goes forward; anything in between
                                // does nothing. Example: drags of +40, +30 and +20 sum to 90 and
                                // trigger previousMonth.
                                dragOffset > 80 -> previousMonth()
                                dragOffset < -80 -> nextMonth()
                            }
                            dragOffset = 0f
                        },
                        onDragCancel = { dragOffset = 0f },
                        onHorizontalDrag = { change, amount ->
                            dragOffset += amount
                            change.consume()
                        }
                    )
                }
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 4.dp)
        ) {
            MonthHeader(state.month, previousMonth, nextMonth, currentMonth)
            WeekHeader()
            // Tapping a day with no entries opens the add dialog for it; a day with at least one
            // entry opens its details instead, and adding is still reachable from there.
            MonthGrid(state.month, grouped) { date ->
                if (grouped[date].isNullOrEmpty()) addDate = date else detailDate = date
            }
            MonthSummary(state.entries)
            // Bottom room so the last summary rows can scroll clear of the floating add button.
            Spacer(Modifier.height(92.dp))
        }
        // Always adds for today's date, whatever month is shown.
        FloatingActionButton(
            onClick = { addDate = LocalDate.now() },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(18.dp)
        ) { Icon(Icons.Rounded.Add, "Добавить запись") }
    }

    // Only non-archived partners and categories are offered; on save the selections go to addEntry
    // with the date that opened the dialog, then the dialog closes.
    addDate?.let { date ->
        AddEntryDialog(
            date = date,
            partners = state.partners.filterNot { it.archived },
            categories = state.categories.filterNot { it.archived },
            onDismiss = { addDate = null },
            onSave = { partners, categories, note ->
                addEntry(date, partners, categories, note)
                addDate = null
            }
        )
    }

    // onAdd swaps dialogs in one callback: the details dialog closes and the add dialog opens for
    // the same date.
    detailDate?.let { date ->
        DayDetailsDialog(
            date = date,
            entries = grouped[date].orEmpty(),
            onDismiss = { detailDate = null },
            onAdd = { detailDate = null; addDate = date }
        )
    }
}

@Composable
private fun MonthHeader(
    month: YearMonth,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onCurrent: () -> Unit
) {
    // The standalone pattern LLLL gives the nominative Russian month name, which starts lowercase,
    // so the first letter is uppercased. Tapping the title calls onCurrent.
    val title = month.format(DateTimeFormatter.ofPattern("LLLL yyyy", Locale.forLanguageTag("ru")))
        .replaceFirstChar { it.uppercase(Locale.ROOT) }
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        IconButton(onPrevious) { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, "Предыдущий месяц") }
        Text(
            title,
            Modifier.clickable(onClick = onCurrent),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold
        )
        IconButton(onNext) { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, "Следующий месяц") }
    }
}

@Composable
private fun WeekHeader() {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // Monday-first labels, matching MonthGrid, which places Monday in column 0.
        listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс").forEach { day ->
            Text(
                day,
                Modifier.weight(1f).padding(vertical = 5.dp),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

@Composable
private fun MonthGrid(
    month: YearMonth,
    entriesByDate: Map<LocalDate, List<CalendarEntry>>,
    onDayClick: (LocalDate) -> Unit
) {
    // Cells are recomputed only when the month changes. firstOffset is the number of blank cells
    // before day 1, since DayOfWeek values run from Monday 1 to Sunday 7. Five rows suffice when
    // the blanks plus the days fit in 35 cells, otherwise six are used. Example: a 31-day month
    // starting on Wednesday gives offset 2 and 33 used cells, so 35; starting on Saturday gives
    // offset 5 and 36, so 42.
    val cells = remember(month) {
        val firstOffset = month.atDay(1).dayOfWeek.value - 1
        val visibleCells = if (firstOffset + month.lengthOfMonth() <= 35) 35 else 42
        List(visibleCells) { index ->
            val dayNumber = index - firstOffset + 1
            // With offset 2, index 0 gives day -1, so that cell is null; every position outside
            // the month is null.
            if (dayNumber in 1..month.lengthOfMonth()) month.atDay(dayNumber) else null
        }
    }
    // A lazy grid inside the vertically scrolling Column needs a bounded height, so it is fixed by
    // row count: 430 dp for five rows and 516 dp for six.
    LazyVerticalGrid(
        columns = GridCells.Fixed(7),
        modifier = Modifier.fillMaxWidth().height(if (cells.size == 35) 430.dp else 516.dp)
    ) {
        // Null cells emit nothing, leaving a blank slot that keeps the later days in their weekday
        // columns.
        items(cells.size) { index ->
            cells[index]?.let { date ->
                DayCell(date, entriesByDate[date].orEmpty()) { onDayClick(date) }
            }
        }
    }
}

@Composable
private fun DayCell(date: LocalDate, entries: List<CalendarEntry>, onClick: () -> Unit) {
    // Compared with the device date each time the cell composes; it selects the highlighted
    // background and the bold day number.
    val isToday = date == LocalDate.now()
    // One marker per partner of each entry, or a single null marker for an entry without partners.
    // Example: one entry with partners A and B plus one entry with none yields A, B and an
    // outline-tinted marker; a partner on two entries shows twice.
    val partnerMarkers = entries.flatMap { record -> record.partners.ifEmpty { listOf(null) } }
    // Icons of every category across all entries, repeats kept, joined into one single-line text
    // below the markers.
    val categoryIcons = entries.flatMap { it.categories }.map { it.icon }
    Column(
        Modifier
            .padding(2.dp)
            .height(78.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(
                if (isToday) MaterialTheme.colorScheme.primaryContainer
                else MaterialTheme.colorScheme.surface
            )
            .border(BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(5.dp)
    ) {
        Text(
            date.dayOfMonth.toString(),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal
        )
        // Days without entries show only their number.
        if (entries.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(1.dp),
                verticalArrangement = Arrangement.spacedBy(0.dp)
            ) {
                partnerMarkers.forEach { partner ->
                    Icon(
                        Icons.Filled.Girl,
                        partner?.name ?: "Без партнёра",
                        Modifier.size(13.dp),
                        tint = partner?.let { Color(it.colorArgb) }
                            ?: MaterialTheme.colorScheme.outline
                    )
                }
            }
            Text(categoryIcons.joinToString(""), maxLines = 1, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun MonthSummary(entries: List<CalendarEntry>) {
    // Rebuilt only when the entries list changes. Each entry counts once for every partner on it,
    // or once under the null key if it has none, so the row counts can add up to more than
    // entries.size. Example: entry 1 with A and B and category X, plus entry 2 with A and X, gives
    // A 2 events with X×2 and B 1 event with X×1.
    val stats = remember(entries) {
        val result = linkedMapOf<Long?, MutableMonthPartnerStats>()
        entries.forEach { record ->
            record.partners.ifEmpty { listOf(null) }.forEach { partner ->
                val item = result.getOrPut(partner?.id) {
                    // A missing partner gets Int.MAX_VALUE as its sortIndex, so the no-partner row
                    // sorts after any partner with a smaller index; it has no color, so no dot is
                    // drawn for it.
                    MutableMonthPartnerStats(
                        name = partner?.name ?: "Без партнёра",
                        color = partner?.colorArgb,
                        sortIndex = partner?.sortIndex ?: Int.MAX_VALUE
                    )
                }
                item.events += 1
                record.categories.forEach { category ->
                    val key = category.icon to category.name
                    item.categories[key] = (item.categories[key] ?: 0) + 1
                }
            }
        }
        // Ordered by sortIndex, with ties broken by lowercase name.
        result.values.sortedWith(compareBy<MutableMonthPartnerStats> { it.sortIndex }.thenBy { it.name.lowercase() })
    }

    Card(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            // The header counts entries, while each row below counts per-partner events.
            Text("За месяц · ${entries.size} записей", style = MaterialTheme.typography.titleMedium)
            if (stats.isEmpty()) {
                Text("Нет событий", Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            stats.forEachIndexed { index, item ->
                if (index > 0) HorizontalDivider(Modifier.padding(vertical = 9.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The dot appears only for real partners; the name's start padding drops to 0
                    // when there is no dot.
                    item.color?.let { color ->
                        Box(Modifier.size(10.dp).background(Color(color), CircleShape))
                    }
                    Text(
                        item.name,
                        Modifier.padding(start = if (item.color == null) 0.dp else 7.dp),
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.weight(1f))
                    Text(item.events.toString(), style = MaterialTheme.typography.titleMedium)
                }
                Column(Modifier.fillMaxWidth().padding(start = 17.dp, top = 5.dp)) {
                    // Most frequent categories first.
                    item.categories.entries.sortedByDescending { it.value }.forEach { category ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "${category.key.first} ${category.key.second}",
                                Modifier.weight(1f),
                                style = MaterialTheme.typography.bodySmall
                            )
                            Text("×${category.value}", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun AddEntryDialog(
    date: LocalDate,
    partners: List<Partner>,
    categories: List<Category>,
    onDismiss: () -> Unit,
    onSave: (Set<Long>, Set<Long>, String?) -> Unit
) {
    // Selections start empty each time the dialog opens, because clearing addDate removes the
    // dialog from composition and discards this remembered state.
    var selectedPartners by remember { mutableStateOf<Set<Long>>(emptySet()) }
    var selectedCategories by remember { mutableStateOf<Set<Long>>(emptySet()) }
    var note by remember { mutableStateOf("") }
    // Save stays disabled until at least one partner and one category are picked, so nothing can
    // be saved when either list is empty; an all-whitespace note is passed as null.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                enabled = selectedPartners.isNotEmpty() && selectedCategories.isNotEmpty(),
                onClick = { onSave(selectedPartners, selectedCategories, note.takeIf { it.isNotBlank() }) }
            ) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Отмена") } },
        title = { Text(formatDate(date)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("1. Партнёры", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                // This hint appears when no partner is left after archived ones are filtered out;
                // the chip list below is then empty.
                if (partners.isEmpty()) Text("Добавьте партнёра в разделе «Категории»")
                Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    partners.forEach { partner ->
                        FilterChip(
                            selected = partner.id in selectedPartners,
                            onClick = { selectedPartners = selectedPartners.toggle(partner.id) },
                            label = { Text(partner.name) },
                            modifier = Modifier.fillMaxWidth(),
                            leadingIcon = { Icon(Icons.Filled.Girl, null, tint = Color(partner.colorArgb)) }
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
                Text("2. Категории", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                if (categories.isEmpty()) Text("Добавьте категории в разделе «Категории»")
                Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    categories.forEach { category ->
                        FilterChip(
                            selected = category.id in selectedCategories,
                            onClick = { selectedCategories = selectedCategories.toggle(category.id) },
                            label = { Text(category.name) },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
                // The note is kept exactly as typed; only the save handler turns a blank note into
                // null.
                OutlinedTextField(
                    note,
                    { note = it },
                    label = { Text("Примечание") },
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    )
}

@Composable
private fun DayDetailsDialog(
    date: LocalDate,
    entries: List<CalendarEntry>,
    onDismiss: () -> Unit,
    onAdd: () -> Unit
) {
    // Entries are shown in list order and separated by dividers; an entry with no partners shows
    // an empty chip row.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(formatDate(date)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                entries.forEachIndexed { index, entry ->
                    if (index > 0) HorizontalDivider(Modifier.padding(vertical = 10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // These chips only display partners and have no tap action.
                        entry.partners.forEach { partner ->
                            AssistChip(
                                onClick = {},
                                label = { Text(partner.name) },
                                leadingIcon = { Icon(Icons.Filled.Girl, null, tint = Color(partner.colorArgb)) }
                            )
                            Spacer(Modifier.width(4.dp))
                        }
                    }
                    // Categories are shown as icon plus name and joined with three spaces.
                    Text(entry.categories.joinToString("   ") { "${it.icon} ${it.name}" })
                    entry.note?.let { Text(it, Modifier.padding(top = 5.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
            }
        },
        confirmButton = { FilledTonalButton(onAdd) { Text("Добавить") } },
        dismissButton = { IconButton(onDismiss) { Icon(Icons.Rounded.Close, "Закрыть") } }
    )
}

/**
 * Returns a new set instead of mutating, so assigning it back to a mutableStateOf holder registers
 * as a change and triggers recomposition. Example: {1, 2}.toggle(2) gives {1}, and {1}.toggle(3)
 * gives {1, 3}.
 */
private fun <T> Set<T>.toggle(value: T): Set<T> = if (contains(value)) this - value else this + value
