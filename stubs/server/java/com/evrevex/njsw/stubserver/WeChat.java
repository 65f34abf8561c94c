package com.evrevex.njsw.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for WeChat's sign-in API (https://api.weixin.qq.com/sns/...), test scope: the four calls
 * LoginWithWX makes. The WeChat app hands the app an authorization code for one of the accounts in
 * stubs/server/data/wechat.json; sns/oauth2/access_token trades it for an access token, a refresh
 * token and the account's openid, sns/auth checks a token, sns/oauth2/refresh_token renews one and
 * sns/userinfo gives the account's profile. Anything else gets WeChat's error answer
 * {"errcode":..,"errmsg":..}. Tokens live in memory for one run.
 */
final class WeChat {
    private final Map<String, JsonObject> byCode = new HashMap<>();
    private final Map<String, JsonObject> byToken = new HashMap<>();
    private final Map<String, JsonObject> byRefreshToken = new HashMap<>();

    WeChat(File dir) throws IOException {
        String text = new String(Files.readAllBytes(new File(dir, "wechat.json").toPath()), StandardCharsets.UTF_8);
        for (JsonElement e : JsonParser.parseString(text).getAsJsonArray()) {
            byCode.put(Api.str(e.getAsJsonObject(), "code"), e.getAsJsonObject());
        }
    }

    /** Returns {content type, body} for a path of the API, or null for any other path. */
    synchronized Object[] answer(String path, Map<String, String> query) {
        JsonObject account;
        JsonObject reply;
        switch (path) {
            case "/sns/oauth2/access_token":
                account = byCode.get(query.get("code"));
                reply = account == null ? error(40029, "invalid code") : grant(account, UUID.randomUUID().toString());
                break;
            case "/sns/oauth2/refresh_token":
                account = byRefreshToken.get(query.get("refresh_token"));
                reply = account == null ? error(40030, "invalid refresh_token") : grant(account, query.get("refresh_token"));
                break;
            case "/sns/auth":
            case "/sns/userinfo":
                account = byToken.get(query.get("access_token"));
                if (account == null) {
                    reply = error(40001, "invalid credential, access_token is invalid or not latest");
                } else if (!Api.str(account, "openid").equals(query.get("openid"))) {
                    reply = error(40003, "invalid openid");
                } else if (path.equals("/sns/auth")) {
                    reply = error(0, "ok");
                } else {
                    reply = account.deepCopy();
                    reply.remove("code");
                }
                break;
            default:
                return null;
        }
        return new Object[] {"application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8)};
    }

    /** A new access token for the account, with the given refresh token. */
    private JsonObject grant(JsonObject account, String refreshToken) {
        String token = UUID.randomUUID().toString().replace("-", "");
        byToken.put(token, account);
        byRefreshToken.put(refreshToken, account);
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", token);
        reply.addProperty("expires_in", 7200);
        reply.addProperty("refresh_token", refreshToken);
        reply.addProperty("openid", Api.str(account, "openid"));
        reply.addProperty("scope", "snsapi_userinfo");
        return reply;
    }

    private static JsonObject error(int code, String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("errcode", code);
        reply.addProperty("errmsg", msg);
        return reply;
    }
}
