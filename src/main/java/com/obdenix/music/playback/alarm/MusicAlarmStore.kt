/*
 * Stores all alarms in one string preference, one line per alarm as hour:minute trackId, with
 * nothing padded, so Alarm(7, 5, "abc") becomes "7:5 abc"; a failed edit is logged, not thrown.
 */
package com.obdenix.music.playback.alarm

import android.content.Context
import com.obdenix.music.constants.MusicAlarmsKey
import com.obdenix.music.utils.safeDataStoreEdit

object MusicAlarmStore {
    data class Alarm(val hour: Int, val minute: Int, val trackId: String)

    suspend fun save(context: Context, alarms: List<Alarm>) =
        context.safeDataStoreEdit { it[MusicAlarmsKey] = alarms.joinToString("\n") { "${it.hour}:${it.minute} ${it.trackId}" } }
}
