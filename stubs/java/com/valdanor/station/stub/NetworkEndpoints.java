package com.valdanor.station.stub;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the backend stand-in (see StationServer): the endpoints that the network part's own code
 * calls. Parcels live in table "packages" (id = package_id) with the backend's field names.
 */
final class NetworkEndpoints {

    private NetworkEndpoints() {
    }

    static void install(final StationServer s) {
        // parcel lookup by waybill code
        s.route("POST", "/api/orion/op/package/wb", ex -> {
            String waybill = ex.params().get("waybill_code");
            JsonObject found = findBy(s, "waybill_code", waybill);
            ex.json(200, found != null ? StationServer.ok(found) : StationServer.fail(40004, "package not found"));
        });
        // the addressee's full data of one parcel
        s.route("POST", "/api/orion/op/package/reverse/v2", ex -> {
            JsonObject p = s.table("packages").get(String.valueOf(ex.params().get("package_id")));
            if (p == null) {
                ex.json(200, StationServer.fail(40004, "package not found"));
                return;
            }
            JsonObject r = new JsonObject();
            for (String k : new String[]{"mobile", "customer_name", "waybill_code"}) {
                if (p.has(k)) {
                    r.add(k, p.get(k));
                }
            }
            ex.json(200, StationServer.ok(r));
        });
        // edit a parcel: by package_id (JSON, PUT) or site_order_sn (form)
        StationServer.Handler edit = ex -> {
            Map<String, String> params = ex.params();
            String id = params.containsKey("package_id") ? params.get("package_id") : params.get("site_order_sn");
            if (!params.containsKey("package_id") && id != null && s.table("rural_orders").containsKey(id)) {
                RuralEndpoints.modifyOrder(s, ex, params); // a village station's order
                return;
            }
            JsonObject p = id == null ? null : s.table("packages").get(id);
            if (p == null) {
                ex.json(200, StationServer.fail(40004, "package not found"));
                return;
            }
            String[][] fields = {{"wp_name", "wp_name"}, {"wp_code", "wp_code"}, {"user_name", "customer_name"},
                    {"mobile", "mobile"}, {"remark", "remark"}, {"device", "comment"}, {"new_package_type", "package_type"}};
            synchronized (p) {
                for (String[] f : fields) {
                    if (params.containsKey(f[0])) {
                        p.addProperty(f[1], params.get(f[0]));
                    }
                }
            }
            ex.json(200, StationServer.ok(null));
        };
        s.route("PUT", "/api/orion/op/package/edit", edit);
        s.route("POST", "/logistics/codelivery/package_manage/modify", edit);

        // files: PUT/POST stores the body, GET/HEAD serves it with Range; /cdn/ serves the same store
        StationServer.Handler store = ex -> {
            String name = ex.path.substring(ex.path.indexOf('/', 1) + 1);
            s.files().put(name, ex.body());
            JsonObject r = new JsonObject();
            r.addProperty("url", s.baseUrl() + "/files/" + name);
            r.addProperty("size", ex.body().length);
            ex.json(200, StationServer.ok(r));
        };
        s.route("PUT", "/files/*", store);
        s.route("POST", "/files/*", store);
        StationServer.Handler serve = ex -> serveFile(s, ex, ex.path.substring(ex.path.indexOf('/', 1) + 1));
        s.route("GET", "/files/*", serve);
        s.route("HEAD", "/files/*", serve);
        s.route("GET", "/cdn/*", serve);
        s.route("HEAD", "/cdn/*", serve);

        // upload: a signature, then the file (multipart) stored against it
        StationServer.Handler signature = ex -> {
            String sign = UUID.randomUUID().toString().replace("-", "");
            JsonObject row = new JsonObject();
            row.addProperty("signature", sign);
            s.table("upload_signatures").put(sign, row);
            JsonObject r = new JsonObject();
            r.addProperty("signature", sign);
            ex.json(200, StationServer.ok(r));
        };
        for (String p : new String[]{"/image/signature", "/file/signature", "/api/galerie/image/signature",
                "/api/galerie/file/signature", "/api/galerie/public/signature", "/general_auth/get_signature"}) {
            s.route("POST", p, signature);
        }
        // the station's upload config of a scene: the bucket tag its files go to (kept per scene
        // in "upload_configs"), no own endpoint (uploads sign and go to the upload host)
        s.route("POST", "/api/orion/op/file/upload/config", ex -> {
            JsonObject config = sceneUploadConfig(s, ex, true);
            if (config != null) {
                ex.json(200, StationServer.ok(config));
            }
        });
        StationServer.Handler upload = ex -> {
            Map<String, byte[]> parts = ex.isMultipart() ? ex.multipart() : null;
            Map<String, String> form = ex.params();
            // images send the signature as upload_sign, files as sign
            String signField = parts != null ? (parts.containsKey("upload_sign") ? "upload_sign" : "sign")
                    : (form.containsKey("upload_sign") ? "upload_sign" : "sign");
            String sign = parts != null && parts.containsKey(signField)
                    ? new String(parts.get(signField), StandardCharsets.UTF_8) : form.get(signField);
            // or, with no signature, the token mode: a bucket tag and the session's AccessToken
            if (sign == null ? !tokenUpload(s, ex, parts != null ? text(parts, "bucket_tag") : form.get("bucket_tag"))
                    : s.table("upload_signatures").remove(sign) == null) {
                ex.json(403, StationServer.fail(40003, "bad upload_sign"));
                return;
            }
            byte[] data = null;
            String fileName = "upload";
            if (parts != null) {
                for (Map.Entry<String, byte[]> e : parts.entrySet()) {
                    if (e.getKey().contains("#")) {
                        data = e.getValue();
                        fileName = e.getKey().substring(e.getKey().indexOf('#') + 1);
                        fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
                    }
                }
            }
            if (data == null) {
                ex.json(400, StationServer.fail(40000, "no file"));
                return;
            }
            String name = UUID.randomUUID().toString().replace("-", "") + "/" + fileName;
            s.files().put(name, data);
            JsonObject r = new JsonObject();
            r.addProperty("url", s.baseUrl() + "/files/" + name);
            r.addProperty("etag", md5(data));
            r.addProperty("size", data.length);
            ex.json(200, r);
        };
        for (String p : new String[]{"/v4/store_image", "/v3/store_image", "/v2/general_file", "/general_file"}) {
            s.route("POST", p, upload);
            s.route("POST", "/api/galerie" + p, upload);
        }

        // split upload of a large file: init opens a session (keyed by the upload signature, or a
        // new split sign for token and video uploads), parts are stored by number, complete joins
        // them in order into one stored file
        final Map<String, java.util.TreeMap<Integer, byte[]>> splitParts = new java.util.concurrent.ConcurrentHashMap<>();
        final Map<String, String> splitNames = new java.util.concurrent.ConcurrentHashMap<>();
        StationServer.Handler splitInit = ex -> {
            Map<String, String> body = ex.params();
            String sign = body.get("upload_sign");
            if (sign != null ? !s.table("upload_signatures").containsKey(sign) : body.get("sign") == null && !tokenUpload(s, ex, body.get("bucket_tag"))) {
                ex.json(403, StationServer.fail(40003, "bad upload_sign"));
                return;
            }
            String session = sign != null ? sign : UUID.randomUUID().toString().replace("-", "");
            splitParts.put(session, new java.util.TreeMap<Integer, byte[]>());
            String name = body.get("file_name");
            splitNames.put(session, name == null || name.isEmpty() ? "upload" : name);
            JsonObject r = new JsonObject();
            r.addProperty("success", true);
            r.addProperty("sign", session);
            ex.json(200, r);
        };
        StationServer.Handler splitPart = ex -> {
            Map<String, byte[]> parts = ex.multipart();
            String session = text(parts, parts.containsKey("upload_sign") ? "upload_sign" : "sign");
            java.util.TreeMap<Integer, byte[]> stored = session == null ? null : splitParts.get(session);
            String number = text(parts, parts.containsKey("part_num1") ? "part_num1" : "part_num");
            byte[] data = null;
            for (Map.Entry<String, byte[]> e : parts.entrySet()) {
                if (e.getKey().contains("#")) {
                    data = e.getValue();
                }
            }
            if (stored == null || number == null || data == null) {
                ex.json(400, StationServer.fail(40000, "bad part"));
                return;
            }
            int n = Integer.parseInt(number.trim());
            synchronized (stored) {
                stored.put(n, data);
            }
            JsonObject r = new JsonObject();
            com.google.gson.JsonArray list = new com.google.gson.JsonArray();
            list.add(n);
            r.add("uploaded_part_num_list", list);
            r.addProperty("uploaded_part_num", n);
            ex.json(200, r);
        };
        StationServer.Handler splitComplete = ex -> {
            Map<String, String> body = ex.params();
            String session = body.get("upload_sign") != null ? body.get("upload_sign") : body.get("sign");
            java.util.TreeMap<Integer, byte[]> stored = session == null ? null : splitParts.remove(session);
            if (stored == null || stored.isEmpty()) {
                ex.json(400, StationServer.fail(40000, "no parts"));
                return;
            }
            java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
            synchronized (stored) {
                for (byte[] part : stored.values()) {
                    all.write(part);
                }
            }
            s.table("upload_signatures").remove(session);
            String name = UUID.randomUUID().toString().replace("-", "") + "/" + splitNames.remove(session);
            s.files().put(name, all.toByteArray());
            JsonObject r = new JsonObject();
            r.addProperty("download_url", s.baseUrl() + "/files/" + name);
            r.addProperty("url", s.baseUrl() + "/files/" + name);
            ex.json(200, r);
        };
        for (String p : new String[]{"/api/galerie/cos_large_file/", "/api/galerie/large_file/v2/",
                "/api/galerie/large_file/v1/video/"}) {
            s.route("POST", p + "upload_init", splitInit);
            s.route("POST", p + "upload_part", splitPart);
            s.route("POST", p + "upload_complete", splitComplete);
        }

        // long link: the connection stays open and carries pushed messages, one per line
        s.route("GET", "/longlink/connect", ex -> {
            String uid = ex.query().get("uid");
            s.stream(ex, uid == null ? "" : uid);
        });
        // a backend push: a raw gateway line ("message"), or one business message (biz_type, msg_id,
        // payload text) packed as the gateway sends it: {"biz_type", "list": [{"msgid", "payload"
        // (Base64), "timestamp"}]}
        s.route("POST", "/longlink/push", ex -> {
            Map<String, String> params = ex.params();
            String line = params.get("message");
            if (params.containsKey("biz_type")) {
                JsonObject msg = new JsonObject();
                msg.addProperty("msgid", params.containsKey("msg_id") ? params.get("msg_id") : UUID.randomUUID().toString());
                String payload = params.containsKey("payload") ? params.get("payload") : "";
                msg.addProperty("payload", java.util.Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8)));
                msg.addProperty("timestamp", System.currentTimeMillis());
                com.google.gson.JsonArray list = new com.google.gson.JsonArray();
                list.add(msg);
                JsonObject item = new JsonObject();
                item.addProperty("biz_type", Integer.parseInt(params.get("biz_type")));
                item.add("list", list);
                line = item.toString();
            }
            if (line == null || params.get("uid") == null) {
                ex.json(400, StationServer.fail(40000, "uid and message or biz_type needed"));
                return;
            }
            s.push(params.get("uid"), line);
            ex.json(200, StationServer.ok(null));
        });
    }

    /**
     * The upload config of the request's scene, kept per scene in "upload_configs": a scene asked
     * for the first time gets the bucket tag "station_" + scene (and, withEndpoint, an empty
     * endpoint). Null when the request names no scene, the failure answered already.
     */
    static JsonObject sceneUploadConfig(StationServer s, StationServer.Exchange ex, boolean withEndpoint) throws IOException {
        String scene = ex.params().get("scene");
        if (scene == null || scene.isEmpty()) {
            ex.json(200, StationServer.fail(40000, "scene needed"));
            return null;
        }
        JsonObject config = s.table("upload_configs").get(scene);
        if (config == null) {
            config = new JsonObject();
            config.addProperty("tag", "station_" + scene);
            if (withEndpoint) {
                config.addProperty("endpoint", "");
            }
            s.table("upload_configs").put(scene, config);
        }
        return config;
    }

    private static JsonObject findBy(StationServer s, String field, String value) {
        if (value == null) {
            return null;
        }
        for (JsonObject p : s.table("packages").values()) {
            if (p.has(field) && value.equals(p.get(field).getAsString())) {
                return p;
            }
        }
        return null;
    }

    private static void serveFile(StationServer s, StationServer.Exchange ex, String name) throws IOException {
        byte[] data = s.files().get(name);
        if (data == null) {
            ex.json(404, StationServer.fail(404, "no such file"));
            return;
        }
        ex.http.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.http.getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
        String range = ex.header("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", 2);
            long start = se[0].isEmpty() ? data.length - Long.parseLong(se[1]) : Long.parseLong(se[0]);
            long end = se[0].isEmpty() || se[1].isEmpty() ? data.length - 1 : Math.min(Long.parseLong(se[1]), data.length - 1);
            if (start < 0 || start >= data.length || end < start) {
                ex.http.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                ex.bytes(416, null, new byte[0]);
                return;
            }
            byte[] part = new byte[(int) (end - start + 1)];
            System.arraycopy(data, (int) start, part, 0, part.length);
            ex.http.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            ex.bytes(206, "application/octet-stream", part);
            return;
        }
        ex.bytes(200, "application/octet-stream", data);
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A token-mode upload (no signature): a bucket tag, and an AccessToken of a live session ("sessions"). */
    private static boolean tokenUpload(StationServer s, StationServer.Exchange ex, String bucketTag) {
        String token = ex.header("AccessToken");
        return bucketTag != null && token != null && s.table("sessions").containsKey(token);
    }

    /** A text field of a multipart body, or null. */
    private static String text(Map<String, byte[]> parts, String name) {
        byte[] v = parts.get(name);
        return v == null ? null : new String(v, StandardCharsets.UTF_8);
    }

}
