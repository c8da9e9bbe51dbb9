package com.valdanor.station.functional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.valdanor.station.entity.StationBaseHttpEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

    /** An entity goes out and comes back the same, under its wire names. */
    @Test
    public void entityRoundTrips() {
        StationBaseHttpEntity entity = new StationBaseHttpEntity();
        entity.success = true;
        entity.errorCode = 7;
        entity.errorMsg = "m";
        String json = JsonUtil.toJson(entity);
        assertTrue(json.contains("\"error_code\":7"));

        StationBaseHttpEntity back = JsonUtil.fromJson(json, StationBaseHttpEntity.class);
        assertTrue(back.success);
        assertEquals(7, back.errorCode);
        assertEquals("m", back.errorMsg);
    }

    /** Reading never throws: empty, null and malformed input give null, lists give an empty list. */
    @Test
    public void badInputGivesNullOrEmpty() {
        assertNull(JsonUtil.fromJson("", StationBaseHttpEntity.class));
        assertNull(JsonUtil.fromJson((String) null, StationBaseHttpEntity.class));
        assertNull(JsonUtil.fromJson("{\"success\":", StationBaseHttpEntity.class));
        Map<String, String> notFlat = JsonUtil.fromJson("{\"a\":{\"b\":1}}", new TypeToken<Map<String, String>>() { }.getType());
        assertNull(notFlat);
        assertTrue(JsonUtil.parseList("oops", StationBaseHttpEntity.class).isEmpty());
    }

    /** Lists, generic types and already-parsed trees. */
    @Test
    public void readsListsTypesAndTrees() {
        List<String> sns = JsonUtil.fromJsonArray("[\"L1\",\"L2\"]", String.class);
        assertEquals(2, sns.size());
        assertEquals("L2", sns.get(1));

        Map<String, String> flat = JsonUtil.fromJson("{\"k\":\"v\"}", new TypeToken<Map<String, String>>() { }.getType());
        assertEquals("v", flat.get("k"));

        StationBaseHttpEntity fromTree = JsonUtil.convert(new JsonParser().parse("{\"errorCode\":3}"), StationBaseHttpEntity.class);
        assertEquals(3, fromTree.errorCode);
        assertNull(JsonUtil.convert(null, StationBaseHttpEntity.class));
    }
}
