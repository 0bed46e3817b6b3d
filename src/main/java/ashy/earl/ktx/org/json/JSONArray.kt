/*
 * Maps each JSON object element of an array through parser into a list.
 */
package ashy.earl.ktx.org.json

import org.json.JSONArray
import org.json.JSONObject

inline fun <T> JSONArray.toList(parser: (JSONObject) -> T): List<T> {
    val list = ArrayList<T>(length())
    for (i in 0..length()) {
        // optJSONObject yields null for missing or non-object entries, which are skipped.
        when (val json = optJSONObject(i)) {
            null -> {}
            else -> list.add(parser(json))
        }
    }
    return list
}
