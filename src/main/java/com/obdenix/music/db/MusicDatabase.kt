/*
 * SQLite helper for one song table holding id and title. song emits one lookup as a Flow, update
 * rewrites a title from a SongItem, and transaction commits or rolls back a block.
 */
package com.obdenix.music.db

import android.content.Context
import android.database.sqlite.*
import com.obdenix.innertube.SongItem
import com.obdenix.music.db.entities.*
import kotlinx.coroutines.flow.flow

class MusicDatabase(context: Context) : SQLiteOpenHelper(context, "song.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) = db.execSQL("CREATE TABLE song (id TEXT PRIMARY KEY, title TEXT)")

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun song(id: String) = flow {
        // The query runs when the flow is collected, and an unknown id emits null.
        emit(readableDatabase.rawQuery("SELECT title FROM song WHERE id = ?", arrayOf(id)).use {
            if (it.moveToFirst()) Song(SongEntity(id, it.getString(0))) else null
        })
    }

    fun transaction(block: () -> Unit) = with(writableDatabase) {
        beginTransaction()
        // setTransactionSuccessful is reached only if block returns; if block throws,
        // endTransaction rolls back and the exception propagates.
        try { block(); setTransactionSuccessful() } finally { endTransaction() }
    }

    fun update(song: SongEntity, item: SongItem) =
        writableDatabase.execSQL("UPDATE song SET title = ? WHERE id = ?", arrayOf(item.title, song.id))
}
