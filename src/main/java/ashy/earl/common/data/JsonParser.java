/*
 * Converts one type to and from JSONObject; newArray builds typed arrays, which generic Java code
 * cannot create by itself.
 */
package ashy.earl.common.data;

import org.json.JSONObject;

/**
 * Maps one type to and from JSONObject for ParserUtil.
 */
public interface JsonParser<T> {
    T onParse(JSONObject json);

    JSONObject toJson(T obj);

    T[] newArray(int size);
}
