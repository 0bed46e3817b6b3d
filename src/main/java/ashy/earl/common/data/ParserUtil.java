/*
 * Converts between org.json values and Java collections, handing each element to a JsonParser
 * whose onParse, toJson and newArray do the per-type work. Every method returns null for null
 * input. The object list and array methods skip non-object items, null elements and null parser
 * results, so output can be shorter than input. The map-of-lists forms build on the flat ones:
 * parseMapList runs parseList per key and toListJson runs the List form of toJson. JSONException
 * raised by JSONObject.put is rethrown as RuntimeException, so callers handle no checked
 * exception.
 */
package ashy.earl.common.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParserUtil {

    // ****************************** 基本 ******************************

    public static <T> T parseObject(JSONObject json, JsonParser<T> parser) {
        // The parser is never called with null, so onParse need not check its argument.
        if (json == null) {
            return null;
        }
        return parser.onParse(json);
    }

    public static <T> JSONObject toJson(T obj, JsonParser<T> parser) {
        // Likewise toJson on the parser only ever sees a non-null object.
        if (obj == null) {
            return null;
        }
        return parser.toJson(obj);
    }

    // ****************************** 数组 ******************************

    public static <T> ArrayList<T> parseList(JSONArray json, JsonParser<T> parser) {
        if (json == null) {
            return null;
        }
        int size = json.length();
        ArrayList<T> list = new ArrayList<T>(size);
        for (int i = 0; i < size; ++i) {
            // optJSONObject gives null for a missing or non-object entry, so for [{...}, 5, null]
            // only the first entry reaches the parser.
            JSONObject jsonItem = json.optJSONObject(i);
            if (jsonItem == null) {
                continue;
            }
            T item = parser.onParse(jsonItem);
            if (item == null) {
                continue;
            }
            list.add(item);
        }
        // An array with no usable items yields an empty list, not null, unlike parseArray.
        return list;
    }

    public static <T> JSONArray toJson(List<T> list, JsonParser<T> parser) {
        if (list == null) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        for (T item : list) {
            // Null elements and null toJson results are dropped, so the JSON array may be shorter
            // than the list.
            if (item == null) {
                continue;
            }
            JSONObject jsonObject = parser.toJson(item);
            if (jsonObject == null) {
                continue;
            }
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    public static <T> T[] parseArray(JSONArray json, JsonParser<T> parser) {
        if (json == null) {
            return null;
        }
        int size = json.length();
        ArrayList<T> list = new ArrayList<T>(size);
        for (int i = 0; i < size; ++i) {
            // Items are filtered exactly as in parseList before the array is built.
            JSONObject jsonItem = json.optJSONObject(i);
            if (jsonItem == null) {
                continue;
            }
            T item = parser.onParse(jsonItem);
            if (item == null) {
                continue;
            }
            list.add(item);
        }
        // An empty result gives null rather than a zero-length array, so a non-null input such as
        // [5] still returns null.
        if (list.isEmpty()) {
            return null;
        }
        // Generics cannot create a T[], so newArray supplies one of exact size, which toArray
        // fills and returns.
        return list.toArray(parser.newArray(list.size()));
    }

    public static <T> JSONArray toJson(T[] array, JsonParser<T> parser) {
        if (array == null) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        for (T item : array) {
            if (item == null) {
                continue;
            }
            JSONObject jsonObject = parser.toJson(item);
            if (jsonObject == null) {
                continue;
            }
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    public static List<String> parseStringList(JSONArray json) {
        if (json == null) {
            return null;
        }
        int size = json.length();
        ArrayList<String> list = new ArrayList<String>(size);
        for (int i = 0; i < size; ++i) {
            // optString coerces numbers and other non-string values to text, so [1, "a"] gives
            // ["1", "a"].
            String item = json.optString(i);
            if (item == null) {
                continue;
            }
            list.add(item);
        }
        return list;
    }

    public static JSONArray stringListToJson(List<String> data) {
        if (data == null) {
            return null;
        }
        JSONArray json = new JSONArray();
        for (String d : data) {
            // Null strings are left out, so the JSON array can be shorter than the list.
            if (d == null) {
                continue;
            }
            json.put(d);
        }
        return json;
    }

    // ****************************** Map ******************************

    public static HashMap<String, String> parseStringMap(JSONObject json) {
        if (json == null) {
            return null;
        }
        Iterator<String> keys = json.keys();
        HashMap<String, String> map = new HashMap<String, String>(json.length());
        while (keys.hasNext()) {
            final String key = keys.next();
            // Values of any type are kept as text via optString, so {"n": 2} maps n to "2".
            final String value = json.optString(key);
            if (value == null) {
                continue;
            }
            map.put(key, value);
        }
        return map;
    }

    public static JSONObject stringMapToJson(Map<String, String> data) {
        if (data == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }

    public static JSONArray longArrayToJson(long[] values) {
        // An empty array also returns null, so callers cannot tell an empty array from a missing
        // one.
        if (values == null || values.length == 0) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (long v : values) {
            array.put(v);
        }
        return array;
    }

    public static long[] parseLongArray(JSONArray array) {
        if (array == null || array.length() == 0) {
            return null;
        }
        int size = array.length();
        long[] rst = new long[size];
        for (int i = 0; i < size; ++i) {
            // optLong yields 0 for an entry it cannot read as a number, so ["a", 7] becomes {0,
            // 7}.
            rst[i] = array.optLong(i);
        }
        return rst;
    }

    // ****************************** Map ******************************

    public static <T> Map<String, T> parseMap(JSONObject json, JsonParser<T> parser) {
        if (json == null) {
            return null;
        }
        final Iterator<String> keys = json.keys();
        HashMap<String, T> map = new HashMap<String, T>();
        while (keys.hasNext()) {
            String key = keys.next();
            // Only keys whose value is a JSON object are parsed; others are skipped.
            JSONObject j = json.optJSONObject(key);
            if (j == null) {
                continue;
            }
            // The parser result is stored as returned, so a key whose object parses to null still
            // appears with a null value.
            map.put(key, parser.onParse(j));
        }

        return map;
    }

    public static <T> JSONObject toJson(Map<String, T> map, JsonParser<T> parser) {
        if (map == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, T> entry : map.entrySet()) {
                T obj = entry.getValue();
                // Null values and null toJson results leave the key out of the output.
                if (obj == null) {
                    continue;
                }
                JSONObject j = parser.toJson(obj);
                if (j == null) {
                    continue;
                }
                json.put(entry.getKey(), j);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }

    public static <T> Map<String, List<T>> parseMapList(JSONObject json, JsonParser<T> parser) {
        if (json == null) {
            return null;
        }
        Iterator<String> keys = json.keys();
        HashMap<String, List<T>> map = new HashMap<String, List<T>>();
        while (keys.hasNext()) {
            String key = keys.next();
            // Keys whose value is not an array are skipped.
            JSONArray j = json.optJSONArray(key);
            if (j == null) {
                continue;
            }
            // An array whose items all fail still maps to an empty list, because parseList returns
            // null only for null input.
            map.put(key, ParserUtil.parseList(j, parser));
        }
        return map;
    }

    public static <T> JSONObject toListJson(Map<String, List<T>> map, JsonParser<T> parser) {
        if (map == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, List<T>> entry : map.entrySet()) {
                // The List form of toJson returns null only for a null list, so that key is
                // omitted while an empty list becomes [].
                JSONArray j = ParserUtil.toJson(entry.getValue(), parser);
                if (j == null) {
                    continue;
                }
                json.put(entry.getKey(), j);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }

}
