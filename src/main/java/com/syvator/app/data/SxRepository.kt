/*
 * Reads and writes partners, categories and dated entries in the SQLite database that SxDatabase
 * opens, and maps the rows to model objects. Entries link to partners and categories through the
 * entry_partners and entry_categories tables. Each entry that is read runs two more queries to
 * load those lists. sort_index sets the list order: added or restored rows go to the end through
 * nextSortIndex, and reorder rewrites the indexes from a caller's list. Writes that touch several
 * rows run inside one transaction.
 */
package com.syvator.app.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import java.time.LocalDate
import java.time.YearMonth

class SxRepository(context: Context) {
    private val appContext = context.applicationContext
    private val helper = SxDatabase(appContext)

    fun partners(includeArchived: Boolean = true): List<Partner> {
        // A null selection returns every row. archived ASC puts active rows (0) before archived
        // ones (1), then rows sort by sort_index, then by name ignoring case.
        val where = if (includeArchived) null else "archived = 0"
        return helper.readableDatabase.query("partners", null, where, null, null, null,
            "archived ASC, sort_index, name COLLATE NOCASE").use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.partner()) }
        }
    }

    fun categories(includeArchived: Boolean = true): List<Category> {
        val where = if (includeArchived) null else "archived = 0"
        return helper.readableDatabase.query("categories", null, where, null, null, null,
            "archived ASC, sort_index, name COLLATE NOCASE").use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.category()) }
        }
    }

    fun entries(month: YearMonth): List<CalendarEntry> {
        // YearMonth.toString gives the year-month part of an ISO date. addEntry stores dates as
        // LocalDate.toString, so this LIKE prefix matches every entry in the month.
        val prefix = "$month%"
        return helper.readableDatabase.query("entries", arrayOf("id", "occurred_on", "note"),
            "occurred_on LIKE ?", arrayOf(prefix), null, null, "occurred_on, id").use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(0)
                    // Two more queries run for each row while the outer cursor is still open, so
                    // one month of N entries costs 1 + 2N queries.
                    add(CalendarEntry(id, LocalDate.parse(cursor.getString(1)),
                        entryPartners(id), entryCategories(id), cursor.getString(2)))
                }
            }
        }
    }

    /**
     * The ordering has no archived key, so archived partners still appear on the entries they are
     * linked to.
     */
    private fun entryPartners(entryId: Long): List<Partner> =
        helper.readableDatabase.rawQuery("""
            SELECT p.* FROM partners p
            JOIN entry_partners ep ON ep.partner_id = p.id
            WHERE ep.entry_id = ?
            ORDER BY p.sort_index, p.name COLLATE NOCASE
        """.trimIndent(), arrayOf(entryId.toString())).use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.partner()) }
        }

    private fun entryCategories(entryId: Long): List<Category> =
        helper.readableDatabase.rawQuery("""
            SELECT c.* FROM categories c
            JOIN entry_categories ec ON ec.category_id = c.id
            WHERE ec.entry_id = ?
            ORDER BY c.sort_index, c.name COLLATE NOCASE
        """.trimIndent(), arrayOf(entryId.toString())).use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.category()) }
        }

    fun addEntry(date: LocalDate, partnerIds: Set<Long>, categoryIds: Set<Long>, note: String?) {
        // Both checks throw IllegalArgumentException with a user-facing message before any write
        // starts.
        require(partnerIds.isNotEmpty()) { "Выберите хотя бы одного партнёра" }
        require(categoryIds.isNotEmpty()) { "Выберите хотя бы одну категорию" }
        val db = helper.writableDatabase
        // The entry row and its link rows commit together. If any insertOrThrow throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back everything.
        db.beginTransaction()
        try {
            val id = db.insertOrThrow("entries", null, ContentValues().apply {
                put("occurred_on", date.toString())
                // A note that is blank after trimming is stored as NULL instead of an empty
                // string.
                put("note", note?.trim()?.takeIf { it.isNotEmpty() })
                put("created_at", System.currentTimeMillis())
            })
            // The Set parameters keep the caller from passing the same id twice, so each link row
            // is inserted once.
            partnerIds.forEach { db.insertOrThrow("entry_partners", null, ContentValues().apply {
                put("entry_id", id); put("partner_id", it) }) }
            categoryIds.forEach { db.insertOrThrow("entry_categories", null, ContentValues().apply {
                put("entry_id", id); put("category_id", it) }) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun addPartner(name: String, colorArgb: Int) {
        val value = name.trim()
        require(value.isNotEmpty()) { "Введите имя" }
        helper.writableDatabase.insertOrThrow("partners", null, ContentValues().apply {
            put("name", value); put("color_argb", colorArgb); put("archived", 0)
            // Partners added here are never the self partner, and they go after the highest
            // existing sort_index, archived rows included.
            put("self_partner", 0); put("sort_index", nextSortIndex("partners"))
        })
    }

    /**
     * If no row has this id, the update affects zero rows and nothing is reported.
     */
    fun setPartnerColor(id: Long, colorArgb: Int) {
        helper.writableDatabase.update("partners", ContentValues().apply {
            put("color_argb", colorArgb)
        }, "id = ?", arrayOf(id.toString()))
    }

    fun reorderPartners(ids: List<Long>) = reorder("partners", ids)

    /**
     * The self_partner = 0 condition makes this a no-op for the self partner: it can be neither
     * archived nor restored.
     */
    fun setPartnerArchived(id: Long, archived: Boolean) {
        helper.writableDatabase.update("partners", ContentValues().apply {
            put("archived", if (archived) 1 else 0)
            // Only a restore moves the row to the end of the list. Archiving keeps its old
            // sort_index.
            if (!archived) put("sort_index", nextSortIndex("partners"))
        }, "id = ? AND self_partner = 0", arrayOf(id.toString()))
    }

    fun addCategory(name: String, icon: String) {
        val value = name.trim()
        require(value.isNotEmpty()) { "Введите название" }
        helper.writableDatabase.insertOrThrow("categories", null, ContentValues().apply {
            put("name", value); put("icon", icon); put("archived", 0)
            put("sort_index", nextSortIndex("categories"))
        })
    }

    fun reorderCategories(ids: List<Long>) = reorder("categories", ids)

    /**
     * Unlike setPartnerArchived, this has no guard, so any category can be archived.
     */
    fun setCategoryArchived(id: Long, archived: Boolean) {
        helper.writableDatabase.update("categories", ContentValues().apply {
            put("archived", if (archived) 1 else 0)
            if (!archived) put("sort_index", nextSortIndex("categories"))
        }, "id = ?", arrayOf(id.toString()))
    }

    /**
     * For one partner, counts the distinct entries in each category and finds the latest date.
     * Only categories with at least one such entry are returned, archived ones included. MAX works
     * on the text column because ISO date strings sort in the same order as the dates.
     */
    fun statistics(partnerId: Long): List<CategoryStatistic> =
        helper.readableDatabase.rawQuery("""
            SELECT c.name, c.icon, COUNT(DISTINCT e.id), MAX(e.occurred_on), c.sort_index
            FROM entries e
            JOIN entry_partners ep ON ep.entry_id = e.id
            JOIN entry_categories ec ON ec.entry_id = e.id
            JOIN categories c ON c.id = ec.category_id
            WHERE ep.partner_id = ?
            GROUP BY c.id, c.name, c.icon
            ORDER BY c.sort_index, c.name COLLATE NOCASE
        """.trimIndent(), arrayOf(partnerId.toString())).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(CategoryStatistic(cursor.getString(0), cursor.getString(1),
                        cursor.getInt(2), LocalDate.parse(cursor.getString(3))))
                }
            }
        }

    /**
     * Newest date first. On the same date, the higher id comes first.
     */
    fun partnerHistory(partnerId: Long): List<CalendarEntry> =
        helper.readableDatabase.rawQuery("""
            SELECT e.id, e.occurred_on, e.note FROM entries e
            JOIN entry_partners ep ON ep.entry_id = e.id
            WHERE ep.partner_id = ?
            ORDER BY e.occurred_on DESC, e.id DESC
        """.trimIndent(), arrayOf(partnerId.toString())).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(0)
                    add(CalendarEntry(id, LocalDate.parse(cursor.getString(1)),
                        entryPartners(id), entryCategories(id), cursor.getString(2)))
                }
            }
        }

    fun counts(): DataCounts = DataCounts(
        entries = scalarCount("entries"), partners = scalarCount("partners"),
        categories = scalarCount("categories"),
    )

    /**
     * The table name is put straight into the SQL. The only callers pass fixed table names.
     * COUNT(*) always returns one row, so moveToFirst succeeds.
     */
    private fun scalarCount(table: String): Int =
        helper.readableDatabase.rawQuery("SELECT COUNT(*) FROM $table", null).use {
            it.moveToFirst(); it.getInt(0)
        }

    fun importLegacy(uri: Uri): ImportResult =
        LegacyBackupImporter(appContext, helper).import(uri)

    /**
     * COALESCE covers an empty table: MAX is NULL, so the result is -1 + 1 = 0. If the highest
     * index is 4, the result is 5.
     */
    private fun nextSortIndex(table: String): Int =
        helper.readableDatabase.rawQuery(
            "SELECT COALESCE(MAX(sort_index), -1) + 1 FROM $table", null,
        ).use { it.moveToFirst(); it.getInt(0) }

    /**
     * The first id gets index 0, the next gets 1, and so on. The transaction applies all updates
     * or none. Ids that match no row are skipped without error.
     */
    private fun reorder(table: String, ids: List<Long>) {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            ids.forEachIndexed { index, id ->
                db.update(table, ContentValues().apply { put("sort_index", index) },
                    "id = ?", arrayOf(id.toString()))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Required columns use getColumnIndexOrThrow. legacy_id is optional: if the column is absent
     * or NULL, legacyId becomes null.
     */
    private fun Cursor.partner() = Partner(
        id = getLong(getColumnIndexOrThrow("id")),
        name = getString(getColumnIndexOrThrow("name")),
        colorArgb = getInt(getColumnIndexOrThrow("color_argb")),
        archived = getInt(getColumnIndexOrThrow("archived")) != 0,
        isSelf = getInt(getColumnIndexOrThrow("self_partner")) != 0,
        sortIndex = getInt(getColumnIndexOrThrow("sort_index")),
        legacyId = if (getColumnIndex("legacy_id") >= 0 && !isNull(getColumnIndex("legacy_id")))
            getLong(getColumnIndex("legacy_id")) else null,
    )

    /**
     * This reads the same way as partner(). Rows must carry id, name, icon, archived and
     * sort_index, as SELECT * and c.* provide.
     */
    private fun Cursor.category() = Category(
        id = getLong(getColumnIndexOrThrow("id")),
        name = getString(getColumnIndexOrThrow("name")),
        icon = getString(getColumnIndexOrThrow("icon")),
        archived = getInt(getColumnIndexOrThrow("archived")) != 0,
        sortIndex = getInt(getColumnIndexOrThrow("sort_index")),
        legacyId = if (getColumnIndex("legacy_id") >= 0 && !isNull(getColumnIndex("legacy_id")))
            getLong(getColumnIndex("legacy_id")) else null,
    )
}
