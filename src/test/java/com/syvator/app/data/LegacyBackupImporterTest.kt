package com.syvator.app.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.YearMonth
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A file in the cache folder holding these bytes, as the document picker would hand it on. */
fun fileUri(context: Context, bytes: ByteArray): Uri =
    Uri.fromFile(File.createTempFile("backup", ".bin", context.cacheDir).apply { writeBytes(bytes) })

/**
 * A legacy backup as the old app wrote it: a zip holding [entryName], made by [fill], with its
 * first four bytes replaced by the header.
 */
fun legacyBackup(context: Context, entryName: String = "legacy.db", fill: SQLiteDatabase.() -> Unit): Uri {
    val source = File(context.cacheDir, "legacy-source.db").apply { delete() }
    SQLiteDatabase.openOrCreateDatabase(source, null).use { it.fill() }
    val zip = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { it.putNextEntry(ZipEntry(entryName)); it.write(source.readBytes()) }
    }.toByteArray()
    return fileUri(context, LEGACY_BACKUP_HEADER + zip.copyOfRange(4, zip.size))
}

private fun SQLiteDatabase.rows(table: String, vararg rows: List<Any?>) =
    rows.forEach { row -> execSQL("INSERT INTO $table VALUES (${row.joinToString { "?" }})", row.toTypedArray()) }

/**
 * Three sessions in [month] once merged: a root with a child by the self partner "я", one whose
 * partner is the ignored "Без имени", and one with the person-like category "Марина"; a fourth is
 * deleted.
 */
fun SQLiteDatabase.sampleBackup(month: YearMonth) {
    execSQL("CREATE TABLE tblPartner(Id INTEGER, Name TEXT, IsActive INTEGER, IsDeleted INTEGER)")
    execSQL("CREATE TABLE tblCategory(Id INTEGER, Name TEXT, IsDeleted INTEGER)")
    execSQL("CREATE TABLE tblSession(Id INTEGER, Date TEXT, PartnerId INTEGER, Notes TEXT, IsDeleted INTEGER, ParentSessionId INTEGER)")
    execSQL("CREATE TABLE tblSessionCategory(SessionId INTEGER, CategoryId INTEGER)")
    rows("tblPartner", listOf(1, "Anna", 1, 0), listOf(2, "я", 1, 0), listOf(3, "Без имени", 1, 0))
    rows("tblCategory", listOf(1, "Классика", 0), listOf(2, "ролевая игра", 0), listOf(3, "Марина", 0))
    val (d1, d2, d3) = (1..3).map { month.atDay(it).toString() }
    rows(
        "tblSession", listOf(1, d1, 1, "Заметка", 0, null), listOf(2, d1, 2, null, 0, 1),
        listOf(3, d2, 3, null, 0, 0), listOf(4, d3, 1, null, null, null), listOf(5, d3, 1, null, 1, null),
    )
    rows("tblSessionCategory", listOf(1, 1), listOf(2, 2), listOf(3, 1), listOf(4, 3), listOf(5, 1))
}

@RunWith(RobolectricTestRunner::class)
class LegacyBackupImporterTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val month = YearMonth.of(2024, 3)

    @Test
    fun importMergesSessionsMapsNamesAndAddsNoDuplicatesOnReimport() {
        val repository = SxRepository(context)
        val backup = legacyBackup(context) { sampleBackup(month) }
        repeat(2) {
            assertEquals(ImportResult(3, 3, 2), repository.importLegacy(backup))
            assertEquals(DataCounts(3, 3, 2), repository.counts())
        }
        assertEquals(listOf("Myself" to true, "Anna" to false, "Марина" to false), repository.partners().map { it.name to it.isSelf })
        assertEquals("👗", repository.categories().first().icon)
        assertEquals(
            listOf(
                listOf(listOf("Myself", "Anna"), listOf("Классика", "ролевая игра"), "Заметка"),
                listOf(listOf("Myself"), listOf("Классика"), null),
                listOf(listOf("Anna", "Марина"), emptyList<String>(), null),
            ),
            repository.entries(month).map { e -> listOf(e.partners.map { it.name }, e.categories.map { it.name }, e.note) },
        )
    }

    @Test
    fun badFilesFailWithTheirOwnMessageAndWriteNothing() {
        val repository = SxRepository(context)
        val zipOfText = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { it.putNextEntry(ZipEntry("notes.txt")); it.write(1) }
        }.toByteArray()
        mapOf(
            fileUri(context, byteArrayOf(0x53, 0x58)) to "Файл слишком короткий",
            fileUri(context, zipOfText) to "Неизвестный формат резервной копии",
            legacyBackup(context, entryName = "notes.txt") { execSQL("CREATE TABLE notes(id INTEGER)") } to "В резервной копии не найдена база данных",
            legacyBackup(context) { execSQL("CREATE TABLE notes(id INTEGER)") } to "Файл не похож на резервную копию",
        ).forEach { (uri, message) ->
            val error = assertThrows(IllegalArgumentException::class.java) { repository.importLegacy(uri) }
            assertEquals(message, error.message!!.take(message.length))
        }
        assertEquals(DataCounts(0, 1, 0), repository.counts())
    }
}
