/*
 * Renders the app's root screen: a scaffold whose bottom bar switches among four sections, each
 * drawn from the single state flow of MainViewModel and wired to that model's methods. A message
 * in the state is shown once as a snackbar and then cleared through consumeMessage. On first
 * composition an update check runs, and if it finds an update, a dialog offers to download it and
 * reports progress through snackbars. A document picker, opened from the Backup section, passes
 * the chosen file to the model's legacy import.
 */
package com.syvator.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Category
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.Composable
import com.syvator.app.MainViewModel
import com.syvator.app.update.AvailableUpdate
import com.syvator.app.update.UpdateClient
import kotlinx.coroutines.launch

@Composable
fun SyvaTorApp(model: MainViewModel = viewModel()) {
    val state by model.state.collectAsState()
    // Held with remember rather than rememberSaveable, so the selected section returns to Calendar
    // whenever the activity is recreated.
    var section by remember { mutableStateOf(MainSection.Calendar) }
    val snackbars = remember { SnackbarHostState() }
    val context = LocalContext.current
    // The application context is used so the remembered client does not keep a reference to the
    // activity.
    val updateClient = remember { UpdateClient(context.applicationContext) }
    val scope = rememberCoroutineScope()
    var availableUpdate by remember { mutableStateOf<AvailableUpdate?>(null) }
    var updateInProgress by remember { mutableStateOf(false) }
    // OpenDocument yields a null URI when the picker is cancelled, and only a real URI reaches
    // importLegacy.
    val legacyImporter = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) model.importLegacy(uri)
    }

    // Keyed on the message, so each new message restarts the effect. consumeMessage runs only
    // after showSnackbar returns, which happens once the snackbar is dismissed or times out.
    // Clearing the message then stops the same text from being shown again.
    LaunchedEffect(state.message) {
        val message = state.message
        if (message != null) {
            snackbars.showSnackbar(message)
            model.consumeMessage()
        }
    }
    LaunchedEffect(Unit) {
        // Any failure of the check becomes null, so a failed check simply shows no dialog instead
        // of crashing the screen.
        availableUpdate = runCatching { updateClient.check() }.getOrNull()
    }

    Scaffold(
        bottomBar = { NavigationBar { NavigationItems(section) { section = it } } },
        snackbarHost = { SnackbarHost(snackbars) },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            when (section) {
                MainSection.Calendar -> CalendarScreen(
                    state = state,
                    previousMonth = { model.changeMonth(-1) },
                    nextMonth = { model.changeMonth(1) },
                    currentMonth = model::goToCurrentMonth,
                    addEntry = model::addEntry,
                )
                MainSection.Catalogs -> CatalogsScreen(
                    partners = state.partners,
                    categories = state.categories,
                    addPartner = model::addPartner,
                    archivePartner = model::setPartnerArchived,
                    setPartnerColor = model::setPartnerColor,
                    reorderPartners = model::reorderPartners,
                    addCategory = model::addCategory,
                    archiveCategory = model::setCategoryArchived,
                    reorderCategories = model::reorderCategories,
                )
                MainSection.Statistics -> StatisticsScreen(
                    partners = state.partners,
                    selectedId = state.statisticsPartnerId,
                    summary = state.statistics,
                    entries = state.history,
                    onPartner = model::selectStatisticsPartner,
                )
                MainSection.Backup -> BackupScreen(state.counts) {
                    // The wildcard type lets the user pick a file whose MIME type matches neither
                    // of the first two entries.
                    legacyImporter.launch(arrayOf("application/octet-stream", "application/zip", "*/*"))
                }
            }

            // Because the spinner is drawn after the section content inside the same Box, it sits
            // on top of that content while loading is true.
            if (state.loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }
    }

    // The delegated state is copied into a local val so the compiler can smart-cast it to non-null
    // inside the dialog lambdas.
    val currentUpdate = availableUpdate
    if (currentUpdate != null) {
        AlertDialog(
            onDismissRequest = { if (!updateInProgress) availableUpdate = null },
            confirmButton = {
                Button(
                    enabled = !updateInProgress,
                    onClick = {
                        scope.launch {
                            // While this flag is true, the buttons and outside-tap dismissal are
                            // disabled and the release notes give way to a spinner.
                            updateInProgress = true
                            val result = runCatching {
                                updateClient.download(currentUpdate) { status ->
                                    scope.launch { snackbars.showSnackbar(status.message) }
                                }
                            }
                            // runCatching catches any error, so these resets run whether the
                            // download succeeds or fails, and the dialog closes in both cases.
                            availableUpdate = null
                            updateInProgress = false
                            result.onFailure {
                                // When the exception has no message, a fixed fallback text is
                                // shown instead.
                                snackbars.showSnackbar(it.message ?: "Не удалось запустить установку")
                            }
                        }
                    },
                ) { Text("Установить") }
            },
            dismissButton = {
                TextButton(enabled = !updateInProgress, onClick = { availableUpdate = null }) { Text("Позже") }
            },
            title = { Text("Доступно обновление ${currentUpdate.versionName}") },
            text = {
                if (updateInProgress) CircularProgressIndicator() else Text(currentUpdate.releaseNotes)
            },
        )
    }
}

/**
 * One bar item per MainSection, in declaration order, labelled with its title.
 */
@Composable
private fun RowScope.NavigationItems(current: MainSection, onSelect: (MainSection) -> Unit) {
    MainSection.entries.forEach { item ->
        NavigationBarItem(
            selected = item == current,
            onClick = { onSelect(item) },
            icon = { Icon(item.icon, null) },
            label = { Text(item.title) },
        )
    }
}

/**
 * The when is exhaustive over MainSection, so adding a section will not compile until it has an
 * icon here.
 */
private val MainSection.icon: ImageVector
    get() = when (this) {
        MainSection.Calendar -> Icons.Filled.CalendarMonth
        MainSection.Catalogs -> Icons.Filled.Category
        MainSection.Statistics -> Icons.Filled.BarChart
        MainSection.Backup -> Icons.Filled.Backup
    }
