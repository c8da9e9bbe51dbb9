package com.valdanor.station.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * Endpoints of the home part: sign-in, the account it opens, its password and settings.
 * <p>
 * Accounts live in the table "accounts" by mobile: {uid, mobile, password, name, type, org_code,
 * business_type, status}; {@link #addAccount} puts one there. The password key pair is made when
 * the server starts: the app fetches the public key and sends the password RSA-encrypted
 * (PKCS#1 v1.5, Base64), the server decrypts it and compares it with the stored one. A sign-in
 * issues a token (table "sessions": token to {uid, mobile}); the account info endpoint answers
 * for the token in the AccessToken header, and signing out drops it. Changing the password takes
 * an SMS code (table "verify_codes"), with or without signing in (a forgotten password is reset
 * for the mobile's account); the settings screen lists the rows of table "settings"; a
 * message's detail comes from table "messages" and marks it read.
 */
final class HomeEndpoints {

    private HomeEndpoints() {
    }

    /** Stores an account that can sign in. */
    static JsonObject addAccount(StationServer s, String uid, String mobile, String password, String name, String orgCode) {
        JsonObject a = new JsonObject();
        a.addProperty("uid", uid);
        a.addProperty("mobile", mobile);
        a.addProperty("password", password);
        a.addProperty("name", name);
        a.addProperty("org_code", orgCode);
        a.addProperty("type", 1);
        a.addProperty("business_type", 0);
        a.addProperty("status", 1);
        s.table("accounts").put(mobile, a);
        return a;
    }

    static void install(final StationServer s) {
        final KeyPair keys;
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            keys = gen.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        final String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        // the app asks for it with a GET (LoginApi.postWithHeaders)
        s.route("GET", "/sixers/api/user/getPasswordPublicKey", ex -> ex.json(200, StationServer.ok(publicKey)));
        s.route("POST", "/sixers/api/user/getPasswordPublicKey", ex -> ex.json(200, StationServer.ok(publicKey)));

        s.route("POST", "/sixers/api/user/login", ex -> {
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            String mobile = str(body, "mobile");
            String password;
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
                byte[] sealed = Base64.getMimeDecoder().decode(str(body, "password"));
                password = new String(cipher.doFinal(sealed), StandardCharsets.UTF_8);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                ex.json(200, StationServer.fail(40002, "密码解析失败"));
                return;
            }
            JsonObject account = mobile == null ? null : s.table("accounts").get(mobile);
            if (account == null || !password.equals(str(account, "password"))) {
                ex.json(200, StationServer.fail(40001, "账号或密码错误"));
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            JsonObject session = new JsonObject();
            session.addProperty("uid", str(account, "uid"));
            session.addProperty("mobile", mobile);
            s.table("sessions").put(token, session);
            JsonObject result = new JsonObject();
            result.addProperty("token", token);
            result.addProperty("userId", str(account, "uid"));
            result.addProperty("station_code", str(account, "org_code"));
            ex.json(200, StationServer.ok(result));
        });

        s.route("POST", "/api/orion/ac/account/info", ex -> {
            String token = ex.header("AccessToken");
            JsonObject session = token == null ? null : s.table("sessions").get(token);
            JsonObject account = session == null ? null : s.table("accounts").get(str(session, "mobile"));
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            JsonObject info = new JsonObject();
            info.addProperty("name", str(account, "name"));
            String mobile = str(account, "mobile");
            info.addProperty("un_mosaic_mobile", mobile);
            info.addProperty("mobile", mobile.length() < 7 ? mobile : mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4));
            info.addProperty("org_code", str(account, "org_code"));
            info.add("type", account.get("type"));
            info.add("business_type", account.get("business_type"));
            info.add("status", account.get("status"));
            info.addProperty("pre_account_status", false);
            ex.json(200, StationServer.ok(info));
        });

        // SMS codes (table "verify_codes": mobile to {code, type}); the "SMS" is the table row
        s.route("POST", "/sixers/api/verifyCode/sendVerifyCode", ex -> {
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            String mobile = str(body, "mobile");
            if (mobile == null || !s.table("accounts").containsKey(mobile)) {
                ex.json(200, StationServer.fail(40004, "手机号未注册"));
                return;
            }
            JsonObject code = new JsonObject();
            code.addProperty("code", String.format("%06d", new java.security.SecureRandom().nextInt(1000000)));
            code.add("type", body.get("type"));
            s.table("verify_codes").put(mobile, code);
            ex.json(200, StationServer.ok(null));
        });

        // changing the password of the signed-in account: the code sent to its mobile is checked
        // first on its own, then again with the new password (RSA-encrypted like the sign-in's)
        s.route("POST", "/sixers/api/user/checkVerificationCode4ModifyPassword", ex -> {
            JsonObject account = signedIn(s, ex);
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
            } else if (!codeMatches(s, str(account, "mobile"), str(body, "mobileVerifyCode"))) {
                ex.json(200, StationServer.fail(40005, "短信验证码错误"));
            } else {
                ex.json(200, StationServer.ok(true));
            }
        });
        s.route("POST", "/sixers/api/user/modifyPassword", ex -> {
            JsonObject account = signedIn(s, ex);
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            String mobile = str(account, "mobile");
            if (!codeMatches(s, mobile, str(body, "mobileVerifyCode"))) {
                ex.json(200, StationServer.fail(40005, "短信验证码错误"));
                return;
            }
            String password = decrypt(keys, str(body, "encryptedPassword"));
            if (password == null) {
                ex.json(200, StationServer.fail(40002, "密码解析失败"));
                return;
            }
            account.addProperty("password", password);
            s.table("verify_codes").remove(mobile);
            ex.json(200, StationServer.ok(true));
        });

        // resetting a forgotten password without signing in: the same two steps for the account
        // of the mobile the request names
        s.route("POST", "/sixers/api/user/checkVerificationCode4ModifyPasswordWithoutLogin", ex -> {
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            String mobile = str(body, "mobile");
            if (mobile == null || !s.table("accounts").containsKey(mobile)) {
                ex.json(200, StationServer.fail(40004, "手机号未注册"));
            } else if (!codeMatches(s, mobile, str(body, "mobileVerifyCode"))) {
                ex.json(200, StationServer.fail(40005, "短信验证码错误"));
            } else {
                ex.json(200, StationServer.ok(true));
            }
        });
        s.route("POST", "/sixers/api/user/modifyPasswordWithoutLogin", ex -> {
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            String mobile = str(body, "mobile");
            JsonObject account = mobile == null ? null : s.table("accounts").get(mobile);
            if (account == null) {
                ex.json(200, StationServer.fail(40004, "手机号未注册"));
                return;
            }
            if (!codeMatches(s, mobile, str(body, "mobileVerifyCode"))) {
                ex.json(200, StationServer.fail(40005, "短信验证码错误"));
                return;
            }
            String password = decrypt(keys, str(body, "encryptedPassword"));
            if (password == null) {
                ex.json(200, StationServer.fail(40002, "密码解析失败"));
                return;
            }
            account.addProperty("password", password);
            s.table("verify_codes").remove(mobile);
            ex.json(200, StationServer.ok(true));
        });

        // the settings tree (table "settings": code to {code, name, link_url, has_children,
        // parent_code}): the rows under parent_code, or the top rows when none is given; the
        // signed-in account's other settings (elder mode, transfer notice) are not kept here
        s.route("POST", "/api/orion/basic/app/setting/agg", ex -> {
            if (signedIn(s, ex) == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            String parent = ex.params().get("parent_code");
            com.google.gson.JsonArray rows = new com.google.gson.JsonArray();
            for (JsonObject setting : s.table("settings").values()) {
                String settingParent = str(setting, "parent_code");
                if (parent == null || parent.isEmpty() ? settingParent == null : parent.equals(settingParent)) {
                    rows.add(setting);
                }
            }
            JsonObject result = new JsonObject();
            result.add("basic_setting", rows);
            JsonObject elder = new JsonObject();
            elder.addProperty("elder_mode_support", false);
            result.add("elder_mode", elder);
            JsonObject transact = new JsonObject();
            transact.addProperty("show_transact", false);
            result.add("transact_station", transact);
            ex.json(200, StationServer.ok(result));
        });

        // signing out: the token the request carries stops being valid
        s.route("POST", "/sixers/api/user/logout", ex -> {
            String token = ex.header("AccessToken");
            if (token == null || s.table("sessions").remove(token) == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            ex.json(200, StationServer.ok(true));
        });

        // the device's meta info (secure2.SecureHttpCallUtil): an id the server knows is kept, else
        // a new one is issued and remembered (table "devices"); answered bare, not in the envelope
        s.route("POST", "/api/secure/meta/info", ex -> {
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            String pddId = str(body, "pdd_id");
            if (pddId == null || !s.table("devices").containsKey(pddId)) {
                pddId = UUID.randomUUID().toString().replace("-", "");
            }
            JsonObject device = new JsonObject();
            device.addProperty("scene", str(body, "scene"));
            device.addProperty("secure_info", str(body, "secure_info"));
            s.table("devices").put(pddId, device);
            JsonObject meta = new JsonObject();
            meta.addProperty("pdd_id", pddId);
            meta.addProperty("server_time", System.currentTimeMillis());
            meta.add("ext_data", new JsonObject());
            ex.json(200, meta);
        });

        // a message's detail (table "messages": id to {id, announcement, title, gmt_create,
        // process_type, process_title, process_params, attachment_vos, read_status}): the message
        // of that id and kind (announcement 1, else 0), marked read once it is fetched
        s.route("POST", "/api/orion/basic/message/detail", ex -> {
            java.util.Map<String, String> params = ex.params();
            JsonObject message = s.table("messages").get(String.valueOf(params.get("id")));
            String announcement = params.get("announcement") == null ? "0" : params.get("announcement");
            String kind = message == null || str(message, "announcement") == null ? "0" : str(message, "announcement");
            if (message == null || !kind.equals(announcement)) {
                ex.json(200, StationServer.fail(40004, "message not found"));
                return;
            }
            synchronized (message) {
                message.addProperty("read_status", 1);
            }
            ex.json(200, StationServer.ok(message));
        });

        // the reports sent after a sign-in: kept by the signed-in token
        StationServer.Handler report = ex -> {
            JsonObject r = new JsonObject();
            r.addProperty("path", ex.path);
            r.addProperty("token", ex.header("AccessToken"));
            r.addProperty("body", ex.bodyText());
            s.table("login_reports").put(UUID.randomUUID().toString(), r);
            ex.json(200, StationServer.ok(null));
        };
        s.route("POST", "/api/orion/basic/login/sync", report);
        s.route("POST", "/api/orion/basic/device/sync", report);
    }

    /** The password the app sealed with the server's public key (Base64), or null when it does not open. */
    private static String decrypt(KeyPair keys, String sealedBase64) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            byte[] sealed = Base64.getMimeDecoder().decode(sealedBase64);
            return new String(cipher.doFinal(sealed), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    /** The account whose token the request carries (AccessToken header), or null. */
    private static JsonObject signedIn(StationServer s, StationServer.Exchange ex) {
        String token = ex.header("AccessToken");
        JsonObject session = token == null ? null : s.table("sessions").get(token);
        return session == null ? null : s.table("accounts").get(str(session, "mobile"));
    }

    private static boolean codeMatches(StationServer s, String mobile, String code) {
        JsonObject sent = mobile == null ? null : s.table("verify_codes").get(mobile);
        return sent != null && code != null && code.equals(str(sent, "code"));
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
