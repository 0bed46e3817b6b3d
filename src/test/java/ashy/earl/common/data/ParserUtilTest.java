/*
 * Round-trips a small Point type through ParserUtil's list, array and map helpers using one
 * JsonParser, and checks what is dropped on the way. Each wire value is reparsed from its string
 * form first, so parsing sees plain JSON rather than the objects just built.
 */
package ashy.earl.common.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ParserUtilTest {
    static class Point {
        final int x;
        final String name;

        Point(int x, String name) {
            this.x = x;
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Point && ((Point) o).x == x && ((Point) o).name.equals(name);
        }

        @Override
        public int hashCode() {
            // Hashing on x alone stays consistent with equals, which also compares name.
            return x;
        }
    }

    static final JsonParser<Point> PARSER = new JsonParser<Point>() {
        @Override
        public Point onParse(JSONObject json) {
            return new Point(json.optInt("x"), json.optString("name"));
        }

        @Override
        public JSONObject toJson(Point p) {
            try {
                return new JSONObject().put("x", p.x).put("name", p.name);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Point[] newArray(int size) {
            return new Point[size];
        }
    };

    private final List<Point> mPoints = Arrays.asList(new Point(1, "a"), new Point(2, "b"));

    @Test
    public void listAndArrayRoundTripSkippingNonObjects() throws Exception {
        JSONArray json = ParserUtil.toJson(Arrays.asList(mPoints.get(0), null, mPoints.get(1)),
                PARSER);
        // The null element was skipped, leaving two objects.
        assertEquals(2, json.length());
        // A string and a number now trail the objects; the parse calls below must skip both and
        // still return exactly the two points.
        json.put("junk").put(7);
        JSONArray wire = new JSONArray(json.toString());
        assertEquals(mPoints, ParserUtil.parseList(wire, PARSER));
        Point[] array = ParserUtil.parseArray(wire, PARSER);
        assertArrayEquals(mPoints.toArray(), array);
        assertEquals(Point[].class, array.getClass());

        // With no objects at all parseArray gives null, whereas an empty array gives an empty list
        // and a null array gives a null list.
        assertNull(ParserUtil.parseArray(new JSONArray("[1, \"x\"]"), PARSER));
        assertEquals(0, ParserUtil.parseList(new JSONArray(), PARSER).size());
        assertNull(ParserUtil.parseList(null, PARSER));
    }

    @Test
    public void mapsOfObjectsAndOfListsRoundTrip() throws Exception {
        Map<String, List<Point>> lists = new HashMap<>();
        lists.put("all", mPoints);
        lists.put("none", Arrays.asList());
        JSONObject wire = new JSONObject(ParserUtil.toListJson(lists, PARSER).toString());
        assertEquals(lists, ParserUtil.parseMapList(wire, PARSER));

        Map<String, Point> map = new HashMap<>();
        map.put("one", mPoints.get(0));
        // A null value is left out of the JSON, and the scalar added below is skipped by parseMap,
        // so only one entry comes back.
        map.put("gone", null);
        JSONObject mapJson = new JSONObject(ParserUtil.toJson(map, PARSER).toString());
        mapJson.put("scalar", 3);
        Map<String, Point> back = ParserUtil.parseMap(mapJson, PARSER);
        assertEquals(1, back.size());
        assertEquals(mPoints.get(0), back.get("one"));
    }
}
