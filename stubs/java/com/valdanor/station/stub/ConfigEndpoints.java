package com.valdanor.station.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.zip.GZIPOutputStream;

/**
 * Endpoints of the config part: the remote-config file service. A config version is published as
 * {"cv": ..., "configs": {key: {"d": value}, ...}}; the full-config download answers it gzipped,
 * with the headers the app reads (md5 of the plain file in hex, cvv) and a base64 SHA256withRSA
 * signature made with this stand-in's own key pair, made on the first download. The app checks the
 * signature against the backend's key built into it, which this stand-in does not hold.
 */
final class ConfigEndpoints {

    private ConfigEndpoints() {
    }

    static void install(final StationServer s) {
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
