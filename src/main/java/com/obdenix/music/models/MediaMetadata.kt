/*
 * Player models: track metadata, a saved player-state snapshot, and the mapping from a database
 * Song to metadata.
 */
package com.obdenix.music.models

import com.obdenix.music.db.entities.Song

data class MediaMetadata(val id: String, val title: String)

data class PersistPlayerState(val volume: Float, val currentMediaItemIndex: Int, val currentPosition: Long)

fun Song.toMediaMetadata() = MediaMetadata(song.id, song.title)
