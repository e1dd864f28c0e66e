package com.syvator.app.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SxRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun newDatabaseHasSchemaAndOneSelfPartner() {
        val repository = SxRepository(context)
        val self = repository.partners().single()
        assertEquals("Myself" to true, self.name to self.isSelf)
        assertEquals(DataCounts(0, 1, 0), repository.counts())
        SQLiteDatabase.openDatabase(context.getDatabasePath("syvator.db").path, null, 0).use { db ->
            assertEquals(2, db.version)
            val tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)
                .use { c -> buildSet { while (c.moveToNext()) add(c.getString(0)) } }
            assertEquals(true, tables.containsAll(listOf("partners", "categories", "entries", "entry_partners", "entry_categories")))
        }
    }

    @Test
    fun versionOneDatabaseIsUpgraded() {
        val file = context.getDatabasePath("syvator.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE partners (id INTEGER PRIMARY KEY AUTOINCREMENT, legacy_id INTEGER UNIQUE, name TEXT NOT NULL, color_argb INTEGER NOT NULL, archived INTEGER NOT NULL DEFAULT 0, self_partner INTEGER NOT NULL DEFAULT 0)")
            db.execSQL("CREATE TABLE categories (id INTEGER PRIMARY KEY AUTOINCREMENT, legacy_id INTEGER UNIQUE, name TEXT NOT NULL, icon TEXT NOT NULL, archived INTEGER NOT NULL DEFAULT 0)")
            db.execSQL("INSERT INTO partners(id, name, color_argb, self_partner) VALUES(3, 'Myself', 0, 1), (7, 'Anna', 0, 0)")
            db.execSQL("INSERT INTO categories(id, name, icon) VALUES(4, 'Анал', '?'), (9, 'Прогулка', '★')")
            db.version = 1
        }
        val repository = SxRepository(context)
        assertEquals(listOf(3, 7), repository.partners().map { it.sortIndex })
        assertEquals(listOf(4 to "🍑", 9 to "★"), repository.categories().map { it.sortIndex to it.icon })
    }

    @Test
    fun addEntrySavesLinksAndRefusesBadInput() {
        val repository = SxRepository(context)
        val self = repository.partners().single().id
        repository.addCategory("Классика", "👗")
        val category = repository.categories().single()
        val day = LocalDate.of(2024, 3, 5)

        assertEquals("Выберите хотя бы одного партнёра",
            assertThrows(IllegalArgumentException::class.java) { repository.addEntry(day, emptySet(), setOf(category.id), null) }.message)
        assertEquals("Выберите хотя бы одну категорию",
            assertThrows(IllegalArgumentException::class.java) { repository.addEntry(day, setOf(self), emptySet(), null) }.message)
        runCatching { repository.addEntry(day, setOf(self, 999), setOf(category.id), "x") }
        assertEquals(0, repository.counts().entries)

        repository.addEntry(day, setOf(self), setOf(category.id), "   ")
        val entry = repository.entries(YearMonth.of(2024, 3)).single()
        assertEquals(listOf(self), entry.partners.map { it.id })
        assertEquals(listOf(category), entry.categories)
        assertNull(entry.note)
    }

    @Test
    fun archiveKeepsSelfAndRestoresToTheEnd() {
        val repository = SxRepository(context)
        val self = repository.partners().single()
        repository.setPartnerArchived(self.id, true)
        assertEquals(self, repository.partners().single())

        repository.addPartner("Anna", 1)
        repository.addPartner("Bella", 2)
        val anna = repository.partners().first { it.name == "Anna" }
        repository.setPartnerArchived(anna.id, true)
        assertEquals(listOf("Myself", "Bella"), repository.partners(includeArchived = false).map { it.name })
        repository.setPartnerArchived(anna.id, false)
        assertEquals(listOf("Myself", "Bella", "Anna"), repository.partners().map { it.name })

        repository.addCategory("A", "●")
        repository.addCategory("B", "◆")
        val a = repository.categories().first()
        repository.setCategoryArchived(a.id, true)
        assertEquals(true, repository.categories().last().archived)
        repository.setCategoryArchived(a.id, false)
        assertEquals(listOf("B", "A"), repository.categories().map { it.name })
    }

    @Test
    fun readsGiveOneMonthAndOnePartner() {
        val repository = SxRepository(context)
        repository.addPartner("Anna", 1)
        repository.addCategory("A", "●")
        repository.addCategory("B", "◆")
        val (self, anna) = repository.partners()
        val (a, b) = repository.categories()
        repository.reorderCategories(listOf(b.id, a.id))
        assertEquals(listOf("B", "A"), repository.categories().map { it.name })

        repository.addEntry(LocalDate.of(2024, 2, 29), setOf(anna.id), setOf(a.id), null)
        repository.addEntry(LocalDate.of(2024, 3, 1), setOf(anna.id), setOf(a.id, b.id), "n")
        repository.addEntry(LocalDate.of(2024, 3, 2), setOf(self.id), setOf(a.id), null)
        repository.addEntry(LocalDate.of(2024, 4, 1), setOf(self.id), setOf(b.id), null)

        assertEquals(listOf(LocalDate.of(2024, 3, 1), LocalDate.of(2024, 3, 2)),
            repository.entries(YearMonth.of(2024, 3)).map { it.date })
        assertEquals(
            listOf(CategoryStatistic("B", "◆", 1, LocalDate.of(2024, 3, 1)), CategoryStatistic("A", "●", 2, LocalDate.of(2024, 3, 1))),
            repository.statistics(anna.id),
        )
        assertEquals(listOf(LocalDate.of(2024, 3, 1), LocalDate.of(2024, 2, 29)),
            repository.partnerHistory(anna.id).map { it.date })
        assertEquals(DataCounts(4, 2, 2), repository.counts())
    }
}
