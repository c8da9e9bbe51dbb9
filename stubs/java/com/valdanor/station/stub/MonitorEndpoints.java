package com.valdanor.station.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Endpoints of the monitor part: the apm report endpoint the crash, ANR and lag reports are posted
 * to (the "demeton" url of the app's apm url setting, path {@code /cmt/j.webp}). A report is a JSON
 * object {@code {"type", "content": {"id", ...}}}, gzip-compressed when Content-Encoding says so;
 * it is stored in table "apm_reports" under its content id. An {@code "event": "extra_info"} post
 * adds its extras to the report stored under its id. Bodies above {@link #MAX_REPORT_BYTES} are
 * refused with 413, as the app expects of a report that is too large.
 * <p>
 * The log uploader's result report ({@code POST /api/pmm/log} on the log report host): a JSON
 * object with the stored file's address, the outcome message and a checksum, the CRC32 of
 * {@code "timestamp-random"}; a report whose checksum does not match is refused, the others are
 * stored in table "log_upload_reports" under their uuid.
 */
final class MonitorEndpoints {

    static final int MAX_REPORT_BYTES = 4 * 1024 * 1024;

    private MonitorEndpoints() {
    }

    static void install(final StationServer s) {
        installLogReport(s);
        s.route("POST", "/cmt/j.webp", ex -> {
            byte[] body = ex.body();
            if ("gzip".equalsIgnoreCase(ex.header("Content-Encoding"))) {
                body = gunzip(body);
            }
            if (body.length > MAX_REPORT_BYTES) {
                ex.json(413, StationServer.fail(413, "report too large"));
                return;
            }
            JsonObject report = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            if ("extra_info".equals(optString(report, "event"))) {
                JsonObject stored = s.table("apm_reports").get(optString(report, "id"));
                if (stored == null) {
                    ex.json(200, StationServer.fail(40004, "report not found"));
                    return;
                }
                synchronized (stored) {
                    JsonObject extras = stored.has("extras") ? stored.getAsJsonObject("extras") : new JsonObject();
                    for (java.util.Map.Entry<String, JsonElement> e : report.getAsJsonObject("extras").entrySet()) {
                        extras.add(e.getKey(), e.getValue());
                    }
                    stored.add("extras", extras);
                }
                ex.json(200, StationServer.ok(null));
                return;
            }
            JsonObject content = report.has("content") && report.get("content").isJsonObject() ? report.getAsJsonObject("content") : null;
            String id = content != null ? optString(content, "id") : null;
            if (id == null || id.isEmpty()) {
                id = UUID.randomUUID().toString();
            }
            s.table("apm_reports").put(id, report);
            JsonObject result = new JsonObject();
            result.addProperty("id", id);
            ex.json(200, StationServer.ok(result));
        });
    }

    private static void installLogReport(final StationServer s) {
        s.route("POST", "/api/pmm/log", ex -> {
            JsonObject report = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update((report.get("timestamp").getAsLong() + "-" + report.get("random").getAsInt()).getBytes(StandardCharsets.UTF_8));
            if (!report.has("checkSum") || report.get("checkSum").getAsLong() != crc.getValue()) {
                ex.json(400, StationServer.fail(40000, "bad checksum"));
                return;
            }
            String uuid = optString(report, "uuid");
            s.table("log_upload_reports").put(uuid == null || uuid.isEmpty() ? UUID.randomUUID().toString() : uuid, report);
            ex.json(200, StationServer.ok(null));
        });
    }

    private static String optString(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            if (out.size() > MAX_REPORT_BYTES) {
                break;
            }
        }
        return out.toByteArray();
    }
}
