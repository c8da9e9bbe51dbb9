package com.valdanor.station.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonSyntaxException;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.station.entity.CommonHttpEntity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JsonCallbackTest {

    private static final String BODY = "{\"success\":true,\"error_code\":0,\"result\":{\"value\":true}}";

    /**
     * The start inits Titan on a pool thread a second after the app, and its service bind posts
     * to the main looper in two steps; a case that ended between them left the second step to the
     * next case's start, where it found no service. Each case ends once Titan has inited.
     */
    @After
    public void waitForTheDeferredTitanInit() throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!Titan.hasInit() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    /** A response body becomes the entity the callback is typed with, and reaches onSuccess. */
    @Test
    public void parsesBodyIntoTypedEntityAndDeliversIt() throws Exception {
        final Object[] got = new Object[2];
        JsonCallback<CommonHttpEntity> callback = new JsonCallback<CommonHttpEntity>() {
            @Override
            public void onSuccess(int code, CommonHttpEntity data) {
                got[0] = code;
                got[1] = data;
            }
        };
        CommonHttpEntity entity = callback.parse(BODY);
        callback.onResult(200, entity, new HashMap<String, String>());

        assertEquals(200, got[0]);
        assertSame(entity, got[1]);
        assertTrue(entity.success);
        assertTrue(entity.result.value);
    }

    /** Error fields come through under both of their wire names. */
    @Test
    public void readsErrorFieldsUnderEitherName() throws Exception {
        JsonCallback<CommonHttpEntity> callback = new JsonCallback<CommonHttpEntity>() { };
        CommonHttpEntity snake = callback.parse("{\"success\":false,\"error_code\":40001,\"error_msg\":\"expired\"}");
        CommonHttpEntity camel = callback.parse("{\"success\":false,\"errorCode\":54001,\"errorMsg\":\"risk\"}");

        assertFalse(snake.success);
        assertEquals(40001, snake.errorCode);
        assertEquals("expired", snake.errorMsg);
        assertEquals(54001, camel.errorCode);
        assertEquals("risk", camel.errorMsg);
    }

    /** String, org.json and generic types, and a subclass that fixes T further up. */
    @Test
    public void resolvesTheTypeArgumentInEachForm() throws Exception {
        assertEquals(BODY, new JsonCallback<String>() { }.parse(BODY));
        JSONObject json = new JsonCallback<JSONObject>() { }.parse(BODY);
        assertTrue(json.getJSONObject("result").getBoolean("value"));

        List<CommonHttpEntity> list = new JsonCallback<List<CommonHttpEntity>>() { }.parse("[" + BODY + "," + BODY + "]");
        assertEquals(2, list.size());
        assertTrue(list.get(1).result.value);

        class Typed extends JsonCallback<CommonHttpEntity> { }
        class Inner extends Typed { }
        assertTrue(new Inner().parse(BODY).success);

        // The callback's other names pass T through their own type parameter.
        assertTrue(new StationHttpCallback<CommonHttpEntity>() { }.parse(BODY).result.value);
    }

    /** Without a type argument nothing can be built: data is null, not a map the caller can't cast. */
    @Test
    @SuppressWarnings("rawtypes")
    public void rawCallbackGetsNullData() throws Exception {
        assertNull(new JsonCallback() { }.parse(BODY));
    }

    /** A body that isn't the entity's JSON fails loudly so the request layer reports it. */
    @Test(expected = JsonSyntaxException.class)
    public void malformedBodyThrows() throws Exception {
        new JsonCallback<CommonHttpEntity>() { }.parse("not json");
    }

    /** onResult hands the headers' values (server_cost) to an override of onResult. */
    @Test
    public void onResultCarriesHeaderValues() {
        final Map<String, String> seen = new HashMap<>();
        JsonCallback<String> callback = new JsonCallback<String>() {
            @Override
            public void onResult(int code, String data, Map<String, String> headers) {
                seen.putAll(headers);
            }
        };
        Map<String, String> headers = new HashMap<>();
        headers.put("server_cost", "12");
        callback.onResult(200, "x", headers);
        assertEquals("12", seen.get("server_cost"));
    }
}
