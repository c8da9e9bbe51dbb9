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
 * <p>
 * A "v1" channel's stream is asked in steps: the request (live, playback at a time, playback of an operation)
 * opens a stream in "monitor_play_urls" by its stream id, with a token; the play address is asked for with the
 * stream id and token, kept open by the player's heartbeat ("playing_at", when it last came) and stopped.
 * Initialising a device that shows the initial button starts it (status 1, progress 0); each status query
 * then moves it on by half, as the device reports, until it is done (status 2). A send order's event records
 * are the rows of "monitor_events" with its mail_order_sn, listed with the send task of "send_tasks".
 */
final class MediaEndpoints {

    private static final String STREAM = "/api/orion/vision/stream/";

    private MediaEndpoints() {
    }

    static void install(final StationServer s) {
        installMonitorActions(s);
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
                JsonObject channel = streamingChannel(s, ex, params);
                if (channel == null) {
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
            synchronized (device) {
                if (device.has("status") && device.get("status").getAsInt() == 1) {
                    int progress = Math.min(100, (device.has("progress") ? device.get("progress").getAsInt() : 0) + 50);
                    device.addProperty("progress", progress);
                    device.addProperty("status", progress == 100 ? 2 : 1);
                }
                ex.json(200, StationServer.ok(device));
            }
        });
        s.route("POST", "/api/orion/vision/package/query/by/id", ex ->
                ex.json(200, records(s, "package_id", ex.params().get("package_id"))));
        s.route("POST", "/api/orion/vision/package/query/by/waybillCode", ex ->
                ex.json(200, records(s, "waybill_code", ex.params().get("waybill_code"))));
    }

    /**
     * The monitor's other actions: the "v1" channels' stream steps, a device's initialisation, a send order's
     * event records and a parcel's addressee (the record list's eye).
     */
    private static void installMonitorActions(final StationServer s) {
        for (String path : new String[]{"/api/orion/vision/media/play", "/api/orion/vision/media/playback",
                "/api/orion/vision/media/operatePlayback"}) {
            s.route("POST", path, ex -> {
                Map<String, String> params = ex.params();
                JsonObject channel = streamingChannel(s, ex, params);
                if (channel == null) {
                    return;
                }
                String streamId = UUID.randomUUID().toString().replace("-", "");
                String token = UUID.randomUUID().toString().replace("-", "");
                JsonObject stream = new JsonObject();
                stream.addProperty("url_id", streamId);
                stream.addProperty("token", token);
                stream.addProperty("device_id", params.get("device_id"));
                stream.addProperty("channel_id", params.get("channel_id"));
                stream.addProperty("stream_seconds", channel.get("stream_seconds").getAsInt());
                stream.addProperty("stopped", false);
                s.table("monitor_play_urls").put(streamId, stream);
                JsonObject result = new JsonObject();
                result.addProperty("stream_id", streamId);
                result.addProperty("token", token);
                result.addProperty("duration", path.endsWith("/play") ? 0 : channel.get("stream_seconds").getAsInt());
                ex.json(200, StationServer.ok(result));
            });
        }
        s.route("POST", "/api/orion/vision/media/queryPlayUrl", ex -> {
            JsonObject stream = openStream(s, ex.params());
            if (stream == null) {
                ex.json(200, StationServer.fail(40000, "播放地址不存在"));
                return;
            }
            JsonObject result = new JsonObject();
            result.addProperty("play_url", s.baseUrl() + STREAM + str(stream, "url_id"));
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/api/orion/vision/media/playing", ex -> {
            JsonObject stream = openStream(s, ex.params());
            if (stream == null) {
                ex.json(200, StationServer.fail(40000, "播放地址不存在"));
                return;
            }
            stream.addProperty("playing_at", System.currentTimeMillis());
            ex.json(200, StationServer.ok(null));
        });
        s.route("POST", "/api/orion/vision/media/playStop", ex -> {
            JsonObject stream = openStream(s, ex.params());
            if (stream == null) {
                ex.json(200, StationServer.fail(40000, "播放地址不存在"));
                return;
            }
            stream.addProperty("stopped", true);
            ex.json(200, StationServer.ok(null));
        });
        s.route("POST", "/api/orion/vision/eziz/device/initial", ex -> {
            JsonObject device = s.table("monitor_devices").get(ex.params().get("device_id"));
            if (device == null) {
                ex.json(200, StationServer.fail(40000, "设备不存在"));
                return;
            }
            synchronized (device) {
                if (!device.has("show_initial_button") || !device.get("show_initial_button").getAsBoolean()) {
                    ex.json(200, StationServer.fail(40002, "设备无需初始化"));
                    return;
                }
                device.addProperty("show_initial_button", false);
                device.addProperty("status", 1);
                device.addProperty("progress", 0);
            }
            ex.json(200, StationServer.ok("设备" + str(device, "device_id") + "开始初始化，请稍候"));
        });
        s.route("POST", "/api/orion/vision/mailOrder/queryLog", ex -> {
            String sn = ex.params().get("mail_order_sn");
            JsonObject task = null;
            for (JsonObject t : s.table("send_tasks").values()) {
                if (sn != null && sn.equals(str(t, "mail_order_sn"))) {
                    task = t;
                }
            }
            if (task == null) {
                ex.json(200, StationServer.fail(40000, "寄件订单不存在"));
                return;
            }
            JsonObject result = new JsonObject();
            result.addProperty("package_no", sn);
            result.addProperty("waybill_code", str(task, "express_waybill"));
            result.addProperty("mobile", str(task, "phone"));
            result.addProperty("customer_name", str(task, "sender_name"));
            result.addProperty("title", str(task, "express_waybill"));
            result.addProperty("subtitle", str(task, "task_status_desc"));
            result.add("records", eventsOf(s, "mail_order_sn", sn));
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/api/orion/op/package/reverse", ex -> {
            JsonObject parcel = s.table("packages").get(String.valueOf(ex.params().get("package_id")));
            if (parcel == null) {
                ex.json(200, StationServer.fail(40000, "包裹不存在"));
                return;
            }
            JsonObject result = new JsonObject();
            result.addProperty("mobile", str(parcel, "mobile"));
            result.addProperty("customer_name", str(parcel, "customer_name"));
            ex.json(200, StationServer.ok(result));
        });
    }

    /** The channel the params name, if it has video to stream; else answers the failure and gives null. */
    private static JsonObject streamingChannel(StationServer s, StationServer.Exchange ex, Map<String, String> params)
            throws java.io.IOException {
        JsonObject channel = s.table("monitor_channels").get(params.get("device_id") + "/" + params.get("channel_id"));
        if (channel == null) {
            ex.json(200, StationServer.fail(40000, "通道不存在"));
            return null;
        }
        if (!channel.has("stream_seconds")) {
            ex.json(200, StationServer.fail(50001, "该通道暂无视频"));
            return null;
        }
        return channel;
    }

    /** The stream of the stream id whose token matches, while it is not stopped; else null. */
    private static JsonObject openStream(StationServer s, Map<String, String> params) {
        JsonObject stream = s.table("monitor_play_urls").get(String.valueOf(params.get("stream_id")));
        if (stream == null || !str(stream, "token").equals(params.get("token")) || stream.get("stopped").getAsBoolean()) {
            return null;
        }
        return stream;
    }

    /** The event records whose field is value, in time order. */
    private static JsonArray eventsOf(StationServer s, String field, String value) {
        List<JsonObject> events = new ArrayList<>();
        for (JsonObject e : s.table("monitor_events").values()) {
            if (value.equals(str(e, field))) {
                events.add(e);
            }
        }
        events.sort((a, b) -> str(a, "display_time").compareTo(str(b, "display_time")));
        JsonArray list = new JsonArray();
        for (JsonObject e : events) {
            list.add(e);
        }
        return list;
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
