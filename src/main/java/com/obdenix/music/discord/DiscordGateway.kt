/*
 * Remembers the last non-null sequence number s from incoming frames and answers every op 1 or op
 * 10 frame with an op 1 heartbeat carrying it.
 */
package com.obdenix.music.discord

import org.json.JSONObject

class DiscordGateway(private val send: (String) -> Unit) {
    private var sequence: Any = JSONObject.NULL

    fun handleFrame(frame: String) {
        val json = JSONObject(frame)
        if (!json.isNull("s")) sequence = json.get("s")
        if (json.getInt("op") in setOf(1, 10)) send(JSONObject().put("op", 1).put("d", sequence).toString())
    }
}
