package com.valdanor.station.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.WireFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Endpoints of the config part: the remote-config file service. A config version is published as
 * {"cv": ..., "configs": {key: {"d": value}, ...}}; the full-config download answers it gzipped,
 * with the headers the app reads (md5 of the plain file in hex, cvv) and a base64 SHA256withRSA
 * signature made with this stand-in's own key pair, made on the first download. The app checks the
 * signature against the backend's key built into it, which this stand-in does not hold.
 * <p>
 * The PMM report endpoints ({@code POST /api/pmm/api|page|static|defined|front_err|front_log} on
 * the report host): a gzipped protobuf report group (the app's CacheProto.CacheGroup: kind, start
 * time, level, end time, title, summary, extras and its entries). A group whose end time is not
 * the CRC32 of {@code "startTime-level"} is refused; the others are stored in table
 * "pmm_reports" under a new id: the path, the group's fields and each entry's id, type code,
 * time, headers, labels and long items.
 * <p>
 * Device grading (minos): {@code POST .../device_score/publish} stores, per task id, the scores
 * the backend holds for this device model ({"task_id", "model_score", "model_average_result"},
 * and optionally "thresholds": ascending task results, a device's score being how many of them
 * its result reaches); {@code POST .../device_score/mapping} answers the app's tasks (with and
 * without a local result) from that table: code 1000 with the scores for a known task, 1002 (no
 * mapping) for an unknown one.
 */
final class ConfigEndpoints {

    private ConfigEndpoints() {
    }

    static void install(final StationServer s) {
        installPmmReports(s);
        installDeviceScores(s);
        final KeyPair[] keys = new KeyPair[1];
        s.route("POST", "/api/one/mobile_config/publish", ex -> {
            JsonObject config = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            s.table("configs").put(config.get("cv").getAsString(), config);
            ex.json(200, StationServer.ok(config.get("cv").getAsString()));
        });
        s.route("GET", "/api/one/mobile_config/fulldose", ex -> {
            String cv = ex.query().get("cv");
            JsonObject config = cv == null ? null : s.table("configs").get(cv);
            if (config == null) {
                ex.json(404, StationServer.fail(404, "no config version " + cv));
                return;
            }
            JsonObject file = new JsonObject();
            file.add("configs", config.get("configs"));
            byte[] plain = file.toString().getBytes(StandardCharsets.UTF_8);
            byte[] body = gzip(plain);
            ex.http.getResponseHeaders().set("x-cos-meta-config-m", hex(digest(plain)));
            ex.http.getResponseHeaders().set("x-cos-meta-config-cvv", cv);
            synchronized (keys) {
                if (keys[0] == null) {
                    keys[0] = newKeyPair();
                }
            }
            ex.http.getResponseHeaders().set("x-cos-meta-config-ms", java.util.Base64.getEncoder().encodeToString(sign(keys[0], body)));
            ex.bytes(200, "application/octet-stream", body);
        });
    }

    private static void installPmmReports(final StationServer s) {
        StationServer.Handler report = ex -> {
            JsonObject group = readGroup(gunzip(ex.body()));
            CRC32 crc = new CRC32();
            crc.update((group.get("start_time").getAsLong() + "-" + group.get("level").getAsInt()).getBytes(StandardCharsets.UTF_8));
            if (group.get("end_time").getAsLong() != crc.getValue()) {
                ex.json(400, StationServer.fail(40000, "bad checksum"));
                return;
            }
            group.addProperty("path", ex.path);
            String id = UUID.randomUUID().toString();
            s.table("pmm_reports").put(id, group);
            JsonObject result = new JsonObject();
            result.addProperty("id", id);
            ex.json(200, StationServer.ok(result));
        };
        for (String path : new String[]{"api", "page", "static", "defined", "front_err", "front_log"}) {
            s.route("POST", "/api/pmm/" + path, report);
        }
    }

    private static void installDeviceScores(final StationServer s) {
        s.route("POST", "/api/one-gateway-client/zone/v2/device_score/publish", ex -> {
            JsonObject score = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            s.table("device_scores").put(score.get("task_id").getAsString(), score);
            ex.json(200, StationServer.ok(null));
        });
        s.route("POST", "/api/one-gateway-client/zone/v2/device_score/mapping", ex -> {
            JsonObject request = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            JsonArray scores = new JsonArray();
            if (request.has("tasks_with_result")) {
                for (com.google.gson.JsonElement task : request.getAsJsonArray("tasks_with_result")) {
                    JsonObject t = task.getAsJsonObject();
                    scores.add(mapScore(s, t.get("task_id").getAsString(), t.get("task_result").getAsFloat()));
                }
            }
            if (request.has("tasks_without_result")) {
                for (com.google.gson.JsonElement task : request.getAsJsonArray("tasks_without_result")) {
                    scores.add(mapScore(s, task.getAsString(), null));
                }
            }
            JsonObject body = new JsonObject();
            body.add("tasks_score", scores);
            ex.json(200, body);
        });
    }

    private static JsonObject mapScore(StationServer s, String taskId, Float result) {
        JsonObject known = s.table("device_scores").get(taskId);
        JsonObject score = new JsonObject();
        score.addProperty("task_id", taskId);
        if (known == null) {
            score.addProperty("code", 1002);
            return score;
        }
        score.addProperty("code", 1000);
        score.add("model_score", known.get("model_score"));
        if (known.has("model_average_result")) {
            score.add("model_average_result", known.get("model_average_result"));
        }
        if (result != null && known.has("thresholds")) {
            int deviceScore = 0;
            for (com.google.gson.JsonElement threshold : known.getAsJsonArray("thresholds")) {
                if (result >= threshold.getAsFloat()) {
                    deviceScore++;
                }
            }
            score.addProperty("device_score", deviceScore);
        }
        return score;
    }

    /** CacheGroup: 1 kind, 2 start_time, 3 level, 4 end_time, 5 title, 6 summary, 7 extras, 8 items. */
    private static JsonObject readGroup(byte[] data) throws IOException {
        CodedInputStream in = CodedInputStream.newInstance(data);
        JsonObject group = new JsonObject();
        group.addProperty("kind", 0);
        group.addProperty("start_time", 0L);
        group.addProperty("level", 0);
        group.addProperty("end_time", 0L);
        JsonObject extras = new JsonObject();
        JsonArray items = new JsonArray();
        int tag;
        while ((tag = in.readTag()) != 0) {
            switch (WireFormat.getTagFieldNumber(tag)) {
                case 1: group.addProperty("kind", in.readInt32()); break;
                case 2: group.addProperty("start_time", in.readInt64()); break;
                case 3: group.addProperty("level", in.readInt32()); break;
                case 4: group.addProperty("end_time", in.readInt64()); break;
                case 5: group.addProperty("title", in.readString()); break;
                case 6: group.addProperty("summary", in.readString()); break;
                case 7: readMapEntry(in.readBytes().toByteArray(), extras); break;
                case 8: items.add(readEntry(in.readBytes().toByteArray())); break;
                default: in.skipField(tag);
            }
        }
        group.add("extras", extras);
        group.add("items", items);
        return group;
    }

    /** CacheEntry: 1 page_number, 2 count (type code), 3 cursor (report id), 4 timestamp, 5 headers, 6 labels, 7 items. */
    private static JsonObject readEntry(byte[] data) throws IOException {
        CodedInputStream in = CodedInputStream.newInstance(data);
        JsonObject entry = new JsonObject();
        JsonObject headers = new JsonObject();
        JsonObject labels = new JsonObject();
        JsonObject items = new JsonObject();
        int tag;
        while ((tag = in.readTag()) != 0) {
            switch (WireFormat.getTagFieldNumber(tag)) {
                case 1: entry.addProperty("page_number", in.readInt32()); break;
                case 2: entry.addProperty("count", in.readInt32()); break;
                case 3: entry.addProperty("cursor", in.readString()); break;
                case 4: entry.addProperty("timestamp", in.readInt64()); break;
                case 5: readMapEntry(in.readBytes().toByteArray(), headers); break;
                case 6: readMapEntry(in.readBytes().toByteArray(), labels); break;
                case 7: readLongListEntry(in.readBytes().toByteArray(), items); break;
                default: in.skipField(tag);
            }
        }
        entry.add("headers", headers);
        entry.add("labels", labels);
        entry.add("items", items);
        return entry;
    }

    /** A map<string, LongList> entry: 1 key, 2 value (LongList: 1 repeated int64 values). */
    private static void readLongListEntry(byte[] data, JsonObject into) throws IOException {
        CodedInputStream in = CodedInputStream.newInstance(data);
        String key = "";
        JsonArray values = new JsonArray();
        int tag;
        while ((tag = in.readTag()) != 0) {
            switch (WireFormat.getTagFieldNumber(tag)) {
                case 1: key = in.readString(); break;
                case 2:
                    CodedInputStream list = CodedInputStream.newInstance(in.readBytes().toByteArray());
                    int valueTag;
                    while ((valueTag = list.readTag()) != 0) {
                        if (WireFormat.getTagFieldNumber(valueTag) == 1) {
                            values.add(list.readInt64());
                        } else {
                            list.skipField(valueTag);
                        }
                    }
                    break;
                default: in.skipField(tag);
            }
        }
        into.add(key, values);
    }

    /** A map<string, string> entry: 1 key, 2 value. */
    private static void readMapEntry(byte[] data, JsonObject into) throws IOException {
        CodedInputStream in = CodedInputStream.newInstance(data);
        String key = "";
        String value = "";
        int tag;
        while ((tag = in.readTag()) != 0) {
            switch (WireFormat.getTagFieldNumber(tag)) {
                case 1: key = in.readString(); break;
                case 2: value = in.readString(); break;
                default: in.skipField(tag);
            }
        }
        into.addProperty(key, value);
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sign(KeyPair keys, byte[] data) throws IOException {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keys.getPrivate());
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static byte[] digest(byte[] data) throws IOException {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(data);
        }
        return out.toByteArray();
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
