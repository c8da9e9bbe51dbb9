package com.valdanor.station.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Endpoints of the media part: the station's monitor (home's monitor player).
 * <p>
 * Channels live in the table "monitor_channels" by "device_id/channel_id": {device_id, channel_id,
 * channel_name, channel_status, play_type, channel_prompt, stream_seconds}; a channel with no
 * stream_seconds has no stream. Devices in "monitor_devices" by device_id: {device_id, show_initial_button,
 * status, progress, initial_success_text}. Asking a channel's stream (live, playback at a time, playback of an
 * operation) opens a play address in "monitor_play_urls" by url_id; the address serves the stream (its length in
 * X-Content-Duration, seconds) until it is stopped. A parcel's event records are the rows of "monitor_events"
 * {package_id, desc, display, display_time, has_playback}, listed in time order with the parcel of the
 * "packages" table (by package_id, or by waybill_code).
 */
final class MediaEndpoints {

    private static final String STREAM = "/api/orion/vision/stream/";

    private MediaEndpoints() {
    }

    static void install(final StationServer s) {
        s.route("POST", "/api/orion/vision/channel/list", ex -> {
            JsonArray list = new JsonArray();
            int online = 0;
            List<JsonObject> channels = new ArrayList<>(s.table("monitor_channels").values());
            channels.sort((a, b) -> key(a).compareTo(key(b)));
            for (JsonObject c : channels) {
                JsonObject item = c.deepCopy();
                item.remove("stream_seconds");
                list.add(item);
                if (c.has("channel_status") && c.get("channel_status").getAsBoolean()) {
                    online++;
                }
            }
            JsonObject result = new JsonObject();
            result.addProperty("total_count", channels.size());
            result.addProperty("online_count", online);
            result.addProperty("bind_device", !channels.isEmpty());
            result.add("channel_list", list);
            ex.json(200, StationServer.ok(result));
        });
        for (String path : new String[]{"/api/orion/vision/media/play/v2", "/api/orion/vision/media/playback/v2",
                "/api/orion/vision/media/operatePlayback/v2"}) {
            s.route("POST", path, ex -> {
                Map<String, String> params = ex.params();
                JsonObject channel = s.table("monitor_channels").get(params.get("device_id") + "/" + params.get("channel_id"));
                if (channel == null) {
                    ex.json(200, StationServer.fail(40000, "通道不存在"));
                    return;
                }
                if (!channel.has("stream_seconds")) {
                    ex.json(200, StationServer.fail(50001, "该通道暂无视频"));
                    return;
                }
                boolean live = path.endsWith("/play/v2");
                String urlId = UUID.randomUUID().toString().replace("-", "");
                JsonObject url = new JsonObject();
                url.addProperty("url_id", urlId);
                url.addProperty("device_id", params.get("device_id"));
                url.addProperty("channel_id", params.get("channel_id"));
                url.addProperty("quality", params.get("quality"));
                url.addProperty("stream_seconds", channel.get("stream_seconds").getAsInt());
                url.addProperty("stopped", false);
                s.table("monitor_play_urls").put(urlId, url);
                JsonObject result = new JsonObject();
                result.addProperty("url_id", urlId);
                result.addProperty("play_url", s.baseUrl() + STREAM + urlId);
                result.addProperty("duration", live ? 0 : channel.get("stream_seconds").getAsInt());
                ex.json(200, StationServer.ok(result));
            });
        }
        s.route("POST", "/api/orion/vision/media/playStop/v2", ex -> {
            JsonObject url = s.table("monitor_play_urls").get(ex.params().get("url_id"));
            if (url == null) {
                ex.json(200, StationServer.fail(40000, "播放地址不存在"));
                return;
            }
            url.addProperty("stopped", true);
            ex.json(200, StationServer.ok(null));
        });
        s.route("GET", STREAM + "*", ex -> {
            JsonObject url = s.table("monitor_play_urls").get(ex.path.substring(STREAM.length()));
            if (url == null || url.get("stopped").getAsBoolean()) {
                ex.bytes(404, null, new byte[0]);
                return;
            }
            ex.http.getResponseHeaders().set("X-Content-Duration", url.get("stream_seconds").getAsString());
            ex.bytes(200, "video/x-flv", new byte[0]);
        });
        s.route("POST", "/api/orion/vision/eziz/device/support/initial", ex -> {
            JsonObject device = s.table("monitor_devices").get(ex.params().get("device_id"));
            if (device == null) {
                ex.json(200, StationServer.fail(40000, "设备不存在"));
                return;
            }
            ex.json(200, StationServer.ok(device));
        });
        s.route("POST", "/api/orion/vision/package/query/by/id", ex ->
                ex.json(200, records(s, "package_id", ex.params().get("package_id"))));
        s.route("POST", "/api/orion/vision/package/query/by/waybillCode", ex ->
                ex.json(200, records(s, "waybill_code", ex.params().get("waybill_code"))));
    }

    /** The parcel whose field is value, with its event records in time order. */
    private static JsonObject records(StationServer s, String field, String value) {
        JsonObject parcel = null;
        for (JsonObject p : s.table("packages").values()) {
            if (value != null && value.equals(str(p, field))) {
                parcel = p;
            }
        }
        if (parcel == null) {
            return StationServer.fail(40000, "包裹不存在");
        }
        String packageId = str(parcel, "package_id");
        List<JsonObject> events = new ArrayList<>();
        for (JsonObject e : s.table("monitor_events").values()) {
            if (packageId.equals(str(e, "package_id"))) {
                events.add(e);
            }
        }
        events.sort((a, b) -> str(a, "display_time").compareTo(str(b, "display_time")));
        JsonArray list = new JsonArray();
        for (JsonObject e : events) {
            list.add(e);
        }
        JsonObject result = new JsonObject();
        result.addProperty("package_id", Long.parseLong(packageId));
        result.addProperty("package_no", packageId);
        result.addProperty("waybill_code", str(parcel, "waybill_code"));
        result.addProperty("mobile", str(parcel, "mobile"));
        result.addProperty("customer_name", str(parcel, "customer_name"));
        result.addProperty("title", str(parcel, "waybill_code"));
        result.addProperty("subtitle", str(parcel, "wp_name"));
        result.add("records", list);
        return StationServer.ok(result);
    }

    private static String key(JsonObject channel) {
        return str(channel, "device_id") + "/" + str(channel, "channel_id");
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
