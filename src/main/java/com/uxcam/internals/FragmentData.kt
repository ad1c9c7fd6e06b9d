package com.uxcam.internals

import org.json.JSONArray
import org.json.JSONObject

/**
 * A screen's fragment tree: the screen holds the top fragments, each fragment its nested
 * children. toString() describes the whole tree (its hash names the screen).
 */
class FragmentData {
    var name: String? = null
    var fragments: List<FragmentData> = ArrayList()
    var children: List<FragmentData> = ArrayList()

    /** The timeline entry's "fd": the tree with each node's name and nested nodes. */
    fun toJson(screenTracker: FragmentScreenTracker, screenName: String): JSONObject {
        val nested = JSONArray()
        for (child in fragments + children) {
            nested.put(child.toJson(screenTracker, screenName))
        }
        return JSONObject().put("name", name ?: screenName).put("fragments", nested)
    }

    override fun toString(): String = "FragmentData{name=$name, fragments=$fragments, children=$children}"
}
