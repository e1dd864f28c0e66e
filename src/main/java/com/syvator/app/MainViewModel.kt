/*
 * Keeps the app's screen state in one StateFlow and turns user actions into repository calls run
 * on the IO dispatcher. Each change action goes through runTask. It raises the loading flag, runs
 * the repository call, then reloads everything through loadAll and shows the returned text. On
 * failure it shows the error instead. Month changes and construction reload without a new message.
 * Picking a statistics partner reloads only that partner's statistics and history. Every writer
 * copies the latest state, so each keeps fields the others set.
 */
package com.syvator.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.syvator.app.data.CalendarEntry
import com.syvator.app.data.Category
import com.syvator.app.data.CategoryStatistic
import com.syvator.app.data.DataCounts
import com.syvator.app.data.Partner
import com.syvator.app.data.SxRepository
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = SxRepository(application)
    /**
     * Single source of truth for the UI. Only this class writes it, and every write is a copy of
     * the value as it is at that moment.
     */
    private val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state.asStateFlow()

    /**
     * Loads the first data set at creation. The message passed on is whatever the default state
     * holds.
     */
    init { refresh() }

    /**
     * Negative deltas step backwards, so January with -1 becomes December of the year before.
     * Loading is raised first so the UI shows it until loadAll clears it.
     */
    fun changeMonth(delta: Long) { _state.value = _state.value.copy(month = _state.value.month.plusMonths(delta), loading = true); refresh() }
    fun goToCurrentMonth() { _state.value = _state.value.copy(month = YearMonth.now(), loading = true); refresh() }

    /**
     * runTask launches and returns at once, so callers get no result. The string returned by the
     * block becomes the message shown after the reload.
     */
    fun addEntry(date: LocalDate, partnerIds: Set<Long>, categoryIds: Set<Long>, note: String?) = runTask {
        repository.addEntry(date, partnerIds, categoryIds, note)
        "Запись добавлена"
    }

    fun addPartner(name: String, colorArgb: Int) = runTask { repository.addPartner(name, colorArgb); "Партнёр добавлен" }
    fun setPartnerArchived(id: Long, archived: Boolean) = runTask {
        repository.setPartnerArchived(id, archived)
        // The message is chosen by direction, so archiving and restoring share one repository
        // call.
        if (archived) "Партнёр перемещён в архив" else "Партнёр восстановлен"
    }
    fun setPartnerColor(id: Long, colorArgb: Int) = runTask { repository.setPartnerColor(id, colorArgb); "Цвет партнёра изменён" }
    fun reorderPartners(ids: List<Long>) = runTask { repository.reorderPartners(ids); "Порядок партнёров сохранён" }

    fun addCategory(name: String, icon: String) = runTask { repository.addCategory(name, icon); "Категория добавлена" }
    fun setCategoryArchived(id: Long, archived: Boolean) = runTask {
        repository.setCategoryArchived(id, archived)
        if (archived) "Категория перемещена в архив" else "Категория восстановлена"
    }
    fun reorderCategories(ids: List<Long>) = runTask { repository.reorderCategories(ids); "Порядок категорий сохранён" }

    /**
     * Unlike runTask, the success text is built from the counts the import returns. The failure
     * text gets a prefix, with a fallback when the exception has no message.
     */
    fun importLegacy(uri: Uri) {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, message = null)
            runCatching { withContext(Dispatchers.IO) { repository.importLegacy(uri) } }
                .onSuccess { r -> loadAll("Импортировано: ${r.sessions} записей, ${r.partners} партнёров, ${r.categories} категорий") }
                .onFailure { e -> _state.value = _state.value.copy(loading = false, message = "Ошибка импорта: ${e.message ?: "неизвестная ошибка"}") }
        }
    }

    /**
     * The id is stored before the load starts, so refreshStatistics can compare against it and
     * drop stale results. A null id here gives empty lists, whereas loadAll would fall back to the
     * first partner.
     */
    fun selectStatisticsPartner(id: Long?) { _state.value = _state.value.copy(statisticsPartnerId = id); refreshStatistics(id) }
    /**
     * Clears the message so the next loadAll, whose default carries the current message over, does
     * not show it again.
     */
    fun consumeMessage() { _state.value = _state.value.copy(message = null) }

    /**
     * Any exception from the block, including repository failures, ends loading and surfaces its
     * message. A missing message gets generic text.
     */
    private fun runTask(block: () -> String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, message = null)
            runCatching { withContext(Dispatchers.IO) { block() } }
                .onSuccess { loadAll(it) }
                .onFailure { e -> _state.value = _state.value.copy(loading = false, message = e.message ?: "Не удалось выполнить действие") }
        }
    }

    /**
     * Passes no message, so loadAll keeps whatever message is already in state.
     */
    private fun refresh() { viewModelScope.launch { loadAll() } }

    /**
     * The default is read when the call is made, not when the IO work finishes. The month and
     * selected partner are also fixed from the state as it was before the reads began.
     */
    private suspend fun loadAll(message: String? = _state.value.message) {
        val current = _state.value
        val payload = withContext(Dispatchers.IO) {
            val partners = repository.partners()
            // Without an explicit selection, statistics are shown for the first partner
            val statPartnerId = current.statisticsPartnerId ?: partners.firstOrNull()?.id
            LoadPayload(
                partners = partners,
                categories = repository.categories(),
                entries = repository.entries(current.month),
                counts = repository.counts(),
                selectedPartner = statPartnerId,
                statistics = statPartnerId?.let { repository.statistics(it) } ?: emptyList(),
                history = statPartnerId?.let { repository.partnerHistory(it) } ?: emptyList(),
            )
        }
        // Copies from the latest state rather than from current, so fields changed while the IO
        // block ran and not listed here are kept. Entries read for a month that is no longer shown
        // are dropped, so a load that ends after a later month's load doesn't overwrite it.
        _state.value = _state.value.copy(
            partners = payload.partners,
            categories = payload.categories,
            entries = if (_state.value.month == current.month) payload.entries else _state.value.entries,
            counts = payload.counts,
            statisticsPartnerId = payload.selectedPartner,
            statistics = payload.statistics,
            history = payload.history,
            loading = false,
            message = message,
        )
    }

    /**
     * Leaves the loading flag untouched. Null gives two empty lists. Data read for a partner that
     * is no longer selected is dropped, so an earlier pick's slower load doesn't overwrite it.
     */
    private fun refreshStatistics(partnerId: Long?) {
        viewModelScope.launch {
            val data = withContext(Dispatchers.IO) {
                partnerId?.let { repository.statistics(it) to repository.partnerHistory(it) } ?: (emptyList<CategoryStatistic>() to emptyList())
            }
            if (_state.value.statisticsPartnerId == partnerId) _state.value = _state.value.copy(statistics = data.first, history = data.second)
        }
    }

    /**
     * Gathers every read made on the IO dispatcher so that all of them reach the state in one
     * write.
     */
    private data class LoadPayload(
        val partners: List<Partner>,
        val categories: List<Category>,
        val entries: List<CalendarEntry>,
        val counts: DataCounts,
        val selectedPartner: Long?,
        val statistics: List<CategoryStatistic>,
        val history: List<CalendarEntry>,
    )
}
