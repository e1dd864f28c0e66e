/*
 * Defines the SQLite schema for partners, categories and dated entries, with two link tables
 * joining each entry to any number of partners and categories. A new file is built directly at
 * version 2 with sort_index columns and one seeded self partner, while a version 1 file gets those
 * columns and category icons through onUpgrade.
 */
package com.syvator.app.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class SxDatabase(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Runs before onCreate and onUpgrade; SQLite leaves foreign keys off per connection unless
     * enabled, so the REFERENCES clauses below depend on it.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        // legacy_id is UNIQUE, yet SQLite allows many NULLs there, so only imported rows are
        // checked.
        db.execSQL(
            """
            CREATE TABLE partners (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                legacy_id INTEGER UNIQUE,
                name TEXT NOT NULL,
                color_argb INTEGER NOT NULL,
                archived INTEGER NOT NULL DEFAULT 0,
                self_partner INTEGER NOT NULL DEFAULT 0,
                sort_index INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent(),
        )
        db.execSQL(
            """
            CREATE TABLE categories (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                legacy_id INTEGER UNIQUE,
                name TEXT NOT NULL,
                icon TEXT NOT NULL,
                archived INTEGER NOT NULL DEFAULT 0,
                sort_index INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent(),
        )
        db.execSQL(
            """
            CREATE TABLE entries (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                legacy_id INTEGER UNIQUE,
                occurred_on TEXT NOT NULL,
                note TEXT,
                created_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        // Deleting an entry cascades to its links, but a still-linked partner cannot be deleted
        // since this reference has no ON DELETE action; the composite key blocks duplicate links.
        db.execSQL(
            """
            CREATE TABLE entry_partners (
                entry_id INTEGER NOT NULL REFERENCES entries(id) ON DELETE CASCADE,
                partner_id INTEGER NOT NULL REFERENCES partners(id),
                PRIMARY KEY(entry_id, partner_id)
            )
            """.trimIndent(),
        )
        db.execSQL(
            """
            CREATE TABLE entry_categories (
                entry_id INTEGER NOT NULL REFERENCES entries(id) ON DELETE CASCADE,
                category_id INTEGER NOT NULL REFERENCES categories(id),
                PRIMARY KEY(entry_id, category_id)
            )
            """.trimIndent(),
        )
        db.execSQL("CREATE INDEX idx_entries_date ON entries(occurred_on)")
        db.execSQL("CREATE INDEX idx_entry_partners_partner ON entry_partners(partner_id)")
        db.execSQL("CREATE INDEX idx_entry_categories_category ON entry_categories(category_id)")

        // Only a fresh install gets this self partner, coloured with the first palette entry.
        db.execSQL(
            "INSERT INTO partners(name, color_argb, archived, self_partner, sort_index) VALUES(?, ?, 0, 1, 0)",
            arrayOf<Any>("Myself", partnerColors.first()),
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            // SQLite accepts ADD COLUMN NOT NULL only with a non-null default, so existing rows
            // start at 0.
            db.execSQL("ALTER TABLE partners ADD COLUMN sort_index INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE categories ADD COLUMN sort_index INTEGER NOT NULL DEFAULT 0")
            // Copying id keeps the old order, e.g. ids 1, 2, 5 become sort_index 1, 2, 5 instead
            // of all tying at 0.
            db.execSQL("UPDATE partners SET sort_index = id")
            db.execSQL("UPDATE categories SET sort_index = id")
            // Overwrites the icon of each existing category named like a key here; others keep
            // theirs.
            mapOf(
                "Анал" to "🍑",
                "Группен" to "👯‍♀️",
                "Игрушка" to "🍆",
                "Классика" to "👗",
                "Костюм" to "🧦",
                "Минет" to "👄",
                "Окончание" to "💦",
                "Проститутка" to "💵",
                "Рука" to "✋",
            ).forEach { (name, icon) ->
                db.execSQL(
                    "UPDATE categories SET icon = ? WHERE name = ? COLLATE NOCASE",
                    arrayOf(icon, name),
                )
            }
        }
    }

    companion object {
        private const val DATABASE_NAME = "syvator.db"
        private const val DATABASE_VERSION = 2
    }
}
