/*
 * Imports a legacy backup, given as a content Uri, into the app's database: the stream is copied
 * to a cache file with the zip signature restored, the first .db entry is extracted, and that
 * database is read read-only while partners, categories and entries are written to the target in
 * one transaction. Partners are imported first, then categories (person-like names become
 * partners), then sessions grouped by root session, linked through the legacy-to-new id maps the
 * first two steps return. Rows are matched to existing ones by legacy_id, so a repeated import
 * updates them rather than adding copies. A final cleanup deletes or archives rows left by ignored
 * or converted legacy items.
 */
package com.syvator.app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.util.zip.ZipInputStream

class LegacyBackupImporter(
    private val context: Context,
    private val targetHelper: SxDatabase
) {
    /**
     * Any exception from the three steps reaches the caller unchanged; the temp files in the cache
     * dir are deleted in every case, whether the import succeeds or fails.
     */
    fun import(uri: Uri): ImportResult {
        val zipFile = File.createTempFile("syvator_import_", ".zip", context.cacheDir)
        val dbFile = File.createTempFile("syvator_legacy_", ".db", context.cacheDir)

        try {
            restoreZipHeader(uri, zipFile)
            extractDatabase(zipFile, dbFile)
            return importDatabase(dbFile)
        } finally {
            zipFile.delete()
            dbFile.delete()
        }
    }

    // The legacy backup is a zip archive whose first four bytes were replaced; put the zip signature back.
    private fun restoreZipHeader(uri: Uri, output: File) {
        context.contentResolver.openInputStream(uri)?.use { input ->
            output.outputStream().use { rawOutput ->
                val header = ByteArray(LEGACY_BACKUP_HEADER.size)
                // A single read is taken as the whole header; fewer bytes than the header size are
                // treated as a file too short to be a backup.
                if (input.read(header) != header.size) {
                    throw IllegalArgumentException("Файл слишком короткий")
                }
                val zipHeader = byteArrayOf(0x50, 0x4B, 0x03, 0x04)
                if (!header.isSupportedLegacyHeader()) {
                    throw IllegalArgumentException("Неизвестный формат резервной копии")
                }
                // The signature replaces the consumed header bytes and the rest of the stream is
                // copied after it unchanged, so the output has the same length as the input.
                rawOutput.write(zipHeader)
                input.copyTo(rawOutput)
            }
        } ?: throw IllegalStateException("Не удалось открыть файл")
    }

    private fun extractDatabase(zipFile: File, output: File) {
        ZipInputStream(FileInputStream(zipFile)).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                // Only the first non-directory entry whose name ends in .db, in any letter case,
                // is used; copyTo on a ZipInputStream stops at the end of the current entry.
                if (!entry.isDirectory && entry.name.endsWith(".db", ignoreCase = true)) {
                    output.outputStream().use { database ->
                        zip.copyTo(database)
                    }
                    // Returning from inside use still closes the zip stream; reaching the throw
                    // below means no entry matched, including for an empty archive.
                    return
                }
                entry = zip.nextEntry
            }
        }
        throw IllegalArgumentException("В резервной копии не найдена база данных")
    }

    private fun importDatabase(sqliteFile: File): ImportResult {
        val legacy = SQLiteDatabase.openDatabase(sqliteFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
        try {
            // The three legacy tables are required up front so a foreign SQLite file fails before
            // any write to the target.
            if (!legacy.hasTable("tblSession") || !legacy.hasTable("tblPartner") || !legacy.hasTable("tblCategory")) {
                throw IllegalArgumentException("Файл не похож на резервную копию SexTracker")
            }

            val db = targetHelper.writableDatabase
            db.beginTransaction()
            try {
                // Partners are imported before categories because a category converted to a
                // partner may merge, by name, into a partner inserted here.
                val importedPartners = importPartners(legacy, db)
                val importedCategories = importCategories(legacy, db)
                // Sessions that end up without any partner are assigned to the self partner
                val selfPartnerId = db.selfPartnerId()
                val sessionCount = importSessions(
                    legacy,
                    db,
                    importedPartners.imported,
                    importedCategories.imported,
                    importedCategories.convertedToPartners,
                    selfPartnerId
                )
                cleanupLegacyRows(
                    db,
                    ignoredPartnerLegacyIds = importedPartners.ignoredLegacyIds,
                    convertedCategoryLegacyIds = importedCategories.convertedLegacyIds
                )
                // Without this call endTransaction rolls back, so an exception in any step leaves
                // the target database unchanged.
                db.setTransactionSuccessful()
                return ImportResult(
                    sessionCount,
                    importedPartners.imported.size + importedCategories.convertedToPartners.size,
                    importedCategories.imported.size
                )
            } finally {
                db.endTransaction()
            }
        } finally {
            legacy.close()
        }
    }

    private fun SQLiteDatabase.hasTable(name: String): Boolean {
        // moveToFirst is true only when sqlite_master has a table row with that exact name.
        return rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", arrayOf(name)).use { cursor ->
            cursor.moveToFirst()
        }
    }

    /**
     * Picks the lowest id among partners flagged self_partner, or null when none is flagged.
     */
    private fun SQLiteDatabase.selfPartnerId(): Long? =
        rawQuery("SELECT id FROM partners WHERE self_partner=1 ORDER BY id LIMIT 1", null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else null
        }

    /**
     * rootId equals id for a top-level session and the parent's id for a child, and is the key
     * used to merge sessions into one entry.
     */
    private data class LegacySession(
        val id: Long,
        val rootId: Long,
        val date: String,
        val partnerId: Long?,
        val note: String?
    )

    /**
     * imported maps a legacy partner id to the target partners row; ignoredLegacyIds holds legacy
     * ids skipped because of their name.
     */
    private data class ImportedPartners(
        val imported: MutableMap<Long, Long>,
        val ignoredLegacyIds: MutableSet<Long>
    )

    private fun importPartners(legacy: SQLiteDatabase, db: SQLiteDatabase): ImportedPartners {
        val ids = mutableMapOf<Long, Long>()
        val ignored = mutableSetOf<Long>()
        legacy.rawQuery("SELECT Id, Name, IsActive, IsDeleted FROM tblPartner", null).use { cursor ->
            while (cursor.moveToNext()) {
                val legacyId = cursor.getLong(0)
                // A null or blank name becomes the placeholder before the ignore and self checks
                // run on it.
                val name = cursor.getString(1).orEmpty().trim().ifBlank { "Без имени" }
                if (name.isIgnoredLegacyPartnerName()) {
                    ignored += legacyId
                    continue
                }
                val isSelf = name.isLegacySelfName()
                // A partner stays active only when IsActive is non-zero and IsDeleted is zero; for
                // example IsActive 1 and IsDeleted 1 gives archived 1.
                val archived = if (cursor.getInt(2) != 0 && cursor.getInt(3) == 0) 0 else 1
                val existingId = findAndMergePartner(db, legacyId, name, isSelf)
                val values = ContentValues().apply {
                    put("legacy_id", legacyId)
                    // A partner recognised as self is stored under a fixed display name and
                    // flagged self_partner.
                    put("name", if (isSelf) "Myself" else name)
                    put("archived", archived)
                    put("self_partner", if (isSelf) 1 else 0)
                }
                if (existingId == null) {
                    // Color and sort index are set only for new rows, so an updated partner keeps
                    // its own; with five colors, legacy id 7 would take index 2.
                    values.put("color_argb", partnerColors[(legacyId % partnerColors.size).toInt()])
                    values.put("sort_index", db.nextSortIndex("partners"))
                }
                val targetId = if (existingId == null) {
                    db.insertOrThrow("partners", null, values)
                } else {
                    // Updating also writes legacy_id, so a partner found only by name is tied to
                    // this legacy id for later imports.
                    db.update("partners", values, "id=?", arrayOf(existingId.toString()))
                    existingId
                }
                ids[legacyId] = targetId
            }
        }
        return ImportedPartners(ids, ignored)
    }

    /**
     * Returns the target row to update, or null when a new row must be inserted.
     */
    private fun findAndMergePartner(db: SQLiteDatabase, legacyId: Long, name: String, isSelf: Boolean): Long? {
        val existingByLegacyId = db.rawQuery("SELECT id FROM partners WHERE legacy_id=?", arrayOf(legacyId.toString())).use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else null
        }
        if (isSelf) {
            val selfId = db.selfPartnerId()
            // When a self partner already exists and a different row carries this legacy id, that
            // row's entry links are copied to the self partner, then its links and the row itself
            // are deleted, leaving one self partner.
            if (selfId != null && existingByLegacyId != null && selfId != existingByLegacyId) {
                db.execSQL(
                    "INSERT OR IGNORE INTO entry_partners(entry_id, partner_id) SELECT entry_id, ? FROM entry_partners WHERE partner_id=?",
                    arrayOf(selfId, existingByLegacyId)
                )
                db.delete("entry_partners", "partner_id=?", arrayOf(existingByLegacyId.toString()))
                db.delete("partners", "id=?", arrayOf(existingByLegacyId.toString()))
                return selfId
            }
            // With no conflict, the self partner wins over a legacy-id match; both null means a
            // new self row is inserted.
            return selfId ?: existingByLegacyId
        }
        if (existingByLegacyId == null) {
            // A non-self partner with no legacy-id match falls back to the first partner whose
            // name matches case-insensitively.
            return db.rawQuery("SELECT id FROM partners WHERE name=? COLLATE NOCASE LIMIT 1", arrayOf(name)).use { cursor ->
                if (cursor.moveToFirst()) cursor.getLong(0) else null
            }
        }
        return existingByLegacyId
    }

    /**
     * imported maps category legacy ids to categories rows, convertedToPartners maps them to
     * partners rows, and convertedLegacyIds lists every legacy id not kept as a category, for
     * cleanup.
     */
    private data class ImportedCategories(
        val imported: MutableMap<Long, Long>,
        val convertedToPartners: MutableMap<Long, Long>,
        val convertedLegacyIds: MutableSet<Long>
    )

    private fun importCategories(legacy: SQLiteDatabase, db: SQLiteDatabase): ImportedCategories {
        val ids = mutableMapOf<Long, Long>()
        val categoryPartnerIds = mutableMapOf<Long, Long>()
        val convertedLegacyIds = mutableSetOf<Long>()
        legacy.rawQuery("SELECT Id, Name, IsDeleted FROM tblCategory", null).use { cursor ->
            while (cursor.moveToNext()) {
                val legacyId = cursor.getLong(0)
                val name = cursor.getString(1).orEmpty().trim().ifBlank { "Без названия" }
                // Unlike partners, categories have no active flag here; only IsDeleted decides
                // archiving.
                val archived = if (cursor.getInt(2) == 0) 0 else 1
                if (name.isIgnoredLegacyPartnerName()) {
                    // An ignored name is neither imported nor linked, but is listed so cleanup
                    // removes a category row an earlier import may have created.
                    convertedLegacyIds += legacyId
                    continue
                }
                // Categories that are really person names become partners
                if (name.looksLikePersonName()) {
                    // Offsetting keeps these partners' legacy_id apart from real partner ids below
                    // the offset; category 12 becomes legacy_id 1000012.
                    val partnerLegacyId = legacyId + PERSON_CATEGORY_OFFSET
                    val partnerId = findAndMergePartner(db, partnerLegacyId, name, false)
                    val values = ContentValues().apply {
                        put("legacy_id", partnerLegacyId)
                        put("name", name)
                        put("archived", archived)
                        put("self_partner", 0)
                    }
                    if (partnerId == null) {
                        values.put("color_argb", partnerColors[(legacyId % partnerColors.size).toInt()])
                        values.put("sort_index", db.nextSortIndex("partners"))
                    }
                    val targetId = if (partnerId == null) {
                        db.insertOrThrow("partners", null, values)
                    } else {
                        db.update("partners", values, "id=?", arrayOf(partnerId.toString()))
                        partnerId
                    }
                    categoryPartnerIds[legacyId] = targetId
                    convertedLegacyIds += legacyId
                    continue
                }
                val existingId = db.rawQuery("SELECT id FROM categories WHERE legacy_id=?", arrayOf(legacyId.toString())).use { existing ->
                    if (existing.moveToFirst()) existing.getLong(0) else null
                }
                val values = ContentValues().apply {
                    put("legacy_id", legacyId)
                    put("name", name)
                    put("archived", archived)
                    // A name-derived icon is written on insert and on update; the id-based
                    // fallback below applies only to new rows.
                    categoryIconForName(name)?.let { put("icon", it) }
                }
                if (existingId == null) {
                    if (!values.containsKey("icon")) {
                        // Same modulo scheme as partner colors, so a category's fallback icon
                        // depends only on its legacy id.
                        values.put("icon", categoryIcons[(legacyId % categoryIcons.size).toInt()])
                    }
                    values.put("sort_index", db.nextSortIndex("categories"))
                }
                val targetId = if (existingId == null) {
                    db.insertOrThrow("categories", null, values)
                } else {
                    db.update("categories", values, "id=?", arrayOf(existingId.toString()))
                    existingId
                }
                ids[legacyId] = targetId
            }
        }
        return ImportedCategories(ids, categoryPartnerIds, convertedLegacyIds)
    }

    private fun importSessions(
        legacy: SQLiteDatabase,
        db: SQLiteDatabase,
        partnerIds: Map<Long, Long>,
        categoryIds: Map<Long, Long>,
        categoryPartnerIds: Map<Long, Long>,
        selfPartnerId: Long?
    ): Int {
        val sessions = mutableListOf<LegacySession>()
        legacy.rawQuery(
            "SELECT Id, Date, PartnerId, Notes, IsDeleted, ParentSessionId FROM tblSession WHERE COALESCE(IsDeleted,0)=0",
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                // A null ParentSessionId is read as 0, meaning the session is its own root.
                val parentId = if (cursor.isNull(5)) 0L else cursor.getLong(5)
                sessions += LegacySession(
                    id = id,
                    rootId = if (parentId == 0L) id else parentId,
                    date = cursor.getString(1),
                    partnerId = if (cursor.isNull(2)) null else cursor.getLong(2),
                    note = cursor.getString(3)
                )
            }
        }

        val categoriesBySession = mutableMapOf<Long, MutableSet<Long>>()
        legacy.rawQuery("SELECT SessionId, CategoryId FROM tblSessionCategory", null).use { cursor ->
            while (cursor.moveToNext()) {
                // Links are collected for every session, but only those of sessions loaded above
                // are looked up later.
                categoriesBySession.getOrPut(cursor.getLong(0)) { mutableSetOf() }.add(cursor.getLong(1))
            }
        }

        // Child sessions are merged into a single entry with their root session
        val byRoot = sessions.groupBy { it.rootId }
        // Each group becomes one entry; sessions 5 (no parent) and 9 (parent 5) both have root 5
        // and form one entry with legacy_id 5.
        byRoot.forEach { (rootId, rows) ->
            val representative = rows.firstOrNull { it.id == rootId } ?: rows.first()
            val existingEntryId = db.rawQuery("SELECT id FROM entries WHERE legacy_id=?", arrayOf(rootId.toString())).use { cursor ->
                if (cursor.moveToFirst()) cursor.getLong(0) else null
            }
            // The note is the first non-blank one in query order among the group's sessions; if
            // all are null or blank it is stored as null.
            val note = rows.mapNotNull { it.note }.firstOrNull { it.isNotBlank() }
            val values = ContentValues().apply {
                put("legacy_id", rootId)
                put("occurred_on", representative.date)
                put("note", note)
                put("created_at", System.currentTimeMillis())
            }
            val entryId = if (existingEntryId == null) {
                db.insertOrThrow("entries", null, values)
            } else {
                // created_at is kept from the first import, so re-importing does not change an
                // entry's creation time.
                values.remove("created_at")
                db.update("entries", values, "id=?", arrayOf(existingEntryId.toString()))
                existingEntryId
            }

            // Existing links are cleared and rebuilt from the backup, so repeated imports do not
            // add duplicate links.
            db.delete("entry_partners", "entry_id=?", arrayOf(entryId.toString()))
            db.delete("entry_categories", "entry_id=?", arrayOf(entryId.toString()))

            val categoryLegacyIds = rows.flatMap { categoriesBySession[it.id].orEmpty() }.toSet()
            // This is the union of mapped session partners and partners converted from categories.
            // Ignored or unmapped partner ids are skipped. An empty set falls back to
            // selfPartnerId when that exists.
            val partnerTargetIds = buildSet {
                rows.mapNotNull { it.partnerId }.mapNotNull { partnerIds[it] }.forEach(::add)
                categoryLegacyIds.mapNotNull { categoryPartnerIds[it] }.forEach(::add)
            }.let { base ->
                if (base.isEmpty() && selfPartnerId != null) setOf(selfPartnerId) else base
            }

            partnerTargetIds.forEach { partnerId ->
                db.insertOrThrow("entry_partners", null, ContentValues().apply {
                    put("entry_id", entryId)
                    put("partner_id", partnerId)
                })
            }

            // Categories converted to partners or ignored have no entry in categoryIds and are
            // dropped here; toSet avoids inserting the same category twice.
            categoryLegacyIds.mapNotNull { categoryIds[it] }.toSet().forEach { categoryId ->
                db.insertOrThrow("entry_categories", null, ContentValues().apply {
                    put("entry_id", entryId)
                    put("category_id", categoryId)
                })
            }
        }
        // The count is of entries, not sessions: three sessions in two root groups return 2.
        return byRoot.size
    }

    /**
     * Runs after sessions are linked, so the usage counts reflect links rebuilt by this import.
     */
    private fun cleanupLegacyRows(
        db: SQLiteDatabase,
        ignoredPartnerLegacyIds: Set<Long>,
        convertedCategoryLegacyIds: Set<Long>
    ) {
        // Only partner rows that already carry an ignored legacy id, e.g. from an earlier import,
        // are found here.
        ignoredPartnerLegacyIds.forEach { legacyId ->
            db.rawQuery("SELECT id FROM partners WHERE legacy_id=?", arrayOf(legacyId.toString())).use { cursor ->
                if (cursor.moveToFirst()) {
                    deleteOrArchivePartner(db, cursor.getLong(0))
                }
            }
        }
        convertedCategoryLegacyIds.forEach { legacyId ->
            db.rawQuery("SELECT id FROM categories WHERE legacy_id=?", arrayOf(legacyId.toString())).use { cursor ->
                if (cursor.moveToFirst()) {
                    val categoryId = cursor.getLong(0)
                    val usageCount = db.rawQuery("SELECT COUNT(*) FROM entry_categories WHERE category_id=?", arrayOf(categoryId.toString())).use { usage ->
                        usage.moveToFirst()
                        usage.getInt(0)
                    }
                    // Unused categories are deleted; those still linked to entries are archived so
                    // the links stay valid.
                    if (usageCount == 0) {
                        db.delete("categories", "id=?", arrayOf(categoryId.toString()))
                    } else {
                        db.update("categories", ContentValues().apply { put("archived", 1) }, "id=?", arrayOf(categoryId.toString()))
                    }
                }
            }
        }
    }

    private fun deleteOrArchivePartner(db: SQLiteDatabase, partnerId: Long) {
        val usageCount = db.rawQuery("SELECT COUNT(*) FROM entry_partners WHERE partner_id=?", arrayOf(partnerId.toString())).use { usage ->
            usage.moveToFirst()
            usage.getInt(0)
        }
        // A partner still linked to any entry is archived rather than deleted.
        if (usageCount == 0) {
            db.delete("partners", "id=?", arrayOf(partnerId.toString()))
        } else {
            db.update("partners", ContentValues().apply { put("archived", 1) }, "id=?", arrayOf(partnerId.toString()))
        }
    }

    private fun SQLiteDatabase.nextSortIndex(table: String): Int {
        // An empty table yields 0 through COALESCE(-1) + 1; otherwise the new row sorts after the
        // current maximum.
        return rawQuery("SELECT COALESCE(MAX(sort_index), -1) + 1 FROM $table", null).use { cursor ->
            cursor.moveToFirst()
            cursor.getInt(0)
        }
    }

    companion object {
        private const val PERSON_CATEGORY_OFFSET = 1_000_000L
    }
}
