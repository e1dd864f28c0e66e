/*
 * Builds the catalogue screen for partners and categories: a header with an add button, two tabs,
 * an archive filter and the active list, which is filtered here and passed down. Each list copies
 * its input into a local state list that is refilled whenever the input changes. Row content comes
 * from item builders that receive that list along with the reorder and archive callbacks. Adding
 * goes through one of two dialogs, chosen by the current tab, and the partner colour dialog is
 * driven by a nullable state holding the tapped partner. DragHandle turns long-press drags into
 * single-step moves, and a custom painter draws text glyphs as category icons.
 */
package com.syvator.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.DragHandle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.syvator.app.data.Category
import com.syvator.app.data.Partner
import com.syvator.app.data.categoryIcons
import com.syvator.app.data.partnerColors
import kotlin.math.abs

@Composable
fun CatalogsScreen(
    partners: List<Partner>,
    categories: List<Category>,
    addPartner: (String, Int) -> Unit,
    archivePartner: (Long, Boolean) -> Unit,
    setPartnerColor: (Long, Int) -> Unit,
    reorderPartners: (List<Long>) -> Unit,
    addCategory: (String, String) -> Unit,
    archiveCategory: (Long, Boolean) -> Unit,
    reorderCategories: (List<Long>) -> Unit,
) {
    // Tab 0 is partners and tab 1 is categories; the add button's description, the list shown and
    // the add dialog that opens all read this index.
    var tab by remember { mutableIntStateOf(0) }
    // Only the filter below reads this flag: archived items are dropped unless it is on, so the
    // lists never see the flag itself.
    var showArchived by remember { mutableStateOf(false) }
    // One flag serves both add dialogs; the tab decides which one is shown, and each dialog clears
    // the flag on dismiss or after an add.
    var adding by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Категории", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            // The description follows the tab, matching the dialog that setting adding will open.
            IconButton(onClick = { adding = true }) { Icon(Icons.Filled.Add, if (tab == 0) "Добавить партнёра" else "Добавить категорию") }
        }
        SecondaryTabRow(selectedTabIndex = tab) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("Партнёры") })
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Категории") })
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.End) {
            FilterChip(selected = showArchived, onClick = { showArchived = !showArchived }, label = { Text("Архив") })
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Filtering builds a new list on each recomposition, but the lists key their refresh
            // on it by equality, so only a change in its contents reloads their local copy.
            if (tab == 0) PartnerList(partners.filter { showArchived || !it.archived }, archivePartner, setPartnerColor, reorderPartners)
            else CategoryList(categories.filter { showArchived || !it.archived }, archiveCategory, reorderCategories)
        }
    }

    // addPartner is called before adding is cleared; the dialog disables its button for blank
    // names, so only non-blank ones reach it.
    if (adding && tab == 0) AddPartnerDialog(
        onDismiss = { adding = false },
        onAdd = { name, color -> addPartner(name, color); adding = false }
    )
    // Same pattern for categories: the name and the chosen icon key go to addCategory, then the
    // flag is cleared.
    if (adding && tab == 1) AddCategoryDialog(
        onDismiss = { adding = false },
        onAdd = { name, icon -> addCategory(name, icon); adding = false }
    )
}

@Composable
private fun PartnerList(
    partners: List<Partner>,
    archivePartner: (Long, Boolean) -> Unit,
    setPartnerColor: (Long, Int) -> Unit,
    reorderPartners: (List<Long>) -> Unit,
) {
    // Local mutable copy of partners that the rows are drawn from and that is handed to the item
    // builder. It is empty on the first frame, until the effect below fills it.
    val list = remember { mutableStateListOf<Partner>() }
    // The partner whose swatch was tapped; its colour dialog shows until saved or dismissed.
    val colorPartner = remember { mutableStateOf<Partner?>(null) }
    // Clearing and refilling means any order held in the copy is replaced by the incoming list's
    // order each time a different partners list arrives.
    LaunchedEffect(partners) { list.clear(); list.addAll(partners) }
    // The 96dp bottom padding lets the last row scroll up clear of the bottom edge instead of
    // stopping flush against it.
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(bottom = 96.dp)) {
        // Keys and content types are supplied by mapper objects built on the same state list as
        // the items.
        items(
            list.size,
            key = PartnerListKeyMapper(PartnerIdGetter, list),
            contentType = PartnerListContentTypeMapper(PartnerListNullContentType, list),
        ) { index ->
            PartnerListItemContent(list, reorderPartners, archivePartner, list, colorPartner).invoke(this, index)
        }
    }
    // At most one colour dialog is open, for the partner held in colorPartner; saving sends the
    // chosen colour with that partner's id and then closes the dialog.
    colorPartner.value?.let { partner ->
        ColorDialog(partner.name, partner.colorArgb, onDismiss = { colorPartner.value = null }, onSelect = { color ->
            setPartnerColor(partner.id, color); colorPartner.value = null
        })
    }
}

@Composable
private fun CategoryList(
    categories: List<Category>,
    archiveCategory: (Long, Boolean) -> Unit,
    reorderCategories: (List<Long>) -> Unit,
) {
    // Same local-copy scheme as PartnerList, without a colour dialog; keys are category ids read
    // straight from the copy.
    val list = remember { mutableStateListOf<Category>() }
    LaunchedEffect(categories) { list.clear(); list.addAll(categories) }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(bottom = 96.dp)) {
        items(list.size, key = { list[it].id }) { index ->
            CategoryItemContent(list, reorderCategories, archiveCategory, list).invoke(this, index)
        }
    }
}

/** Drag handle: after a long press, reports a step of +1/-1 each time the vertical drag passes 40dp, and saves when the drag ends. */
@Composable
internal fun DragHandle(id: Long, onMove: (Int) -> Unit, onEnd: () -> Unit) {
    // Vertical drag accumulated since the last step, in pixels. It is zeroed on start, on cancel
    // and after each step, so every step needs a fresh 40dp of travel; dragging steadily down
    // 100dp gives two +1 steps with about 20dp left over.
    var offset by remember { mutableFloatStateOf(0f) }
    // The gesture below outlives recompositions, so it calls the latest handlers: a row's partner
    // is a new object after each reload, and a handler built for the old one finds no row.
    val move by rememberUpdatedState(onMove)
    val end by rememberUpdatedState(onEnd)
    Icon(
        Icons.Outlined.DragHandle,
        contentDescription = "Удерживайте и перетащите",
        modifier = Modifier
            .size(40.dp)
            .padding(8.dp)
            .pointerInput(id) {
                // Keyed on id, so the gesture restarts only when the row's id changes; otherwise
                // the updated handlers above keep it current.
                detectDragGesturesAfterLongPress(
                    onDragStart = { offset = 0f },
                    onDragEnd = { end() },
                    onDragCancel = { offset = 0f },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        offset += dragAmount.y
                        if (abs(offset) > 40.dp.toPx()) {
                            // Any distance beyond the threshold is dropped rather than carried
                            // over, and the check runs once per event, so a single large drag
                            // event yields at most one step.
                            move(if (offset > 0f) 1 else -1); offset = 0f
                        }
                    },
                )
            },
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun ColorDialog(name: String, colorArgb: Int, onDismiss: () -> Unit, onSelect: (Int) -> Unit) {
    // Keyed on colorArgb, so reopening for a partner with a different colour starts from that
    // colour; taps change only this local choice until Save is pressed.
    var selected by remember(colorArgb) { mutableIntStateOf(colorArgb) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Цвет · $name") },
        text = {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                partnerColors.forEach { color ->
                    val c = Color(color)
                    // The tick marks the swatch equal to the selection; if the partner's colour is
                    // not in partnerColors, no swatch is ticked, yet Save still sends that colour
                    // unchanged.
                    val isSelected = color == selected
                    Surface(
                        shape = CircleShape,
                        color = c,
                        modifier = Modifier
                            .size(44.dp)
                            .padding(4.dp)
                            .clickable { selected = color },
                    ) {
                        AnimatedVisibility(visible = isSelected, enter = fadeIn(), exit = fadeOut()) {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Icon(Icons.Filled.Check, null, tint = readableOn(c))
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { Button({ onSelect(selected) }) { Text("Сохранить") } },
        dismissButton = { TextButton(onDismiss) { Text("Отмена") } },
    )
}

@Composable
private fun AddPartnerDialog(onDismiss: () -> Unit, onAdd: (String, Int) -> Unit) {
    var name by remember { mutableStateOf("") }
    // Defaults to the first palette colour, so partnerColors must not be empty, since first()
    // throws on an empty list.
    var color by remember { mutableIntStateOf(partnerColors.first()) }
    // Add stays disabled while the name is blank; the name is passed exactly as typed, surrounding
    // spaces included.
    AlertDialog(
        onDismiss, confirmButton = {
            Button({ onAdd(name, color) }, enabled = name.isNotBlank()) { Text("Добавить") }
        }, dismissButton = { TextButton(onDismiss) { Text("Отмена") } }, title = { Text("Новый партнёр") }, text = {
            Column {
                OutlinedTextField(name, { name = it }, label = { Text("Имя партнёра") }, singleLine = true)
                FlowRow(Modifier.padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    partnerColors.forEach { c ->
                        Surface(
                            shape = CircleShape,
                            color = Color(c),
                            modifier = Modifier
                                .size(44.dp)
                                .padding(4.dp)
                                .clickable { color = c },
                        ) {
                            // Unlike ColorDialog, the tick appears and disappears without
                            // animation.
                            if (c == color) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Icon(Icons.Filled.Check, null, tint = readableOn(Color(c)))
                            }
                        }
                    }
                }
            }
        }
    )
}

@Composable
private fun AddCategoryDialog(onDismiss: () -> Unit, onAdd: (String, String) -> Unit) {
    var name by remember { mutableStateOf("") }
    // categoryIcons must not be empty, as first() throws on an empty list; the stored key is
    // exactly what addCategory receives.
    var icon by remember { mutableStateOf(categoryIcons.first()) }
    AlertDialog(
        onDismiss, confirmButton = {
            Button({ onAdd(name, icon) }, enabled = name.isNotBlank()) { Text("Добавить") }
        }, dismissButton = { TextButton(onDismiss) { Text("Отмена") } }, title = { Text("Новая категория") }, text = {
            Column {
                OutlinedTextField(name, { name = it }, label = { Text("Категория") }, singleLine = true)
                FlowRow(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    categoryIcons.forEach { key ->
                        Surface(
                            shape = CircleShape,
                            color = if (key == icon) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                            modifier = Modifier
                                .size(44.dp)
                                .padding(4.dp)
                                .clickable { icon = key },
                        ) {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                // The glyph painter is tinted with onSurface, and the selection
                                // tick is overlaid at 18dp in the top-right corner.
                                Icon(iconByName(key), contentDescription = key, tint = MaterialTheme.colorScheme.onSurface)
                                if (key == icon) Icon(Icons.Filled.Check, null, tint = MaterialTheme.colorScheme.secondary, modifier = Modifier.size(18.dp).align(Alignment.TopEnd))
                            }
                        }
                    }
                }
            }
        }
    )
}

/**
 * An icon key is a glyph such as "🍑" or "★", so the icon is the glyph itself, centred; the
 * Icon's tint colours it like any other icon.
 */
@Composable
private fun iconByName(key: String): Painter {
    val measurer = rememberTextMeasurer()
    val style = MaterialTheme.typography.titleLarge
    // The glyph is measured once per key, measurer and style, so a theme change that alters
    // titleLarge triggers a new measurement.
    return remember(key, measurer, style) { GlyphPainter(measurer.measure(key, style)) }
}

private class GlyphPainter(private val layout: TextLayoutResult) : Painter() {
    /**
     * With an unspecified intrinsic size, Icon falls back to its default size, and onDraw centres
     * the glyph in whatever area it is given.
     */
    override val intrinsicSize: Size get() = Size.Unspecified

    override fun DrawScope.onDraw() {
        // Centring works even when the glyph is larger than the area: a 40×30 px glyph in a 24×24
        // px area gets topLeft (-8, -3), overflowing evenly on each side.
        drawText(layout, topLeft = Offset((size.width - layout.size.width) / 2f, (size.height - layout.size.height) / 2f))
    }
}

/**
 * Black on light colours and white on dark ones, e.g. white on the palette's 0xFF8C4A60.
 */
private fun readableOn(color: Color): Color = if (color.luminance() > 0.5f) Color.Black else Color.White
