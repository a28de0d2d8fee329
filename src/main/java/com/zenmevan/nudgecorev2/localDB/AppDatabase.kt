/*
 * Keeps a SQLite table that maps asset URLs to cached file paths, reached through one process-wide
 * AppDatabase and its NudgeDao. The table is created at version 1, and upgrades change nothing.
 */
package com.zenmevan.nudgecorev2.localDB

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

/**
 * The SDK's database: one table, "nudge", indexing the asset files LocalImageStore has cached.
 */
class AppDatabase private constructor(context: Context) : SQLiteOpenHelper(context, "nudge.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // url is the primary key, so each url has at most one path.
        db.execSQL("CREATE TABLE nudge (url TEXT PRIMARY KEY, path TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun nudgeDao() = NudgeDao(this)

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // Checked again under the lock so two threads cannot both build a helper. It holds
                // the application context when there is one.
                instance ?: AppDatabase(context.applicationContext ?: context).also { instance = it }
            }
    }
}

class NudgeDao(private val db: AppDatabase) {
    fun getPath(url: String): String? =
        db.readableDatabase.query("nudge", arrayOf("path"), "url = ?", arrayOf(url), null, null, null)
            .use { if (it.moveToFirst()) it.getString(0) else null }

    fun insert(url: String, path: String) {
        val values = ContentValues().apply { put("url", url); put("path", path) }
        // CONFLICT_REPLACE overwrites the path of a url that is already stored.
        db.writableDatabase.insertWithOnConflict("nudge", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    // Deletes every cached file the table names, then the rows.
    fun deleteAll() {
        // Files are deleted first, and a file that fails to delete still loses its row.
        db.readableDatabase.query("nudge", arrayOf("path"), null, null, null, null, null)
            .use { while (it.moveToNext()) File(it.getString(0)).delete() }
        db.writableDatabase.delete("nudge", null, null)
    }
}
