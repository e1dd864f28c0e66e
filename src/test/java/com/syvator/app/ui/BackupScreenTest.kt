package com.syvator.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.syvator.app.awaitText
import com.syvator.app.mainActivityRule
import com.syvator.app.openSection
import com.syvator.app.data.fileUri
import com.syvator.app.data.legacyBackup
import com.syvator.app.data.sampleBackup
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class BackupScreenTest {
    @get:Rule
    val rule = mainActivityRule()

    /** Taps the import button and answers the document picker with [uri]. */
    private fun importFromPicker(uri: Uri) {
        rule.onNodeWithText("Импортировать резервную копию").performClick()
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun importFromThePickerShowsInCountsCalendarAndStatistics() {
        rule.awaitText("Нет событий")
        rule.openSection("Копии")
        rule.onNodeWithText("Записей: 0").assertExists()

        importFromPicker(fileUri(rule.activity, "not a backup".toByteArray()))
        rule.awaitText("Ошибка импорта: Неизвестный формат резервной копии")
        rule.onNodeWithText("Партнёров: 1").assertExists()

        importFromPicker(legacyBackup(rule.activity) { sampleBackup(YearMonth.now()) })
        rule.awaitText("Импортировано: 3 записей, 3 партнёров, 2 категорий")
        rule.onNodeWithText("Записей: 3").assertExists()
        rule.onNodeWithText("Партнёров: 3").assertExists()
        rule.onNodeWithText("Категорий: 2").assertExists()

        rule.openSection("Календарь")
        rule.onNodeWithText("За месяц · 3 записей").assertExists()
        rule.openSection("Статистика")
        rule.onNodeWithText("Заметка").assertExists()
    }
}
