/*
 * Reports speech as disabled and unavailable, and starts no engine; every call reports speaking as
 * false through the callback.
 */
package com.valvimex.mobile

import android.app.Activity
import org.json.JSONArray
import org.json.JSONObject

class SpeechGuide(
    activity: Activity,
    private val speaking: (Boolean) -> Unit
) {
    // Speech output is disabled; this object starts no speech engine.

    fun voices(): JSONObject {
        return JSONObject()
            .put("ready", false)
            .put("voices", JSONArray())
            .put("disabled", true)
    }

    /**
     * The text and voice are ignored, and the reply always marks the request as not accepted.
     */
    fun speak(text: String, voiceId: String): JSONObject {
        speaking(false)
        return JSONObject()
            .put("accepted", false)
            .put("disabled", true)
    }

    fun stop() {
        speaking(false)
    }

    fun close() {
        speaking(false)
    }
}
