/*
 * Plain row model for the song table, with Song wrapping a SongEntity.
 */
package com.obdenix.music.db.entities

data class SongEntity(val id: String, val title: String)

data class Song(val song: SongEntity)
