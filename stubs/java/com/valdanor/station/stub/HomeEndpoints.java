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
 * message's detail comes from table "messages" and marks it read. The mine tab reads the
 * account's info and entries, its account manager (table "station_bd") and a page's popups
 * (table "popups"); a token is refreshed for a new one. Feedback is filed under a function
 * (tables "feedback_functions", "feedbacks"). The home screen's menu tiles are the rows of table
 * "home_menus".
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
        installHomePopups(s);
        installHomeActions(s);
        installChat(s);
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
            JsonObject imageCheck = account == null ? null : imageCheck(s, ex, account);
            if (imageCheck != null) {
                ex.json(200, imageCheck);
                return;
            }
            if (account == null || !password.equals(str(account, "password"))) {
                failedSignIn(account);
                // not 40001: the app takes that code as "signed out" on any call (HttpRequestBuilder)
                ex.json(200, StationServer.fail(40006, "账号或密码错误"));
                return;
            }
            account.remove("failed_sign_ins");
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
            // no mobile given (the mobile change's code): the signed-in account's own mobile
            mobile = mobile == null && signedIn(s, ex) != null ? str(signedIn(s, ex), "mobile") : mobile;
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

        // changing the signed-in account's mobile: asked first whether it may change (no mobile
        // given), then the code sent to its mobile is checked on its own, then the change page
        // sends the new mobile with that code (oldVerificationCode); the account is kept under it
        s.route("POST", "/sixers/api/user/modifyMobile/checkVerificationCode", ex -> {
            JsonObject account = signedIn(s, ex);
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
            } else if (!codeMatches(s, str(account, "mobile"), str(body, "verificationCode"))) {
                // the code dialog (BindAccountByTelDialog) reads the /sixers/ message as "errorMsg"
                ex.json(200, sixersFail(40005, "短信验证码错误"));
            } else {
                ex.json(200, StationServer.ok(true));
            }
        });
        s.route("POST", "/api/orion/ac/station/info/mobile/update", ex -> {
            JsonObject account = signedIn(s, ex);
            java.util.Map<String, String> params = ex.params();
            String mobile = params.get("mobile");
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            if (mobile == null) {
                ex.json(200, StationServer.ok(true));
                return;
            }
            String old = str(account, "mobile");
            if (!codeMatches(s, old, params.get("oldVerificationCode"))) {
                ex.json(200, StationServer.fail(40005, "短信验证码错误"));
                return;
            }
            synchronized (s.table("accounts")) {
                if (s.table("accounts").containsKey(mobile)) {
                    ex.json(200, StationServer.fail(40007, "该手机号已绑定其他账号"));
                    return;
                }
                account.addProperty("mobile", mobile);
                s.table("accounts").remove(old);
                s.table("accounts").put(mobile, account);
            }
            for (JsonObject session : s.table("sessions").values()) {
                if (old.equals(str(session, "mobile"))) {
                    session.addProperty("mobile", mobile);
                }
            }
            s.table("verify_codes").remove(old);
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
            JsonObject account = signedIn(s, ex);
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            String parent = ex.params().get("parent_code");
            com.google.gson.JsonArray rows = new com.google.gson.JsonArray();
            for (JsonObject setting : s.table("settings").values()) {
                String settingParent = str(setting, "parent_code");
                if (parent == null || parent.isEmpty() ? settingParent == null : parent.equals(settingParent)) {
                    rows.add(withAccount(setting, account));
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

        // the home screen's aggregate: its menu tiles, the rows of table "home_menus" (id to {name,
        // icon, type, link_url}) in id order; a tile of no special type opens its link_url
        s.route("POST", "/api/orion/op/home/agg", ex -> {
            if (signedIn(s, ex) == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            com.google.gson.JsonArray menus = new com.google.gson.JsonArray();
            for (String id : new java.util.TreeSet<>(s.table("home_menus").keySet())) {
                menus.add(s.table("home_menus").get(id));
            }
            JsonObject result = new JsonObject();
            result.add("menu_list", menus);
            // the target card's 待处理工单: the station's tickets (table "tickets", by station_code)
            // still "open", not yet answered by it; listed only while there are any
            com.google.gson.JsonArray todos = new com.google.gson.JsonArray();
            String code = String.valueOf(str(signedIn(s, ex), "org_code"));
            long open = s.table("tickets").values().stream()
                    .filter(t -> code.equals(str(t, "station_code")) && "open".equals(str(t, "status"))).count();
            if (open > 0) {
                JsonObject item = new JsonObject();
                item.addProperty("name", "待处理工单");
                item.addProperty("count", String.valueOf(open));
                todos.add(item);
            }
            result.add("todo_list", todos);
            // the hand-out page shows the pickup tasks while addressees have asked for parcels
            result.addProperty("show_pickup_task", OutboundEndpoints.hasPickupTasks(s));
            // a station with self-post (its account's "self_post": {name, guide_background_image_url})
            // gets it in ext_info, which names the home screen's send tab
            JsonObject station = signedIn(s, ex);
            if (station != null && station.has("self_post")) {
                JsonObject ext = new JsonObject();
                ext.add("self_post", station.get("self_post").deepCopy());
                result.add("ext_info", ext);
            }
            // the need-contact entry: the parcels waiting for contact (as installContact lists them)
            int waiting = 0;
            for (JsonObject card : contactCards(s, false)) {
                waiting += card.getAsJsonArray("communicates").size();
            }
            if (waiting > 0) {
                JsonObject todo = new JsonObject();
                todo.addProperty("name", "待电联包裹");
                todo.addProperty("count", String.valueOf(waiting));
                todo.addProperty("link_url", "station_communicated");
                result.add("communicated_todo", todo);
            }
            ex.json(200, StationServer.ok(result));
        });

        // the station's op config (table "op_configs": station code to its config, e.g. the
        // waybill rules "pdd_waybill_regular" as the app's whitebox decrypts them, with their
        // "offset"), read by the home screen at open; a station with none stored gets an empty one
        s.route("POST", "/api/orion/op/config/query", ex -> {
            JsonObject account = signedIn(s, ex);
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            JsonObject config = s.table("op_configs").get(str(account, "org_code"));
            ex.json(200, StationServer.ok(config == null ? new JsonObject() : config.deepCopy()));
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

        // a new token for the one the request carries (switching accounts, periodic refresh): the
        // old one stays valid for the calls already under way with it (the start refreshes while
        // the home screen loads)
        s.route("POST", "/sixers/api/token/refreshToken", ex -> {
            String old = ex.header("AccessToken");
            JsonObject session = old == null ? null : s.table("sessions").get(old);
            JsonObject account = session == null ? null : s.table("accounts").get(str(session, "mobile"));
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            s.table("sessions").put(token, session);
            JsonObject result = new JsonObject();
            result.addProperty("token", token);
            result.addProperty("userId", str(account, "uid"));
            result.addProperty("station_code", str(account, "org_code"));
            ex.json(200, StationServer.ok(result));
        });

        // the mine tab's info: the signed-in station (name, masked mobile, code, balance), its
        // entries (the account's "personal" object: urls of wallet, courier, chat, study, device,
        // QR code ...) and its messages (table "messages": the unread count, the latest three)
        s.route("POST", "/api/orion/ac/account/agg/info", ex -> {
            JsonObject account = signedIn(s, ex);
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            JsonObject info = account.has("personal") ? account.getAsJsonObject("personal").deepCopy() : new JsonObject();
            String mobile = str(account, "mobile");
            info.addProperty("name", str(account, "name"));
            info.addProperty("mobile", mobile.length() < 7 ? mobile : mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4));
            info.addProperty("station_code", str(account, "org_code"));
            info.add("type", account.get("type"));
            info.add("status", account.get("status"));
            info.addProperty("balance", account.has("balance") ? str(account, "balance") : "0.00");
            java.util.List<JsonObject> messages = new java.util.ArrayList<>(s.table("messages").values());
            messages.sort((a, b) -> Long.compare(b.has("gmt_create") ? b.get("gmt_create").getAsLong() : 0,
                    a.has("gmt_create") ? a.get("gmt_create").getAsLong() : 0));
            int unread = 0;
            com.google.gson.JsonArray latest = new com.google.gson.JsonArray();
            for (JsonObject message : messages) {
                if (!message.has("read_status") || message.get("read_status").getAsInt() == 0) {
                    unread++;
                }
                if (latest.size() < 3) {
                    JsonObject link = new JsonObject();
                    link.addProperty("preview_content", str(message, "title"));
                    link.addProperty("url", "station_msg_main");
                    latest.add(link);
                }
            }
            if (!messages.isEmpty()) {
                JsonObject appMessage = new JsonObject();
                appMessage.add("list", latest);
                appMessage.addProperty("unread", unread == 0 ? "" : String.valueOf(unread));
                info.add("app_message", appMessage);
            }
            ex.json(200, StationServer.ok(info));
        });

        // the signed-in station's account manager (table "station_bd": station code to {name,
        // virtual_phone}); an empty result when the station has none
        s.route("POST", "/api/orion/ac/station/bd/get", ex -> {
            JsonObject account = signedIn(s, ex);
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            JsonObject bd = s.table("station_bd").get(String.valueOf(str(account, "org_code")));
            ex.json(200, StationServer.ok(bd == null ? new JsonObject() : bd));
        });

        // the popups a page shows (table "popups": key to {page_sn, popup_key, title, content,
        // confirm_text, confirm_link ...}): those of the asked page that this account has not been
        // shown yet; each is answered once per account (its "shown_to")
        s.route("POST", "/api/orion/ac/station/popup/query", ex -> {
            JsonObject account = signedIn(s, ex);
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            String pageSn = ex.params().get("page_sn");
            String uid = str(account, "uid");
            com.google.gson.JsonArray list = new com.google.gson.JsonArray();
            for (JsonObject popup : s.table("popups").values()) {
                synchronized (popup) {
                    if (pageSn == null || !pageSn.equals(str(popup, "page_sn"))) {
                        continue;
                    }
                    if (!popup.has("shown_to")) {
                        popup.add("shown_to", new com.google.gson.JsonArray());
                    }
                    com.google.gson.JsonArray shown = popup.getAsJsonArray("shown_to");
                    if (shown.contains(new com.google.gson.JsonPrimitive(uid))) {
                        continue;
                    }
                    shown.add(uid);
                    JsonObject answer = popup.deepCopy();
                    answer.remove("shown_to");
                    list.add(answer);
                }
            }
            JsonObject result = new JsonObject();
            result.add("popup_list", list);
            ex.json(200, StationServer.ok(result));
        });

        // feedback: the functions a problem can be filed under (table "feedback_functions": code
        // to {code, desc}), the help tip above the form (table "feedback_config", row "tip":
        // {feedback_tip, feedback_tip_link}) and the submitted feedbacks (table "feedbacks": id to
        // {id, uid, content, type, question_type, urls, status, gmt_create}); a submission needs
        // its text, a type (1 a function's problem, 2 a suggestion) and, for 1, a known function
        s.route("POST", "/api/orion/basic/feedback/question_type", ex -> {
            if (signedIn(s, ex) == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            JsonObject result = new JsonObject();
            com.google.gson.JsonArray options = new com.google.gson.JsonArray();
            for (JsonObject function : new java.util.TreeMap<>(s.table("feedback_functions")).values()) {
                options.add(function);
            }
            result.add("options", options);
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/api/orion/post_helper/RepairDeviceService/queryConfig", ex -> {
            JsonObject tip = s.table("feedback_config").get("tip");
            ex.json(200, StationServer.ok(tip == null ? new JsonObject() : tip));
        });
        s.route("POST", "/api/orion/basic/feedback/submit", ex -> {
            JsonObject account = signedIn(s, ex);
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            String content = str(body, "content");
            int type = body.has("type") ? body.get("type").getAsInt() : 0;
            String function = str(body, "question_type");
            if (content == null || content.trim().isEmpty()) {
                ex.json(200, StationServer.fail(40006, "请填写反馈建议"));
            } else if (type != 1 && type != 2) {
                ex.json(200, StationServer.fail(40006, "请选择反馈类型"));
            } else if (type == 1 && (function == null || !s.table("feedback_functions").containsKey(function))) {
                ex.json(200, StationServer.fail(40006, "请选择所属功能"));
            } else {
                String id = String.valueOf(s.table("feedbacks").size() + 1);
                JsonObject feedback = body.deepCopy();
                feedback.addProperty("id", Integer.parseInt(id));
                feedback.addProperty("uid", str(account, "uid"));
                feedback.addProperty("status", 0);
                feedback.addProperty("gmt_create", System.currentTimeMillis());
                s.table("feedbacks").put(id, feedback);
                ex.json(200, StationServer.ok(true));
            }
        });

        // the station's feedbacks, newest first, page by page (page from 1, page_size); and one
        // of them with its reply (a row's "reply": {title, content, time}, written by the service
        // side), as entries: category 1 the station's, category 2 the reply
        s.route("POST", "/api/orion/basic/feedback/list", ex -> {
            JsonObject account = signedIn(s, ex);
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            java.util.Map<String, String> params = ex.params();
            int page = params.containsKey("page") ? Integer.parseInt(params.get("page")) : 1;
            int size = params.containsKey("page_size") ? Integer.parseInt(params.get("page_size")) : 10;
            java.util.List<JsonObject> mine = new java.util.ArrayList<>();
            for (JsonObject feedback : s.table("feedbacks").values()) {
                if (str(account, "uid").equals(str(feedback, "uid"))) {
                    mine.add(feedback);
                }
            }
            mine.sort((a, b) -> Integer.compare(b.get("id").getAsInt(), a.get("id").getAsInt()));
            com.google.gson.JsonArray list = new com.google.gson.JsonArray();
            for (int i = (page - 1) * size; i >= 0 && i < mine.size() && i < page * size; i++) {
                JsonObject row = mine.get(i).deepCopy();
                row.addProperty("status", row.has("reply") ? 1 : 0);
                list.add(row);
            }
            JsonObject result = new JsonObject();
            result.addProperty("total", mine.size());
            result.add("list", list);
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/api/orion/basic/feedback/detail", ex -> {
            JsonObject account = signedIn(s, ex);
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            JsonObject feedback = s.table("feedbacks").get(String.valueOf(ex.params().get("id")));
            if (feedback == null || !str(account, "uid").equals(str(feedback, "uid"))) {
                ex.json(200, StationServer.fail(40004, "反馈不存在"));
                return;
            }
            com.google.gson.JsonArray entries = new com.google.gson.JsonArray();
            JsonObject own = new JsonObject();
            own.addProperty("category", 1);
            own.addProperty("title", str(account, "name"));
            own.add("time", feedback.get("gmt_create"));
            own.add("type", feedback.get("type"));
            own.addProperty("content", str(feedback, "content"));
            own.addProperty("question_type", str(feedback, "question_type"));
            own.add("image_urls", feedback.has("urls") ? feedback.get("urls") : new com.google.gson.JsonArray());
            entries.add(own);
            JsonObject reply = feedback.getAsJsonObject("reply");
            if (reply != null) {
                JsonObject answer = reply.deepCopy();
                answer.addProperty("category", 2);
                entries.add(answer);
            }
            JsonObject result = new JsonObject();
            result.add("id", feedback.get("id"));
            result.addProperty("status", reply == null ? 0 : 1);
            result.add("list", entries);
            ex.json(200, StationServer.ok(result));
        });

        // the message center: the messages of one kind (announcement 0 messages, 1 reminders),
        // newest first, page by page, with the kind's unread count; and one message again (after
        // its page was opened) with the unread counts; a row opens its detail page
        s.route("POST", "/api/orion/basic/message/center/list", ex -> {
            if (signedIn(s, ex) == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            java.util.Map<String, String> params = ex.params();
            String kind = params.get("announcement") == null ? "0" : params.get("announcement");
            int page = params.containsKey("page") ? Integer.parseInt(params.get("page")) : 1;
            int size = params.containsKey("page_size") ? Integer.parseInt(params.get("page_size")) : 20;
            java.util.List<JsonObject> ofKind = new java.util.ArrayList<>();
            int unread = 0;
            for (JsonObject message : s.table("messages").values()) {
                if (kind.equals(str(message, "announcement") == null ? "0" : str(message, "announcement"))) {
                    ofKind.add(message);
                    unread += isRead(message) ? 0 : 1;
                }
            }
            ofKind.sort((a, b) -> Long.compare(b.has("gmt_create") ? b.get("gmt_create").getAsLong() : 0,
                    a.has("gmt_create") ? a.get("gmt_create").getAsLong() : 0));
            com.google.gson.JsonArray list = new com.google.gson.JsonArray();
            for (int i = (page - 1) * size; i >= 0 && i < ofKind.size() && i < page * size; i++) {
                list.add(listed(ofKind.get(i)));
            }
            JsonObject result = new JsonObject();
            result.add("list", list);
            result.addProperty("has_more", page * size < ofKind.size());
            result.addProperty("unread", String.valueOf(unread));
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/api/orion/basic/message/center/list/item", ex -> {
            if (signedIn(s, ex) == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            JsonObject message = s.table("messages").get(String.valueOf(ex.params().get("id")));
            if (message == null) {
                ex.json(200, StationServer.fail(40004, "message not found"));
                return;
            }
            long unread = 0;
            for (JsonObject m : s.table("messages").values()) {
                unread += isRead(m) ? 0 : 1;
            }
            JsonObject result = new JsonObject();
            result.add("message", listed(message));
            result.addProperty("tab_unread", unread);
            result.addProperty("business_unread", unread);
            result.addProperty("unread", unread);
            ex.json(200, StationServer.ok(result));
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
        installWorkOrders(s);
        installContact(s);
        // the net check's round trip: an empty answer, timed by the app
        s.route("POST", "/api/orion/basic/aio/empty", ex -> ex.json(200, StationServer.ok(null)));
        installAccountActions(s);
        installChatActions(s);
    }

    /**
     * What the station's server offers a station beside its work. Banners (table "banners": id to
     * {station_code, selector, banner_key, h5_image, h5_url, ext: {goods_id, station_code,
     * track_info}}): the signed-in station's banners of the selectors asked (the search page asks
     * "home_pkg_search"), in id order. Subsidy goods (table "subsidy_goods": id to {station_code,
     * scene_type, goods_id, popup_img_url, target_url, cancel_button_text}): the first of the
     * station's goods for the scene asked (the uncounted parcels' hand-out asks "INVENTORY"), shown
     * as a popup; none stored, nothing to show. Clipboard tokens (table "clipboard_tokens": token to
     * {url}): the copied text that holds a stored token is answered with the page it opens.
     */
    private static void installHomePopups(final StationServer s) {
        s.route("POST", "/api/orion/basic/banner/selector", ex -> {
            JsonObject account = signedIn(s, ex);
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            com.google.gson.JsonArray selectors = body.has("selectors") ? body.getAsJsonArray("selectors") : new com.google.gson.JsonArray();
            com.google.gson.JsonArray banners = new com.google.gson.JsonArray();
            for (JsonObject banner : new java.util.TreeMap<>(s.table("banners")).values()) {
                if (String.valueOf(str(account, "org_code")).equals(str(banner, "station_code"))
                        && selectors.contains(banner.get("selector"))) {
                    JsonObject shown = new JsonObject();
                    shown.add("banner_key", banner.get("banner_key"));
                    shown.add("h5_image", banner.get("h5_image"));
                    shown.add("h5_url", banner.get("h5_url"));
                    if (banner.has("ext")) {
                        shown.add("ext", banner.get("ext").deepCopy());
                    }
                    banners.add(shown);
                }
            }
            ex.json(200, StationServer.ok(banners));
        });

        s.route("POST", "/api/orion/mall/goods/query/subsidy/goods", ex -> {
            JsonObject account = signedIn(s, ex);
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            String scene = ex.params().get("scene_type");
            JsonObject popup = new JsonObject();
            popup.addProperty("need_show", false);
            for (JsonObject goods : new java.util.TreeMap<>(s.table("subsidy_goods")).values()) {
                if (String.valueOf(str(account, "org_code")).equals(str(goods, "station_code"))
                        && scene != null && scene.equals(str(goods, "scene_type"))) {
                    popup.addProperty("need_show", true);
                    for (String key : new String[]{"goods_id", "station_code", "popup_img_url", "target_url", "cancel_button_text"}) {
                        popup.add(key, goods.get(key));
                    }
                    break;
                }
            }
            ex.json(200, StationServer.ok(popup));
        });

        s.route("POST", "/api/orion/basic/token", ex -> {
            if (signedIn(s, ex) == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            String text = ex.params().get("token");
            for (java.util.Map.Entry<String, JsonObject> token : s.table("clipboard_tokens").entrySet()) {
                if (text != null && text.contains(token.getKey())) {
                    ex.json(200, StationServer.ok(str(token.getValue(), "url")));
                    return;
                }
            }
            ex.json(200, StationServer.fail(40004, "口令不存在或已失效"));
        });
    }

    /**
     * Actions of the home part's screens. A work order's call reminder: a ticket still open with
     * the complainant's mobile ("complaint_mobile") asks the station to call first; the number to
     * dial is that mobile (no virtual-number service stands behind it). A return appeal's form (table
     * "appeal_templates": appeal type code to {need_words, need_attachments, words_limited,
     * fill_desc, high_light_words}). The carriers a parcel can be sent with (table
     * "delivery_ships": ship id to {ship_id, ship_name, ship_code, waybill_prefix}), and the one a
     * tracking number belongs to by its prefix. The station settings' switches, kept on the
     * account: online return ("online_return_status", 10 on) and self-post (on while the account
     * has "self_post"). A work order's upload tag. The rating of a call to the account manager.
     */
    private static void installHomeActions(final StationServer s) {
        s.route("POST", "/api/orion/ticket/callRemindInfo", ex -> {
            if (signedIn(s, ex) == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            JsonObject ticket = s.table("tickets").get(String.valueOf(ex.params().get("ticket_no")));
            if (ticket == null) {
                ex.json(200, StationServer.fail(40004, "工单不存在"));
                return;
            }
            JsonObject r = new JsonObject();
            synchronized (ticket) {
                String mobile = str(ticket, "complaint_mobile");
                r.addProperty("need_popup", mobile != null && "open".equals(str(ticket, "status")));
                r.addProperty("complaint_mobile", mobile);
                r.addProperty("virtual_number", mobile);
            }
            ex.json(200, StationServer.ok(r));
        });
        s.route("POST", "/api/orion/ticket/queryAppealTemplate", ex -> {
            java.util.Map<String, String> params = ex.params();
            if (signedIn(s, ex) == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
            } else if (!s.table("tickets").containsKey(String.valueOf(params.get("ticket_no")))) {
                ex.json(200, StationServer.fail(40004, "工单不存在"));
            } else {
                answerRow(ex, s.table("appeal_templates").get(String.valueOf(params.get("mail_appeal_type"))));
            }
        });
        s.route("POST", "/api/orion/express_common/ship_service/get_can_delivery_ship_list", ex -> {
            java.util.List<JsonObject> ships = new java.util.ArrayList<>(s.table("delivery_ships").values());
            ships.sort((a, b) -> Integer.compare(a.get("ship_id").getAsInt(), b.get("ship_id").getAsInt()));
            com.google.gson.JsonArray list = new com.google.gson.JsonArray();
            for (JsonObject ship : ships) {
                JsonObject row = new JsonObject();
                for (String k : new String[]{"ship_id", "ship_name", "ship_code"}) {
                    row.add(k, ship.get(k));
                }
                list.add(row);
            }
            JsonObject r = new JsonObject();
            r.add("ship_list", list);
            ex.json(200, StationServer.ok(r));
        });
        s.route("POST", "/api/orion/express_common/forecast_ship/forecast_by_tracking_num", ex -> {
            String number = String.valueOf(ex.params().get("tracking_number"));
            for (JsonObject ship : s.table("delivery_ships").values()) {
                String prefix = str(ship, "waybill_prefix");
                if (prefix != null && !prefix.isEmpty() && number.startsWith(prefix)) {
                    JsonObject r = new JsonObject();
                    r.add("ship_id", ship.get("ship_id"));
                    r.addProperty("track_number", number);
                    ex.json(200, StationServer.ok(r));
                    return;
                }
            }
            ex.json(200, StationServer.fail(40004, "未识别出快递公司"));
        });
        // the settings' switches: online return opens at once (no review, so no guide page);
        // self-post closes with the reason picked, its first ask (no reason yet) is answered
        // 120506 so the app asks for one
        s.route("POST", "/api/orion/basic/pdd_online_return/open/v2", ex -> {
            JsonObject account = signedIn(s, ex);
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            synchronized (account) {
                if (account.has("online_return_status") && account.get("online_return_status").getAsInt() == 10) {
                    ex.json(200, StationServer.fail(120501, "退货暂存线上流量已开通"));
                    return;
                }
                account.addProperty("online_return_status", 10);
            }
            ex.json(200, StationServer.ok(new JsonObject()));
        });
        s.route("POST", "/api/orion/basic/self_post/close/v2", ex -> {
            JsonObject account = signedIn(s, ex);
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            java.util.Map<String, String> params = ex.params();
            String reason = params.get("reason_code");
            synchronized (account) {
                if (!account.has("self_post")) {
                    ex.json(200, StationServer.fail(120502, "寄件服务未开通"));
                    return;
                }
                if (reason == null || reason.isEmpty()) {
                    ex.json(200, StationServer.fail(120506, "请选择关闭原因"));
                    return;
                }
                account.remove("self_post");
                account.addProperty("self_post_close_reason", "others".equals(reason) ? params.get("reason_detail") : reason);
            }
            ex.json(200, StationServer.ok(new JsonObject()));
        });
        // a work order's pictures and videos go up under the bucket tag of the "ticket" upload
        // scene (table "upload_configs", as the other uploads' tags)
        s.route("POST", "/api/orion/ticket/file/upload/info", ex -> {
            if (signedIn(s, ex) == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            JsonObject config = s.table("upload_configs").computeIfAbsent("ticket", scene -> {
                JsonObject c = new JsonObject();
                c.addProperty("tag", "station_" + scene);
                return c;
            });
            JsonObject r = new JsonObject();
            r.add("video_tag", config.get("tag"));
            ex.json(200, StationServer.ok(r));
        });
        // after calling the account manager the station rates the call: the options (table
        // "bd_evaluation_options": code to {code, content}) in code order; the rating is kept in
        // table "bd_evaluations" (station code to {uid, evaluation_result, detail, time})
        s.route("POST", "/api/aries/botein/station/bd/evaluation/display", ex -> {
            if (signedIn(s, ex) == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            java.util.List<JsonObject> options = new java.util.ArrayList<>(s.table("bd_evaluation_options").values());
            options.sort((a, b) -> Integer.compare(a.get("code").getAsInt(), b.get("code").getAsInt()));
            com.google.gson.JsonArray list = new com.google.gson.JsonArray();
            options.forEach(list::add);
            JsonObject r = new JsonObject();
            r.add("evaluation_options", list);
            ex.json(200, StationServer.ok(r));
        });
        s.route("POST", "/api/aries/botein/station/bd/evaluation/submit", ex -> {
            JsonObject account = signedIn(s, ex);
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            java.util.Map<String, String> params = ex.params();
            JsonObject evaluation = new JsonObject();
            evaluation.addProperty("uid", str(account, "uid"));
            evaluation.addProperty("evaluation_result", Integer.parseInt(String.valueOf(params.get("evaluation_result"))));
            evaluation.addProperty("detail", params.get("detail"));
            evaluation.addProperty("time", System.currentTimeMillis());
            s.table("bd_evaluations").put(String.valueOf(str(account, "org_code")), evaluation);
            ex.json(200, StationServer.ok(null));
        });
    }

    /**
     * Work orders (table "tickets": ticket_no to {ticket_no, station_code, status "open", "replied"
     * or "closed", close_reason, replies}) and the reply templates offered for them (table "ticket_templates":
     * id to {id, type, content, tips, fill_list}; a template with "closes" true closes the ticket,
     * its filled values being the reason). The reply page and the handling page fetch the
     * templates, then post a reply (1), a remark (3) or an appeal; each is kept on the ticket.
     */
    private static void installWorkOrders(final StationServer s) {
        s.route("POST", "/api/orion/ticket/quickReplyTemp", ex -> {
            if (signedIn(s, ex) == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            if (!s.table("tickets").containsKey(String.valueOf(ex.params().get("ticket_no")))) {
                ex.json(200, StationServer.fail(40004, "工单不存在"));
                return;
            }
            com.google.gson.JsonArray templates = new com.google.gson.JsonArray();
            for (JsonObject template : new java.util.TreeMap<>(s.table("ticket_templates")).values()) {
                templates.add(template);
            }
            JsonObject result = new JsonObject();
            result.addProperty("title", "处理方式");
            result.addProperty("menu_type", 1);
            result.add("template_list", templates);
            ex.json(200, StationServer.ok(result));
        });
        StationServer.Handler answer = ex -> {
            JsonObject account = signedIn(s, ex);
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            JsonObject ticket = s.table("tickets").get(String.valueOf(str(body, "ticket_no")));
            String content = str(body, "content");
            JsonObject template = str(body, "template_id") == null ? null : s.table("ticket_templates").get(str(body, "template_id"));
            if (ticket == null) {
                ex.json(200, StationServer.fail(40004, "工单不存在"));
            } else if ("closed".equals(str(ticket, "status"))) {
                ex.json(200, StationServer.fail(40006, "工单已关闭"));
            } else if ((content == null || content.trim().isEmpty()) && template == null) {
                ex.json(200, StationServer.fail(40006, "请填写信息"));
            } else {
                JsonObject entry = body.deepCopy();
                entry.addProperty("kind", ex.path.substring(ex.path.lastIndexOf('/') + 1));
                entry.addProperty("uid", str(account, "uid"));
                entry.addProperty("time", System.currentTimeMillis());
                if (!ticket.has("replies")) {
                    ticket.add("replies", new com.google.gson.JsonArray());
                }
                ticket.getAsJsonArray("replies").add(entry);
                if (template != null && template.has("closes") && template.get("closes").getAsBoolean()) {
                    StringBuilder reason = new StringBuilder();
                    if (body.has("fill_list")) {
                        for (JsonElement value : body.getAsJsonArray("fill_list")) {
                            reason.append(reason.length() == 0 ? "" : "，").append(value.getAsString());
                        }
                    }
                    ticket.addProperty("status", "closed");
                    ticket.addProperty("close_reason", reason.toString());
                } else {
                    ticket.addProperty("status", "replied");
                }
                ex.json(200, StationServer.ok(new JsonObject()));
            }
        };
        s.route("POST", "/api/orion/ticket/reply", answer);
        s.route("POST", "/api/orion/ticket/remarks", answer);
        s.route("POST", "/api/orion/ticket/appeal", answer);
        // the station's work order service (table "work_order_settings": station code to {open,
        // jump_url}, made on the first ask: open, its page the work order page): hasOpen refuses a
        // station whose service is closed; queryOpen answers code 1 (open) or 2 (closed)
        StationServer.Handler setting = ex -> {
            JsonObject account = signedIn(s, ex);
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            JsonObject row = s.table("work_order_settings").computeIfAbsent(String.valueOf(str(account, "org_code")), code -> {
                JsonObject fresh = new JsonObject();
                fresh.addProperty("open", true);
                fresh.addProperty("jump_url", "work_order_management");
                return fresh;
            });
            boolean open = row.get("open").getAsBoolean();
            if (!open && ex.path.endsWith("/hasOpen")) {
                ex.json(200, StationServer.fail(120601, "工单服务未开通"));
                return;
            }
            JsonObject r = new JsonObject();
            r.addProperty("code", open ? 1 : 2);
            r.addProperty("jump_url", str(row, "jump_url"));
            ex.json(200, StationServer.ok(r));
        };
        s.route("POST", "/api/orion/ticket/config/hasOpen", setting);
        s.route("POST", "/api/orion/ticket/config/queryOpen", setting);
    }

    /**
     * Addressees to contact (the need-contact page and the multi action page): parcels scanned in
     * with the addressee to be told first (status "communicate" in the packages table) are shown
     * as one card per mobile, keyed by the smallest package id among its parcels, with the parcels
     * on it and its buttons: put them in (type 8), return the first parcel to the courier (type 1, on
     * the pop page, which posts type 3) and, when a parcel has an address, take them to the door
     * (type 9). An intelligent call to the addressee marks the
     * parcels "called" (then tagged 已电联, and not chosen again for a batch call); putting them in
     * (type 1, or 2 for delivery to the door, which marks them "send_home") makes them "in". The
     * number to call is the addressee's own mobile: no virtual-number service stands behind it. The
     * station's call script and the multi action page's help come from tables
     * "communicate_templates" and "call_instructions" (by scene). The send-home page's intelligent
     * call lists the addressees with parcels to take home (an address, still in the station).
     */
    private static void installContact(final StationServer s) {
        s.route("POST", "/api/orion/op/communicated/info", ex -> {
            java.util.Map<String, String> params = ex.params();
            String mobile = params.getOrDefault("mobile", "");
            java.util.List<JsonObject> page = new java.util.ArrayList<>();
            for (JsonObject card : contactCards(s, false)) {
                if (str(card, "mobile").contains(mobile)) {
                    // for a batch put-in every card may be chosen, called or not
                    card.addProperty("optional", card.get("optional").getAsBoolean() || "2".equals(params.get("optional_type")));
                    page.add(card);
                }
            }
            ex.json(200, StationServer.ok(after(page, params.get("id"), params.get("size"))));
        });
        s.route("POST", "/api/orion/op/call/communicated/info", ex -> {
            java.util.Map<String, String> params = ex.params();
            ex.json(200, StationServer.ok(after(contactCards(s, false), params.get("id"), params.get("size"))));
        });
        s.route("POST", "/api/orion/op/communicated/call", ex -> {
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            java.util.Set<String> ids = new java.util.HashSet<>();
            if (body.has("id_list")) {
                body.getAsJsonArray("id_list").forEach(id -> ids.add(id.getAsString()));
            }
            int called = 0;
            for (JsonObject card : contactCards(s, false)) {
                if ((ids.isEmpty() || ids.contains(str(card, "id"))) && card.get("optional").getAsBoolean()) {
                    called += mark(s, card, "called", new com.google.gson.JsonPrimitive(System.currentTimeMillis()));
                }
            }
            ex.json(200, called == 0 ? StationServer.fail(40004, "没有可电联的收件人") : StationServer.ok(called));
        });
        s.route("POST", "/api/orion/op/communicated/in", ex -> {
            java.util.Map<String, String> params = ex.params();
            String type = params.getOrDefault("type", "");
            if ("3".equals(type)) {
                returnWaiting(s, ex, params);
                return;
            }
            if (!"1".equals(type) && !"2".equals(type)) {
                ex.json(200, StationServer.fail(40000, "不支持的操作"));
                return;
            }
            java.util.Set<String> ids = new java.util.HashSet<>();
            ids.add(params.getOrDefault("id", ""));
            if (params.containsKey("id_list")) {
                JsonParser.parseString(params.get("id_list")).getAsJsonArray().forEach(id -> ids.add(id.getAsString()));
            }
            java.util.List<JsonObject> parcels = new java.util.ArrayList<>();
            if (params.containsKey("package_id")) {
                parcels.add(s.table("packages").get(params.get("package_id")));
            }
            for (JsonObject card : contactCards(s, false)) {
                if (ids.contains(str(card, "id"))) {
                    for (JsonElement parcel : card.getAsJsonArray("communicates")) {
                        parcels.add(s.table("packages").get(str(parcel.getAsJsonObject(), "package_id")));
                    }
                }
            }
            com.google.gson.JsonArray waybills = new com.google.gson.JsonArray();
            for (JsonObject p : parcels) {
                if (p == null) {
                    continue;
                }
                synchronized (p) {
                    if ("communicate".equals(str(p, "status"))) {
                        p.addProperty("status", "in");
                        p.addProperty("send_home", "2".equals(type));
                        waybills.add(str(p, "waybill_code"));
                    }
                }
            }
            ex.json(200, waybills.size() == 0 ? StationServer.fail(40004, "包裹已不在待电联中") : StationServer.ok(waybills));
        });
        s.route("POST", "/api/orion/op/communicated/virtual/phone", ex -> {
            String id = ex.params().get("id");
            for (JsonObject card : contactCards(s, false)) {
                if (str(card, "id").equals(id)) {
                    String mobile = str(card, "mobile");
                    String content = "请拨打" + mobile + "联系收件人";
                    JsonObject r = new JsonObject();
                    r.addProperty("virtual_number", mobile);
                    r.addProperty("title", "请按以下步骤电话联系收件人");
                    r.addProperty("content", content);
                    r.addProperty("start_highlight", 3);
                    r.addProperty("end_highlight", 2 + mobile.length());
                    r.addProperty("note", "");
                    ex.json(200, StationServer.ok(r));
                    return;
                }
            }
            ex.json(200, StationServer.fail(40004, "收件人已无待电联包裹"));
        });
        s.route("POST", "/api/orion/op/status/communicated/template", ex -> answerRow(ex, s.table("communicate_templates").get("default")));
        s.route("POST", "/api/orion/op/call/instruction/v2", ex -> answerRow(ex, s.table("call_instructions").get(ex.params().get("scene"))));
        s.route("POST", "/api/orion/op/delivery/intelligent/query", ex -> {
            java.util.Map<String, String> params = ex.params();
            int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
            int size = Math.max(1, Integer.parseInt(params.getOrDefault("page_size", "20")));
            com.google.gson.JsonArray list = new com.google.gson.JsonArray();
            int skipped = 0;
            for (JsonObject card : contactCards(s, true)) {
                if (skipped < offset) {
                    skipped += card.getAsJsonArray("communicates").size();
                } else if (list.size() < size) {
                    list.add(card);
                }
            }
            JsonObject r = new JsonObject();
            r.add("call_info_list", list);
            ex.json(200, StationServer.ok(r));
        });
        s.route("POST", "/api/orion/op/delivery/intelligent/call", ex -> {
            java.util.Set<String> ids = new java.util.HashSet<>();
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            if (body.has("mobile_id_list")) {
                body.getAsJsonArray("mobile_id_list").forEach(id -> ids.add(id.getAsString()));
            }
            int called = 0;
            for (JsonObject card : contactCards(s, true)) {
                if (ids.contains(str(card, "id")) && card.get("optional").getAsBoolean()) {
                    called += mark(s, card, "called", new com.google.gson.JsonPrimitive(System.currentTimeMillis()));
                }
            }
            ex.json(200, called == 0 ? StationServer.fail(40004, "没有可电联的收件人") : StationServer.ok(called));
        });
    }

    /**
     * Type 3 of the put-in: one parcel waiting for contact (by package_id, or by id when a prompt
     * was confirmed) goes back to the courier instead, with its reason (1 and up, as the returned
     * reasons list them), state, remark and photos.
     */
    private static void returnWaiting(StationServer s, StationServer.Exchange ex, java.util.Map<String, String> params) throws java.io.IOException {
        JsonObject p = s.table("packages").get(String.valueOf(params.containsKey("package_id") ? params.get("package_id") : params.get("id")));
        String reason = params.get("returned_reason");
        if (p == null || !"communicate".equals(str(p, "status"))) {
            ex.json(200, StationServer.fail(40004, "包裹已不在待电联中"));
            return;
        }
        if (reason == null || Integer.parseInt(reason) < 1 || Integer.parseInt(reason) > OutboundEndpoints.RETURN_REASONS.size()) {
            ex.json(200, StationServer.fail(40000, "请选择退回原因"));
            return;
        }
        com.google.gson.JsonArray waybills = new com.google.gson.JsonArray();
        synchronized (p) {
            p.addProperty("status", "returned");
            p.addProperty("returned_reason", Integer.parseInt(reason));
            p.addProperty("returned_reason_desc", str(OutboundEndpoints.RETURN_REASONS.get(Integer.parseInt(reason) - 1).getAsJsonObject(), "desc"));
            p.addProperty("returned_status", params.get("returned_status"));
            p.addProperty("returned_message", params.get("returned_message"));
            if (params.containsKey("returned_images")) {
                p.add("returned_images", JsonParser.parseString(params.get("returned_images")));
            }
            waybills.add(str(p, "waybill_code"));
        }
        ex.json(200, StationServer.ok(waybills));
    }

    /**
     * One card per mobile, ordered by card id: the parcels waiting for contact, or with sendHome
     * those in the station to take to an address. A card is chosen for a call while any of its
     * parcels was not called yet.
     */
    private static java.util.List<JsonObject> contactCards(StationServer s, boolean sendHome) {
        java.util.Map<String, JsonObject> byMobile = new java.util.TreeMap<>();
        for (JsonObject p : s.table("packages").values()) {
            synchronized (p) {
                String status = str(p, "status");
                boolean wanted = sendHome ? ("in".equals(status) || "communicate".equals(status)) && !text(p, "address").isEmpty()
                        : "communicate".equals(status);
                if (!wanted) {
                    continue;
                }
                JsonObject card = byMobile.computeIfAbsent(text(p, "mobile"), m -> newCard(p, sendHome));
                JsonObject parcel = new JsonObject();
                for (String k : new String[]{"package_id", "waybill_code", "wp_code", "wp_name", "pickup_code", "shelf_number"}) {
                    parcel.addProperty(k, text(p, k));
                }
                parcel.addProperty("time", p.has("in_time") ? p.get("in_time").getAsLong() : 0);
                card.getAsJsonArray("communicates").add(parcel);
                if (str(card, "id").compareTo(str(p, "package_id")) > 0) {
                    card.addProperty("id", str(p, "package_id"));
                }
                if (!p.has("called")) {
                    card.addProperty("optional", true);
                }
                // a parcel with an address may also be taken to the door (type 9)
                if (!sendHome && !text(p, "address").isEmpty() && !card.getAsJsonArray("btn_list").toString().contains("\"type\":9")) {
                    card.getAsJsonArray("btn_list").add(InboundEndpoints.shelfButton(9, "送货上门", "#FF000000", "#FFFFFFFF"));
                }
            }
        }
        java.util.List<JsonObject> cards = new java.util.ArrayList<>(byMobile.values());
        for (JsonObject card : cards) {
            if (!card.get("optional").getAsBoolean()) {
                com.google.gson.JsonArray tags = new com.google.gson.JsonArray();
                JsonObject tag = new JsonObject();
                tag.addProperty("text", "已电联");
                tag.addProperty("text_color", "#FF2E9E44");
                tag.addProperty("border_color", "#FF2E9E44");
                tags.add(tag);
                card.add("tag_list", tags);
            }
        }
        cards.sort((a, b) -> str(a, "id").compareTo(str(b, "id")));
        return cards;
    }

    private static JsonObject newCard(JsonObject p, boolean sendHome) {
        JsonObject card = new JsonObject();
        card.addProperty("id", str(p, "package_id"));
        card.addProperty("mobile", text(p, "mobile"));
        card.addProperty("customer_name", text(p, "customer_name"));
        card.addProperty("optional", false);
        card.add("communicates", new com.google.gson.JsonArray());
        com.google.gson.JsonArray buttons = new com.google.gson.JsonArray();
        if (!sendHome) {
            JsonObject in = new JsonObject();
            in.addProperty("type", 8);
            in.addProperty("title", "入库");
            in.addProperty("title_color", "#FFFFFFFF");
            in.addProperty("bg_color", "#FFE02E24");
            in.addProperty("border_color", "#FFE02E24");
            buttons.add(in);
            buttons.add(InboundEndpoints.shelfButton(1, "退回", "#FF000000", "#FFFFFFFF"));
        }
        card.add("btn_list", buttons);
        return card;
    }

    /** Marks each parcel on the card with the value under key; tells how many. */
    private static int mark(StationServer s, JsonObject card, String key, JsonElement value) {
        int n = 0;
        for (JsonElement parcel : card.getAsJsonArray("communicates")) {
            JsonObject p = s.table("packages").get(str(parcel.getAsJsonObject(), "package_id"));
            if (p != null) {
                synchronized (p) {
                    p.add(key, value);
                }
                n++;
            }
        }
        return n;
    }

    /** The cards after the one with id cursor ("0" or none: from the first), at most size of them. */
    private static com.google.gson.JsonArray after(java.util.List<JsonObject> cards, String cursor, String size) {
        int max = Math.max(1, Integer.parseInt(size == null ? "20" : size));
        com.google.gson.JsonArray page = new com.google.gson.JsonArray();
        for (JsonObject card : cards) {
            if ((cursor == null || "0".equals(cursor) || str(card, "id").compareTo(cursor) > 0) && page.size() < max) {
                page.add(card);
            }
        }
        return page;
    }

    private static String text(JsonObject o, String key) {
        String v = str(o, key);
        return v == null ? "" : v;
    }

    /** A {title, content} row, or 40004 when the station has none. */
    private static void answerRow(StationServer.Exchange ex, JsonObject row) throws java.io.IOException {
        ex.json(200, row == null ? StationServer.fail(40004, "暂无内容") : StationServer.ok(row));
    }

    /**
     * An account page row (types 3003 password, 3004 mobile, 3005 WeChat, 3008 other complaint
     * mobile) with the signed-in account's state in its "ext": whether it has a password, its
     * masked mobile, its WeChat, its other complaint mobile.
     */
    private static JsonObject withAccount(JsonObject setting, JsonObject account) {
        String code = str(setting, "code");
        if ("self_post".equals(code) || "pdd_online_return".equals(code)) {
            // the station's own switches: self-post is on while the account has "self_post";
            // online return's status (0 off, 10 on)
            JsonObject row = setting.deepCopy();
            JsonObject ext = new JsonObject();
            synchronized (account) {
                if ("self_post".equals(code)) {
                    ext.addProperty("status", account.has("self_post") ? 1 : 0);
                } else {
                    ext.addProperty("status", account.has("online_return_status") ? account.get("online_return_status").getAsInt() : 0);
                }
            }
            row.add("ext", ext);
            return row;
        }
        int type = setting.has("type") ? setting.get("type").getAsInt() : 0;
        if ((type < 3003 || type > 3005) && type != 3008) {
            return setting;
        }
        JsonObject row = setting.deepCopy();
        JsonObject ext = new JsonObject();
        String mobile = str(account, "mobile");
        ext.addProperty("has_password", str(account, "password") != null && !str(account, "password").isEmpty());
        ext.addProperty("mobile", mobile.length() < 7 ? mobile : mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4));
        ext.addProperty("mobile_update", true);
        ext.addProperty("has_we_chat", str(account, "we_chat_nick_name") != null);
        ext.addProperty("we_chat_nick_name", str(account, "we_chat_nick_name"));
        ext.addProperty("we_chat_update", true);
        String other = str(account, "other_complaint_mobile");
        ext.addProperty("other_complaint_mobile", other);
        ext.addProperty("other_complaint_mobile_mosaic", other == null || other.length() < 7 ? other
                : other.substring(0, 3) + "****" + other.substring(other.length() - 4));
        ext.addProperty("other_complaint_mobile_del", other != null);
        ext.addProperty("other_complaint_mobile_add", other == null);
        row.add("ext", ext);
        return row;
    }

    private static boolean isRead(JsonObject message) {
        return message.has("read_status") && message.get("read_status").getAsInt() == 1;
    }

    /** A message as a list row: its summary, whether it was read, the detail page it opens. */
    private static JsonObject listed(JsonObject message) {
        JsonObject row = new JsonObject();
        row.addProperty("id", Long.parseLong(str(message, "id")));
        row.addProperty("title", str(message, "title"));
        row.addProperty("preview_content", str(message, "summary") == null ? str(message, "title") : str(message, "summary"));
        row.add("gmt_create", message.get("gmt_create"));
        row.addProperty("announcement", str(message, "announcement") == null ? 0 : message.get("announcement").getAsInt());
        row.addProperty("read_status", isRead(message) ? 1 : 0);
        row.addProperty("read_status_v2", isRead(message) ? 1 : 0);
        row.addProperty("url", "message_detail");
        return row;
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

    /**
     * The chat with the station's customer service (host "9", chat type 26). A sent message is
     * stored in table "chat_messages" (by msg id: the message as the chat SDK sends and syncs it,
     * with its sequence number "seq" and its sender's uid "owner") and answered with its id and time;
     * the inbox sync answers the messages to the signed-in station (a reply of the service, "to" its
     * uid) after the sequence number the app holds. The service's messages written to the table
     * without an id and "seq" get them at the next sync; ids and sequence numbers only grow.
     * The chat's base info is the row "base" of table "chat_config" over the service's defaults.
     */
    private static void installChat(final StationServer s) {
        s.route("POST", "/api/orion/vangogh/cs/chat/base/info", ex -> {
            if (chatUser(s, ex) == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            JsonObject info = new JsonObject();
            info.addProperty("host_id", "9");
            info.addProperty("chat_type", 26);
            info.addProperty("visitor_user_type", 25);
            info.addProperty("cs_user_type", 26);
            info.addProperty("manual_button_show_switch", false);
            JsonObject base = s.table("chat_config").get("base");
            if (base != null) {
                for (java.util.Map.Entry<String, JsonElement> e : base.entrySet()) {
                    info.add(e.getKey(), e.getValue());
                }
            }
            ex.json(200, StationServer.ok(info));
        });
        for (String path : new String[]{"/openapi/prairie/chat/conv/enterConv", "/openapi/prairie/chat/conv/markRead",
                "/api/orion/vangogh/cs/chat/call/manual/cs"}) {
            s.route("POST", path, ex -> ex.json(200, chatUser(s, ex) == null
                    ? StationServer.fail(40003, "登录已失效，请重新登录") : StationServer.ok(true)));
        }
        s.route("POST", "/openapi/prairie/chat/message/sendMessage", ex -> {
            String uid = chatUser(s, ex);
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            JsonObject message = body.has("message") ? body.getAsJsonObject("message") : null;
            if (uid == null || message == null) {
                ex.json(200, StationServer.fail(uid == null ? 40003 : 40000, uid == null ? "登录已失效，请重新登录" : "消息为空"));
                return;
            }
            JsonObject stored = message.deepCopy();
            long ts = System.currentTimeMillis() / 1000;
            synchronized (s.table("chat_messages")) {
                long seq = nextChatSeq();
                String msgId = String.valueOf(seq);
                stored.addProperty("msg_id", msgId);
                stored.addProperty("ts", String.valueOf(ts));
                stored.addProperty("chat_type_id", body.has("chatTypeId") ? body.get("chatTypeId").getAsInt() : 26);
                stored.addProperty("seq", seq);
                stored.addProperty("owner", uid);
                s.table("chat_messages").put(msgId, stored);
                JsonObject result = new JsonObject();
                result.addProperty("msgId", msgId);
                result.addProperty("ts", ts);
                result.addProperty("signature", UUID.randomUUID().toString());
                ex.json(200, StationServer.ok(result));
            }
        });
        s.route("POST", "/openapi/prairie/chat/inbox/sync", ex -> {
            String uid = chatUser(s, ex);
            if (uid == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            numberChatMessages(s);
            com.google.gson.JsonArray items = new com.google.gson.JsonArray();
            for (JsonElement key : body.has("syncKey") ? body.getAsJsonArray("syncKey") : new com.google.gson.JsonArray()) {
                long from = key.getAsJsonObject().get("seqId").getAsLong();
                int seqType = key.getAsJsonObject().get("seqType").getAsInt();
                java.util.List<JsonObject> mine = new java.util.ArrayList<>();
                for (JsonObject m : s.table("chat_messages").values()) {
                    JsonObject to = m.has("to") ? m.getAsJsonObject("to") : null;
                    if (seqType == 1 && to != null && uid.equals(str(to, "uid")) && m.get("seq").getAsLong() > from) {
                        mine.add(m);
                    }
                }
                mine.sort((a, b) -> Long.compare(a.get("seq").getAsLong(), b.get("seq").getAsLong()));
                com.google.gson.JsonArray data = new com.google.gson.JsonArray();
                long last = from;
                for (JsonObject m : mine) {
                    // the http sync answers the messages bare (SyncMessageNode.sync reads each as a
                    // RemoteMessage); only a pushed sync item wraps them in "message"
                    data.add(m);
                    last = m.get("seq").getAsLong();
                }
                JsonObject item = new JsonObject();
                item.addProperty("seqType", seqType);
                item.addProperty("seqId", last);
                item.addProperty("baseSeqId", from);
                item.addProperty("hasMore", false);
                item.add("data", data);
                items.add(item);
            }
            JsonObject result = new JsonObject();
            result.add("syncData", items);
            result.addProperty("serverTime", System.currentTimeMillis());
            ex.json(200, StationServer.ok(result));
        });
    }

    /**
     * The chat server's message ids and sequence numbers: they only grow, also over a stand-in
     * started anew (the app keeps the last sequence number it synced and the ids it stored).
     */
    private static final java.util.concurrent.atomic.AtomicLong CHAT_SEQ = new java.util.concurrent.atomic.AtomicLong();

    private static long nextChatSeq() {
        return CHAT_SEQ.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
    }

    /** Gives the service's messages written to "chat_messages" without them their id and sequence number. */
    private static void numberChatMessages(StationServer s) {
        synchronized (s.table("chat_messages")) {
            for (JsonObject m : s.table("chat_messages").values()) {
                if (!m.has("seq")) {
                    long seq = nextChatSeq();
                    m.addProperty("seq", seq);
                    if (!m.has("msg_id")) {
                        m.addProperty("msg_id", String.valueOf(seq));
                    }
                }
            }
        }
    }

    /** The signed-in uid of a chat call (its AccessToken, or the chat's own Access-Token header), or null. */
    private static String chatUser(StationServer s, StationServer.Exchange ex) {
        String token = ex.header("AccessToken") != null ? ex.header("AccessToken") : ex.header("Access-Token");
        JsonObject session = token == null ? null : s.table("sessions").get(token);
        return session == null ? null : str(session, "uid");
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

    /**
     * The account page's actions and the checks of a sign-in. The /sixers/ service answers its
     * refusals with the message under "errorMsg" (besides "error_msg"), which its callers read.
     * <p>
     * Other complaint mobile: an SMS code sent to the mobile typed (table "verify_codes", type
     * "complaint_mobile"), then the mobile kept on the signed-in account ("other_complaint_mobile")
     * with that code; deleting takes it off. The user info tells whether the account has a
     * password (unbinding WeChat needs one).
     * <p>
     * WeChat: WeChat's own side is table "wechat_users" (an auth code WeChat gives the app to
     * {open_id, nick_name}); the app trades a code (once) for a WeChat token (table
     * "wechat_tokens"), asks whether that WeChat is bound to an account, binds it to the signed-in
     * account or unbinds it with the SMS code sent to the account's mobile, or signs in the
     * account it is bound to.
     * <p>
     * Image check: after three wrong passwords in a row for a mobile, its sign-in is answered
     * 54001 with a verify token (table "risk_checks": token to {mobile, captcha, passed}) until a
     * request carries a token whose image check passed; the captcha (four digits, drawn as a PNG)
     * is made anew for each image asked and allows one try.
     */
    private static void installAccountActions(final StationServer s) {
        s.route("POST", "/api/orion/ac/station/other/complaint/mobile/add/sms", ex -> {
            String mobile = ex.params().get("mobile");
            if (signedIn(s, ex) == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
            } else if (mobile == null || !mobile.matches("1\\d{10}")) {
                ex.json(200, StationServer.fail(40010, "请输入正确的手机号"));
            } else {
                JsonObject code = new JsonObject();
                code.addProperty("code", String.format("%06d", new java.security.SecureRandom().nextInt(1000000)));
                code.addProperty("type", "complaint_mobile");
                s.table("verify_codes").put(mobile, code);
                ex.json(200, StationServer.ok(true));
            }
        });
        s.route("POST", "/api/orion/ac/station/other/complaint/mobile/add", ex -> {
            JsonObject account = signedIn(s, ex);
            java.util.Map<String, String> params = ex.params();
            String mobile = params.get("mobile");
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
            } else if (!codeMatches(s, mobile, params.get("code"))) {
                ex.json(200, StationServer.fail(40005, "短信验证码错误"));
            } else if (mobile.equals(str(account, "mobile"))) {
                ex.json(200, StationServer.fail(40007, "不能添加本账号的手机号"));
            } else {
                account.addProperty("other_complaint_mobile", mobile);
                s.table("verify_codes").remove(mobile);
                ex.json(200, StationServer.ok(true));
            }
        });
        s.route("POST", "/api/orion/ac/station/other/complaint/mobile/del", ex -> {
            JsonObject account = signedIn(s, ex);
            String mobile = ex.params().get("mobile");
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
            } else if (mobile == null || !mobile.equals(str(account, "other_complaint_mobile"))) {
                ex.json(200, StationServer.fail(40004, "该手机号未添加"));
            } else {
                account.remove("other_complaint_mobile");
                ex.json(200, StationServer.ok(true));
            }
        });
        s.route("POST", "/sixers/api/user/getUserInfo", ex -> {
            JsonObject account = signedIn(s, ex);
            if (account == null) {
                ex.json(200, sixersFail(40003, "登录已失效，请重新登录"));
                return;
            }
            JsonObject info = new JsonObject();
            info.addProperty("hasPassword", str(account, "password") != null && !str(account, "password").isEmpty());
            ex.json(200, StationServer.ok(info));
        });

        s.route("POST", "/sixers/api/weChat/getWeChatToken", ex -> {
            String code = ex.params().get("code");
            JsonObject user = code == null ? null : s.table("wechat_users").remove(code);
            if (user == null) {
                ex.json(200, sixersFail(40008, "微信授权已失效，请重试"));
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            s.table("wechat_tokens").put(token, user);
            JsonObject result = new JsonObject();
            result.addProperty("weChatToken", token);
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/sixers/api/weChat/checkWeChatUsed", ex -> {
            String token = ex.params().get("weChatToken");
            JsonObject user = token == null ? null : s.table("wechat_tokens").get(token);
            if (user == null) {
                ex.json(200, sixersFail(40008, "微信授权已失效，请重试"));
                return;
            }
            JsonObject result = new JsonObject();
            result.addProperty("weChatUsed", boundTo(s, str(user, "open_id")) != null);
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/sixers/api/weChat/authLogin", ex -> {
            String token = ex.params().get("weChatToken");
            JsonObject user = token == null ? null : s.table("wechat_tokens").remove(token);
            JsonObject account = user == null ? null : boundTo(s, str(user, "open_id"));
            if (account == null) {
                ex.json(200, sixersFail(40009, user == null ? "微信授权已失效，请重试" : "该微信未绑定账号，请使用手机号登录"));
                return;
            }
            String session = UUID.randomUUID().toString().replace("-", "");
            JsonObject row = new JsonObject();
            row.addProperty("uid", str(account, "uid"));
            row.addProperty("mobile", str(account, "mobile"));
            s.table("sessions").put(session, row);
            JsonObject result = new JsonObject();
            result.addProperty("token", session);
            result.addProperty("userId", str(account, "uid"));
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/sixers/api/weChat/bindWeChat", ex -> {
            JsonObject account = signedIn(s, ex);
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            String token = str(body, "weChatToken");
            JsonObject user = token == null ? null : s.table("wechat_tokens").get(token);
            if (account == null) {
                ex.json(200, sixersFail(40003, "登录已失效，请重新登录"));
            } else if (!codeMatches(s, str(account, "mobile"), str(body, "verificationCode"))) {
                ex.json(200, sixersFail(40005, "短信验证码错误"));
            } else if (user == null) {
                ex.json(200, sixersFail(40008, "微信授权已失效，请重试"));
            } else if (boundTo(s, str(user, "open_id")) != null) {
                ex.json(200, sixersFail(40007, "该微信已绑定其他账号"));
            } else {
                account.addProperty("we_chat_open_id", str(user, "open_id"));
                account.addProperty("we_chat_nick_name", str(user, "nick_name"));
                s.table("wechat_tokens").remove(token);
                s.table("verify_codes").remove(str(account, "mobile"));
                ex.json(200, StationServer.ok(true));
            }
        });
        s.route("POST", "/sixers/api/weChat/unbindWeChat", ex -> {
            JsonObject account = signedIn(s, ex);
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            if (account == null) {
                ex.json(200, sixersFail(40003, "登录已失效，请重新登录"));
            } else if (!codeMatches(s, str(account, "mobile"), str(body, "verificationCode"))) {
                ex.json(200, sixersFail(40005, "短信验证码错误"));
            } else if (str(account, "we_chat_open_id") == null) {
                ex.json(200, sixersFail(40004, "未绑定微信"));
            } else {
                account.remove("we_chat_open_id");
                account.remove("we_chat_nick_name");
                s.table("verify_codes").remove(str(account, "mobile"));
                ex.json(200, StationServer.ok(true));
            }
        });

        // the image check of a sign-in (see imageCheck): the request names its check by the
        // VerifyAuthToken header
        s.route("POST", "/api/phantom/obtain_captcha", ex -> {
            String token = ex.header("VerifyAuthToken");
            JsonObject check = token == null ? null : s.table("risk_checks").get(token);
            if (check == null) {
                ex.json(200, StationServer.fail(54003, "验证已失效"));
                return;
            }
            java.security.SecureRandom random = new java.security.SecureRandom();
            String captcha = String.format("%04d", random.nextInt(10000));
            check.addProperty("captcha", captcha);
            JsonObject result = new JsonObject();
            com.google.gson.JsonArray pictures = new com.google.gson.JsonArray();
            pictures.add("data:image/png;base64," + Base64.getEncoder().encodeToString(captchaPng(captcha)));
            result.add("pictures", pictures);
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/api/phantom/user_verify", ex -> {
            String token = ex.header("VerifyAuthToken");
            JsonObject check = token == null ? null : s.table("risk_checks").get(token);
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            String captcha = check == null ? null : str(check, "captcha");
            if (check != null) {
                check.remove("captcha");
            }
            if (captcha == null || !captcha.equals(str(body, "verify_code"))) {
                ex.json(200, StationServer.fail(54002, "验证码错误"));
                return;
            }
            check.addProperty("passed", true);
            ex.json(200, StationServer.ok(true));
        });
    }

    /** A refusal of the /sixers/ service: the envelope's message also under "errorMsg". */
    private static JsonObject sixersFail(int code, String msg) {
        JsonObject o = StationServer.fail(code, msg);
        o.addProperty("errorMsg", msg);
        return o;
    }

    /** The account a WeChat (its open id) is bound to, or null. */
    private static JsonObject boundTo(StationServer s, String openId) {
        for (JsonObject account : s.table("accounts").values()) {
            if (openId != null && openId.equals(str(account, "we_chat_open_id"))) {
                return account;
            }
        }
        return null;
    }

    /** Counts a wrong password for an account (none for an unknown mobile). */
    private static void failedSignIn(JsonObject account) {
        if (account != null) {
            synchronized (account) {
                account.addProperty("failed_sign_ins", account.has("failed_sign_ins") ? account.get("failed_sign_ins").getAsInt() + 1 : 1);
            }
        }
    }

    /**
     * The 54001 answer when the account's sign-in needs an image check (three wrong passwords in a
     * row) and the request's VerifyAuthToken names no passed check of it; null when it may go on.
     */
    private static JsonObject imageCheck(StationServer s, StationServer.Exchange ex, JsonObject account) {
        if (!account.has("failed_sign_ins") || account.get("failed_sign_ins").getAsInt() < 3) {
            return null;
        }
        String token = ex.header("VerifyAuthToken");
        JsonObject check = token == null ? null : s.table("risk_checks").get(token);
        if (check != null && check.has("passed") && str(account, "mobile").equals(str(check, "mobile"))) {
            s.table("risk_checks").remove(token);
            return null;
        }
        token = UUID.randomUUID().toString().replace("-", "");
        check = new JsonObject();
        check.addProperty("mobile", str(account, "mobile"));
        s.table("risk_checks").put(token, check);
        JsonObject answer = StationServer.fail(54001, "请完成安全验证");
        JsonObject result = new JsonObject();
        result.addProperty("verify_auth_token", token);
        answer.add("result", result);
        return answer;
    }

    /** The digits drawn as a PNG (a 3x5 dot font, each dot 6 px). */
    private static byte[] captchaPng(String digits) throws java.io.IOException {
        String[] font = {"111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
                "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(digits.length() * 24 + 6, 42,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, 0xFFFFFF);
            }
        }
        for (int i = 0; i < digits.length(); i++) {
            String glyph = font[digits.charAt(i) - '0'];
            for (int dot = 0; dot < 15; dot++) {
                if (glyph.charAt(dot) == '1') {
                    for (int y = 0; y < 6; y++) {
                        for (int x = 0; x < 6; x++) {
                            image.setRGB(6 + i * 24 + dot % 3 * 6 + x, 6 + dot / 3 * 6 + y, 0x333333);
                        }
                    }
                }
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * A tap on a button of a service card in the chat (a message of "chat_messages" to the
     * signed-in station, found by its msg id): the card keeps what was picked and its info answers,
     * which the app puts on the listed card. A rating card ("comment_list") keeps the rating picked
     * as its "comment"; a course answer card ("data" with "resolved" and "unresolved") marks the
     * button tapped chosen (button_status 1) and the other one spent (2); a card with one button
     * ("data" with "button_click_action") marks it done (status 1). A button already used is refused.
     * A course tapped in the welcome card is answered by a new message (see courseAnswer).
     */
    private static void installChatActions(final StationServer s) {
        s.route("POST", "/openapi/prairie/chat/message/callback", ex -> {
            String uid = chatUser(s, ex);
            java.util.Map<String, String> params = ex.params();
            if (uid == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            JsonObject message = null;
            for (JsonObject m : s.table("chat_messages").values()) {
                if (m.has("to") && uid.equals(str(m.getAsJsonObject("to"), "uid"))
                        && String.valueOf(params.get("msgId")).equals(str(m, "msg_id"))) {
                    message = m;
                }
            }
            JsonObject info = message == null ? null : message.getAsJsonObject("info");
            if (info == null) {
                ex.json(200, StationServer.fail(40004, "消息不存在"));
                return;
            }
            String buttonId = String.valueOf(params.get("buttonId"));
            if ("get_course_detail".equals(buttonId)) {
                courseAnswer(s, ex, message);
                return;
            }
            synchronized (message) {
                JsonObject data = info.getAsJsonObject("data");
                boolean done = false;
                if (info.has("comment_list")) {
                    for (JsonElement item : info.getAsJsonArray("comment_list")) {
                        if (buttonId.equals(str(item.getAsJsonObject(), "button_id"))) {
                            info.add("comment", item.deepCopy());
                            info.remove("comment_list");
                            done = true;
                            break;
                        }
                    }
                } else if (data != null && data.has("resolved") && data.has("unresolved")) {
                    JsonObject resolved = data.getAsJsonObject("resolved");
                    JsonObject unresolved = data.getAsJsonObject("unresolved");
                    boolean open = status(resolved, "button_status") == 0 && status(unresolved, "button_status") == 0;
                    if (open && (buttonId.equals(str(resolved, "button_id")) || buttonId.equals(str(unresolved, "button_id")))) {
                        boolean isResolved = buttonId.equals(str(resolved, "button_id"));
                        resolved.addProperty("button_status", isResolved ? 1 : 2);
                        unresolved.addProperty("button_status", isResolved ? 2 : 1);
                        done = true;
                    }
                } else if (data != null && data.has("button_click_action") && status(data, "status") == 0
                        && buttonId.equals(str(data.getAsJsonObject("button_click_action"), "button_id"))) {
                    data.addProperty("status", 1);
                    done = true;
                }
                if (!done) {
                    ex.json(200, StationServer.fail(40006, "该按钮不可操作"));
                    return;
                }
                JsonObject r = new JsonObject();
                r.add("info", info.deepCopy());
                ex.json(200, StationServer.ok(r));
            }
        });
    }

    /**
     * A course tapped in the service's welcome card ("data"."card_info"."course_sort_list", each
     * tab's "course_list" of {course_id, course_name}): the service answers it with a course answer
     * card to the station, a new message of "chat_messages" that the next inbox sync brings; its
     * data is the course's row of table "chat_courses" (course id to {title, course_url, tip_list,
     * resolved, unresolved}) with the course's id and name.
     */
    private static void courseAnswer(StationServer s, StationServer.Exchange ex, JsonObject card) throws java.io.IOException {
        JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
        JsonObject form = body.has("formParams") ? body.getAsJsonObject("formParams") : new JsonObject();
        String courseId = str(form, "courseId");
        JsonObject content = card.getAsJsonObject("info").has("data")
                && card.getAsJsonObject("info").getAsJsonObject("data").has("card_info")
                ? card.getAsJsonObject("info").getAsJsonObject("data").getAsJsonObject("card_info") : new JsonObject();
        JsonObject course = null;
        for (JsonElement tab : content.has("course_sort_list") ? content.getAsJsonArray("course_sort_list") : new com.google.gson.JsonArray()) {
            for (JsonElement item : tab.getAsJsonObject().has("course_list") ? tab.getAsJsonObject().getAsJsonArray("course_list") : new com.google.gson.JsonArray()) {
                if (courseId != null && courseId.equals(str(item.getAsJsonObject(), "course_id"))) {
                    course = item.getAsJsonObject();
                }
            }
        }
        JsonObject answer = courseId == null ? null : s.table("chat_courses").get(courseId);
        if (course == null || answer == null) {
            ex.json(200, StationServer.fail(40004, "课程不存在"));
            return;
        }
        JsonObject data = answer.deepCopy();
        data.addProperty("course_id", courseId);
        data.addProperty("course_name", str(course, "course_name"));
        JsonObject info = new JsonObject();
        info.addProperty("key", "mdkd_course_answer_template");
        info.add("data", data);
        JsonObject reply = new JsonObject();
        reply.addProperty("type", 64);
        reply.addProperty("chat_type_id", 26);
        reply.add("from", card.get("from").deepCopy());
        reply.add("to", card.get("to").deepCopy());
        reply.addProperty("ts", String.valueOf(System.currentTimeMillis() / 1000));
        reply.add("info", info);
        synchronized (s.table("chat_messages")) {
            long seq = nextChatSeq();
            reply.addProperty("seq", seq);
            reply.addProperty("msg_id", String.valueOf(seq));
            s.table("chat_messages").put(String.valueOf(seq), reply);
        }
        ex.json(200, StationServer.ok(new JsonObject()));
    }

    /** A card's status field, 0 when it has none. */
    private static int status(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
    }
}
