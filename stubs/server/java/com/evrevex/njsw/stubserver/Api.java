package com.evrevex.njsw.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stand-in server's interface.php (both hosts) and its data: the signed domain/method protocol
 * of CPHttp and DuzheInterfaceUtil, and the catalogue, books, news, notices, farm-supply data,
 * users and applications behind it. Replies are {"code":"100","msg":..,"data":..} with the
 * request's state echoed and signed as DuzheInterfaceRequest checks them.
 */
final class Api {
    /** Request key of CPHttp and DuzheInterfaceUtil (HASH_KEY). */
    static final String HASH_KEY = "YOUR_HASH_KEY";
    /** Key of the web pages' requests (ReaderJSClass.genSignature) and of every reply signature. */
    static final String CLIENT_SECRET = "CLIENT_SECRET_PLACEHOLDER";
    static final String FILES = "http://www.reader-cloud.example/files/books/";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern IMG = Pattern.compile("src=\"(/upload/image/[^\"]+)\"");

    /** An error reply: its code and message. */
    static final class Fail extends RuntimeException {
        final String code;

        Fail(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final JsonObject catalog;
    private final List<JsonObject> books = new ArrayList<>();
    private final Map<String, byte[]> bookFiles = new HashMap<>();
    private final Map<String, Integer> bookWords = new HashMap<>();
    private final Map<String, Integer> hotWords = new LinkedHashMap<>();
    private final List<JsonObject> news = new ArrayList<>();
    private final List<JsonObject> notices = new ArrayList<>();
    private final JsonObject ag;
    private final JsonObject weather;
    private final JsonObject ads;
    private final JsonObject params;
    private final Set<String> pictures = new HashSet<>();
    private final byte[] apk;

    /**
     * Users, auth codes, SMS codes, avatars, applications, orders, error reports and scores are
     * held only in these maps and lists. Each start rebuilds users from users.json and leaves the
     * rest empty, so nothing written through the protocol outlives the process.
     */
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> auth = new HashMap<>();
    private final Set<String> expired = new HashSet<>();
    private final Map<String, String> sms = new HashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();
    private final Map<Integer, JsonObject> applies = new LinkedHashMap<>();
    private final List<JsonObject> orders = new ArrayList<>();
    private final List<JsonObject> bookErrors = new ArrayList<>();
    private final Map<String, int[]> scores = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUser = 10001;
    private int nextApply = 1;

    Api(File dir) throws IOException {
        JsonObject cat = read(dir, "catalog.json").getAsJsonObject();
        catalog = cat.getAsJsonObject("catalog");
        for (JsonElement e : cat.getAsJsonArray("books")) {
            JsonObject b = e.getAsJsonObject();
            books.add(b);
            buildBookFiles(b, new File(dir, "books/" + str(b, "id")));
        }
        for (JsonElement e : read(dir, "hotwords.json").getAsJsonArray()) {
            hotWords.put(str(e.getAsJsonObject(), "word"), e.getAsJsonObject().get("count").getAsInt());
        }
        for (JsonElement e : read(dir, "news.json").getAsJsonArray()) {
            JsonObject n = e.getAsJsonObject();
            news.add(n);
            pictures.add("www.news-site.example" + str(n, "face"));
            for (Matcher m = IMG.matcher(str(n, "content")); m.find(); ) {
                pictures.add("www.news-images.example" + m.group(1));
            }
        }
        read(dir, "notices.json").getAsJsonArray().forEach(e -> notices.add(e.getAsJsonObject()));
        ag = read(dir, "ag.json").getAsJsonObject();
        weather = read(dir, "weather.json").getAsJsonObject();
        ads = read(dir, "ads.json").getAsJsonObject();
        for (Map.Entry<String, JsonElement> pos : ads.getAsJsonObject("positions").entrySet()) {
            for (JsonElement e : pos.getValue().getAsJsonArray()) {
                JsonObject a = e.getAsJsonObject();
                pictures.add(a.has("ad_alt_pic") ? "www.readercloud.example" + str(a, "ad_alt_pic") : "www.adhost.example" + str(a, "ad_pic_alt"));
            }
        }
        params = read(dir, "params.json").getAsJsonObject();
        Map<String, byte[]> apkEntries = new LinkedHashMap<>();
        // The update package that apk() serves is a zip with one placeholder entry holding the
        // version JSON, not an installable Android package.
        apkEntries.put("assets/placeholder.txt", versionJson().getBytes(StandardCharsets.UTF_8));
        apk = StubServer.zip(apkEntries);
        for (JsonElement e : read(dir, "users.json").getAsJsonArray()) {
            addUser(e.getAsJsonObject().deepCopy());
        }
    }

    private static JsonElement read(File dir, String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
    }

    // ---- the protocol ----

    /** Answers one interface.php request, given its form fields. */
    synchronized String call(Map<String, String> form) {
        JsonObject reply;
        try {
            if (!signed(form)) {
                throw new Fail("97", "签名校验失败");
            }
            JsonElement p = JsonParser.parseString(form.getOrDefault("param", "{}"));
            if (!p.isJsonObject()) {
                throw new Fail("96", "参数错误");
            }
            reply = dispatch(form.get("domain") + "/" + form.get("method"), p.getAsJsonObject(), form.getOrDefault("auth_code", ""));
        } catch (Fail e) {
            reply = new JsonObject();
            reply.addProperty("code", e.code);
            reply.addProperty("msg", e.getMessage());
        } catch (RuntimeException e) {
            reply = new JsonObject();
            reply.addProperty("code", "96");
            reply.addProperty("msg", "参数错误: " + e.getMessage());
        }
        reply.addProperty("state", form.getOrDefault("state", ""));
        String text = GSON.toJson(reply);
        return text.substring(0, text.length() - 1) + ",\"signature\":\"" + hmacHex(text, CLIENT_SECRET) + "\"}";
    }

    /** The signature as CPHttp and DuzheInterfaceUtil make it (the web pages sign with the client secret). */
    private static boolean signed(Map<String, String> f) {
        StringBuilder s = new StringBuilder();
        for (String k : new String[] {"client_key", "timestamp", "domain", "method", "param", "state", "auth_code"}) {
            s.append(k).append(f.getOrDefault(k, ""));
        }
        String sig = f.get("signature");
        return sig != null && (sig.equalsIgnoreCase(hmacHex(s.toString(), HASH_KEY)) || sig.equalsIgnoreCase(hmacHex(s.toString(), CLIENT_SECRET)));
    }

    static String hmacHex(String text, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject dispatch(String call, JsonObject p, String authCode) {
        switch (call) {
            case "sys/params": return ok(sysParam(str(p, "module"), str(p, "keyname")));
            case "njsw/iswififree": return ok(wifiFree(str(p, "wifiname")));
            case "njsw/getweather": return ok(weather());
            case "njsw/sendsms": return sendSms(str(p, "mobile"), str(p, "type"));
            case "njsw/register": return ok(register(p));
            case "njsw/login": return ok(login(p));
            case "user/oauthlogin": return ok(oauthLogin(str(p, "media_type"), str(p, "oauth_data")));
            case "user/updateTokenData": return ok(oauthLogin(str(p, "media_type"), str(p, "toke_data")));
            case "user/logout": user(authCode); auth.remove(authCode); return ok((JsonElement) null);
            case "user/getmyinfo": return ok(userInfo(user(authCode), false));
            case "user/getmyfullinfo": return ok(userInfo(user(authCode), true));
            case "user/updatemyavatar": return ok(updateAvatar(user(authCode), str(p, "avatar"), str(p, "avatar_url")));
            case "book/getcategory": return ok(category(str(p, "parent_name"), num(p, "level", 2)));
            case "book/getcatalog": return ok(children(find(catalog, c -> str(c, "code").equals(str(p, "parent_code"))), 1));
            case "book/getlist": return ok(bookList(p));
            case "book/getrecommendbookbycatalog": return ok(recommend(str(p, "catalog_id")));
            case "book/gethotword": return ok(hotWords(num(p, "pageSize", 10)));
            case "book/getinfo":
            case "book/getfullinfo": return ok(bookInfo(book(str(p, "book_id"))));
            case "book/scorebook": return score(user(authCode), book(str(p, "book_id")), num(p, "book_score", 0));
            case "book/addbookerror": return addBookError(p);
            case "book/getdownloadurls": return ok(downloadUrls(book(str(p, "book_id")), p.has("is_preview") && p.get("is_preview").getAsBoolean()));
            // Read rights are never granted here. After checking that the book exists, every book,
            // free ones included, gets code 93 (not bought).
            case "buybook/getbookro": book(str(p, "book_id")); throw new Fail("93", "未购买本书，没有阅读权限");
            case "buybook/buybook": return buy(user(authCode), List.of(book(str(p, "book_id"))));
            case "buybook/buybooks": return buyAll(user(authCode), p.getAsJsonArray("data"));
            // The purchase list is always empty once the caller is signed in.
            case "buybook/getlist": user(authCode); return ok(new JsonArray());
            case "userorder/getorderlist":
                String me = user(authCode);
                return ok(page(filter(orders, o -> str(o, "user_id").equals(me)), p));
            case "news/getlist": return ok(page(newsList(str(p, "type")), p));
            case "news/getinfo": return ok(newsItem(first(news, n -> str(n, "id").equals(str(p, "id")))));
            case "notice/getlist": return ok(page(noticeList(str(p, "tag")), p));
            case "ad/getlistbyposition": return ok(positionAds(str(p, "ad_position_name")));
            case "ad/getlistbypositiontimerange": return ok(adsByDay(str(p, "ad_position_name"), str(p, "start_time"), str(p, "end_time")));
            case "ag/getagriculturallist": return ok(ag.getAsJsonArray("areas"));
            case "ag/getagriculturaltypelist": return ok(typeList(str(p, "optGroup")));
            case "ag/getagriculturalbrandlist": return ok(ag.getAsJsonArray("brands"));
            case "ag/getAgriculturalApplyCodeList": return ok(applyCode(agUser(p)));
            case "ag/getAgriculturalApplyList": return ok(applyList(agUser(p)));
            case "ag/getAgriculturalApply": return ok(array(apply(agUser(p), p)));
            case "ag/addAgriculturalApply": return ok(saveApply(agUser(p), p));
            case "ag/deleteAgriculturalApply": return ok(deleteApply(agUser(p), p));
            default: throw new Fail("98", "未知接口 " + call);
        }
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", "100");
        r.addProperty("msg", "成功");
        if (data != null) {
            r.add("data", data);
        }
        return r;
    }

    private static JsonObject ok(String data) {
        JsonObject r = ok((JsonElement) null);
        r.addProperty("data", data);
        return r;
    }

    // ---- users ----

    String smsCode(String mobile) {
        return sms.get(mobile);
    }

    boolean hasUser(String id) {
        return users.containsKey(id);
    }

    byte[] avatar(String userId) {
        return avatars.get(userId);
    }

    private JsonObject addUser(JsonObject u) {
        String id = String.valueOf(nextUser++);
        u.addProperty("user_id", id);
        if (!u.has("device_uuid")) {
            u.addProperty("device_uuid", UUID.randomUUID().toString());
        }
        users.put(id, u);
        return u;
    }

    private JsonObject byMobile(String mobile) {
        return first(users.values(), u -> mobile.equals(str(u, "mobile")), null);
    }

    private String user(String authCode) {
        if (authCode.isEmpty()) {
            throw new Fail("90", "没有登录");
        }
        if (expired.contains(authCode)) {
            throw new Fail("72", "登录已失效，请重新登录");
        }
        String id = auth.get(authCode);
        if (id == null) {
            throw new Fail("71", "认证码无效，请重新登录");
        }
        return id;
    }

    private JsonObject agUser(JsonObject p) {
        JsonObject u = users.get(str(p, "userId"));
        if (u == null) {
            throw new Fail("71", "用户不存在");
        }
        return u;
    }

    private JsonObject sendSms(String mobile, String type) {
        checkMobile(mobile);
        boolean registered = byMobile(mobile) != null;
        if (type.equals("0") && registered) {
            throw new Fail("74", "该手机号已注册");
        }
        if (!type.equals("0") && !registered) {
            throw new Fail("71", "该手机号尚未注册");
        }
        // The code is only kept in sms, where smsCode can read it, and no text message goes out,
        // although the reply says one was sent. A later register or login consumes it.
        sms.put(mobile, String.format("%06d", random.nextInt(1000000)));
        JsonObject r = ok((JsonElement) null);
        r.addProperty("msg", "验证码已发送");
        return r;
    }

    private static void checkMobile(String mobile) {
        if (!mobile.matches("1\\d{10}")) {
            throw new Fail("96", "手机号格式错误");
        }
    }

    private void checkCaptcha(String mobile, String captcha) {
        if (captcha.isEmpty() || !captcha.equals(sms.get(mobile))) {
            throw new Fail("73", "验证码错误");
        }
        sms.remove(mobile);
    }

    private JsonObject register(JsonObject p) {
        String mobile = str(p, "mobile");
        checkMobile(mobile);
        if (byMobile(mobile) != null) {
            throw new Fail("74", "该手机号已注册");
        }
        checkCaptcha(mobile, str(p, "captcha"));
        JsonObject u = new JsonObject();
        u.addProperty("mobile", mobile);
        u.addProperty("area", str(p, "area"));
        u.addProperty("coordinate", str(p, "coordinate"));
        return signIn(addUser(u));
    }

    private JsonObject login(JsonObject p) {
        String mobile = str(p, "mobile");
        JsonObject u = byMobile(mobile);
        if (u == null) {
            throw new Fail("71", "用户不存在，请先注册");
        }
        checkCaptcha(mobile, str(p, "captcha"));
        if (!str(p, "device_uuid").isEmpty()) {
            u.addProperty("device_uuid", str(p, "device_uuid"));
        }
        return signIn(u);
    }

    private JsonObject oauthLogin(String mediaType, String oauthData) {
        JsonObject data = JsonParser.parseString(oauthData.isEmpty() ? "{}" : oauthData).getAsJsonObject();
        String key = mediaType + ":" + str(data, "openid");
        if (mediaType.isEmpty() || str(data, "openid").isEmpty()) {
            throw new Fail("96", "第三方登录信息不完整");
        }
        JsonObject u = first(users.values(), x -> key.equals(str(x, "oauth")), null);
        if (u == null) {
            u = new JsonObject();
            u.addProperty("oauth", key);
            u.addProperty("user_nick_name", str(data, "username"));
            u.addProperty("logo", str(data, "figureurl"));
            addUser(u);
        }
        return signIn(u);
    }

    /** A new auth code for the user; the codes issued before it expire. */
    private JsonObject signIn(JsonObject u) {
        String id = str(u, "user_id");
        auth.entrySet().removeIf(e -> {
            boolean old = e.getValue().equals(id);
            if (old) {
                expired.add(e.getKey());
            }
            return old;
        });
        String code = UUID.randomUUID().toString().replace("-", "");
        auth.put(code, id);
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        JsonObject d = new JsonObject();
        d.addProperty("auth_code", code);
        d.addProperty("user_id", id);
        d.addProperty("last_log", u.has("last_log") ? str(u, "last_log") : now);
        d.addProperty("device_uuid", str(u, "device_uuid"));
        u.addProperty("last_log", now);
        return d;
    }

    private JsonObject userInfo(String id, boolean full) {
        JsonObject u = users.get(id);
        JsonObject d = new JsonObject();
        d.addProperty("user_id", id);
        d.addProperty("user_name", str(u, "mobile"));
        if (u.has("user_nick_name")) {
            d.addProperty("user_nick_name", str(u, "user_nick_name"));
        }
        if (avatars.containsKey(id)) {
            d.addProperty("user_logo1", "/avatar/" + id + ".jpg");
        } else if (!str(u, "logo").isEmpty()) {
            d.addProperty("user_logo1", str(u, "logo"));
        }
        if (full) {
            d.addProperty("mobile", str(u, "mobile"));
            // The coin balance is a fixed 0.00 for every user.
            d.addProperty("user_coin", "0.00");
        }
        return d;
    }

    private JsonObject updateAvatar(String id, String avatar, String avatarUrl) {
        if (!avatar.isEmpty()) {
            // An uploaded avatar is kept only in memory and is served as /avatar/<id>.jpg. It
            // takes the place of any logo URL in userInfo until an update that carries only a URL
            // drops it.
            avatars.put(id, Base64.getMimeDecoder().decode(avatar));
        } else if (!avatarUrl.isEmpty()) {
            avatars.remove(id);
            users.get(id).addProperty("logo", avatarUrl);
        } else {
            throw new Fail("96", "没有头像数据");
        }
        return userInfo(id, false);
    }

    // ---- catalogue and books ----

    boolean hasBook(String id) {
        return first(books, b -> str(b, "id").equals(id), null) != null;
    }

    byte[] bookFile(String path) {
        return path.startsWith("/files/books/") ? bookFiles.get(path.substring("/files/books/".length())) : null;
    }

    private JsonObject book(String id) {
        return first(books, b -> str(b, "id").equals(id));
    }

    /** The book's text parts as TXT, and as EPUBs: the whole book and a preview of its first part. */
    private void buildBookFiles(JsonObject b, File dir) throws IOException {
        File[] files = dir.listFiles((d, n) -> n.endsWith(".txt"));
        Arrays.sort(files);
        List<String> parts = new ArrayList<>();
        StringBuilder txt = new StringBuilder();
        for (File f : files) {
            String part = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            parts.add(part);
            txt.append(part).append('\n');
        }
        String id = str(b, "id");
        bookFiles.put(id + ".txt", txt.toString().getBytes(StandardCharsets.UTF_8));
        bookFiles.put(id + ".epub", epub(b, parts));
        bookFiles.put(id + "-preview.epub", epub(b, parts.subList(0, 1)));
        bookWords.put(id, txt.toString().replaceAll("\\s", "").length());
    }

    private static byte[] epub(JsonObject b, List<String> parts) {
        String uid = "njsw-" + str(b, "id");
        StringBuilder items = new StringBuilder();
        StringBuilder spine = new StringBuilder();
        StringBuilder nav = new StringBuilder();
        Map<String, byte[]> zip = new LinkedHashMap<>();
        zip.put("mimetype", utf8("application/epub+zip"));
        zip.put("META-INF/container.xml", utf8("<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"));
        for (int i = 1; i <= parts.size(); i++) {
            String[] lines = parts.get(i - 1).trim().split("\n");
            StringBuilder body = new StringBuilder("<h1>" + xml(lines[0]) + "</h1>");
            for (int l = 1; l < lines.length; l++) {
                body.append("<p>").append(xml(lines[l])).append("</p>");
            }
            zip.put("OEBPS/c" + i + ".xhtml", utf8("<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>"
                    + xml(lines[0]) + "</title></head><body>" + body + "</body></html>"));
            items.append("<item id=\"c").append(i).append("\" href=\"c").append(i).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"c").append(i).append("\"/>");
            nav.append("<navPoint id=\"p").append(i).append("\" playOrder=\"").append(i).append("\"><navLabel><text>").append(xml(lines[0]))
                    .append("</text></navLabel><content src=\"c").append(i).append(".xhtml\"/></navPoint>");
        }
        zip.put("OEBPS/content.opf", utf8("<?xml version=\"1.0\" encoding=\"utf-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"uid\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + xml(str(b, "name")) + "</dc:title><dc:creator>" + xml(str(b, "author"))
                + "</dc:creator><dc:language>zh</dc:language><dc:identifier id=\"uid\">" + uid + "</dc:identifier></metadata>"
                + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>" + items + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>"));
        zip.put("OEBPS/toc.ncx", utf8("<?xml version=\"1.0\" encoding=\"utf-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head><meta name=\"dtb:uid\" content=\""
                + uid + "\"/></head><docTitle><text>" + xml(str(b, "name")) + "</text></docTitle><navMap>" + nav + "</navMap></ncx>"));
        return StubServer.zip(zip);
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private JsonObject bookItem(JsonObject b) {
        JsonObject d = new JsonObject();
        d.addProperty("book_id", str(b, "id"));
        d.addProperty("book_name", str(b, "name"));
        d.addProperty("book_author", str(b, "author"));
        d.addProperty("book_desc", str(b, "desc"));
        d.add("book_price", b.get("price"));
        d.add("book_orginal_price", b.get("price"));
        d.add("catalog_id", b.get("catalog"));
        return d;
    }

    private JsonObject bookInfo(JsonObject b) {
        String id = str(b, "id");
        int[] s = scores.getOrDefault(id, new int[2]);
        JsonObject d = bookItem(b);
        d.addProperty("book_wc", bookWords.get(id));
        // Every book claims a preview and is_virtual 0, whatever the catalogue holds.
        d.addProperty("book_has_preview", true);
        d.addProperty("is_virtual", 0);
        d.addProperty("total_point", s[0]);
        d.addProperty("mark_people", s[1]);
        // nothing is ever paid for: only free books count as the reader's own
        d.addProperty("book_bought", b.get("price").getAsDouble() == 0);
        d.addProperty("book_cover", "http://www.readercloud.example/cover.php?book_id=" + id + "&type=big");
        return d;
    }

    private JsonArray downloadUrls(JsonObject b, boolean preview) {
        // Only free books get a full download. A priced one gets code 92, since nothing can be
        // bought here, while the preview link is always given.
        if (!preview && b.get("price").getAsDouble() > 0) {
            throw new Fail("92", "请先购买本书");
        }
        return array(FILES + str(b, "id") + (preview ? "-preview" : "") + ".epub");
    }

    private JsonObject score(String userId, JsonObject b, int score) {
        if (score < 1 || score > 10) {
            throw new Fail("96", "评分无效");
        }
        int[] s = scores.computeIfAbsent(str(b, "id"), k -> new int[2]);
        s[0] += score;
        s[1]++;
        JsonObject r = ok((JsonElement) null);
        r.addProperty("total_point", s[0]);
        r.addProperty("mark_people", s[1]);
        return r;
    }

    private JsonObject addBookError(JsonObject p) {
        book(str(p, "bookid"));
        if (str(p, "content").isEmpty()) {
            throw new Fail("96", "请填写错误内容");
        }
        bookErrors.add(p);
        JsonObject r = ok((JsonElement) null);
        r.addProperty("msg", "提交成功");
        return r;
    }

    /** Purchases are never paid: the order is kept as unpaid and the reply says so. */
    private JsonObject buy(String userId, List<JsonObject> list) {
        JsonObject order = new JsonObject();
        order.addProperty("out_trade_no", "NJ" + System.currentTimeMillis() + orders.size());
        order.addProperty("user_id", userId);
        order.addProperty("trade_status", "WAIT_BUYER_PAY");
        double fee = 0;
        JsonArray ids = new JsonArray();
        for (JsonObject b : list) {
            fee += b.get("price").getAsDouble();
            ids.add(str(b, "id"));
        }
        order.addProperty("total_fee", fee);
        order.add("book_ids", ids);
        orders.add(order);
        JsonObject r = new JsonObject();
        r.addProperty("code", "91");
        r.addProperty("msg", "订单未支付");
        r.add("data", order);
        return r;
    }

    private JsonObject buyAll(String userId, JsonArray data) {
        List<JsonObject> list = new ArrayList<>();
        JsonArray errors = new JsonArray();
        for (JsonElement e : data) {
            JsonObject b = book(str(e.getAsJsonObject(), "book_id"));
            list.add(b);
            JsonObject err = new JsonObject();
            err.addProperty("book_id", str(b, "id"));
            err.addProperty("msg", "未支付");
            errors.add(err);
        }
        JsonObject r = buy(userId, list);
        r.add("errors", errors);
        return r;
    }

    private JsonObject find(JsonObject node, Predicate<JsonObject> p) {
        if (p.test(node)) {
            return node;
        }
        if (node.has("children")) {
            for (JsonElement c : node.getAsJsonArray("children")) {
                JsonObject f = find(c.getAsJsonObject(), p);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The catalogs under node, depth levels deep; the innermost carry a thumb (a cover of one of their books). */
    private JsonArray children(JsonObject node, int depth) {
        JsonArray list = new JsonArray();
        if (node == null || !node.has("children")) {
            return list;
        }
        for (JsonElement e : node.getAsJsonArray("children")) {
            JsonObject c = e.getAsJsonObject();
            JsonObject d = new JsonObject();
            d.addProperty("book_catalog_name", str(c, "name"));
            d.add("full_code", c.get("code"));
            d.add("parent_code", node.get("code"));
            JsonObject b = first(books, x -> str(x, "catalog").startsWith(str(c, "code")), null);
            d.addProperty("thumb", b == null ? "" : "/cover.php?book_id=" + str(b, "id") + "&type=small");
            if (depth > 1) {
                JsonObject sub = new JsonObject();
                sub.add("data", children(c, depth - 1));
                d.add("children", sub);
            }
            list.add(d);
        }
        return list;
    }

    private JsonArray category(String parentName, int level) {
        JsonObject node = find(catalog, c -> str(c, "name").equals(parentName));
        if (node == null) {
            throw new Fail("94", "分类不存在");
        }
        return children(node, level);
    }

    private JsonArray bookList(JsonObject p) {
        String catalogId = str(p, "catalog_id");
        String search = str(p, "search").trim();
        JsonObject root = p.has("catalog_name") ? find(catalog, c -> str(c, "name").equals(str(p, "catalog_name"))) : catalog;
        String prefix = root == null ? "-" : catalogId.isEmpty() ? str(root, "code") : catalogId;
        if (!search.isEmpty() && num(p, "page", 1) == 1) {
            hotWords.merge(search, 1, Integer::sum);
        }
        return page(filter(books, b -> str(b, "catalog").startsWith(prefix)
                && (str(b, "name").contains(search) || str(b, "author").contains(search) || str(b, "desc").contains(search)), this::bookItem), p);
    }

    private JsonArray recommend(String catalogId) {
        List<JsonObject> list = filter(books, b -> str(b, "catalog").startsWith(catalogId), this::bookItem);
        list.sort((a, b) -> Boolean.compare(book(str(b, "book_id")).has("recommend"), book(str(a, "book_id")).has("recommend")));
        JsonArray r = new JsonArray();
        list.stream().limit(6).forEach(r::add);
        return r;
    }

    private JsonArray hotWords(int n) {
        JsonArray r = new JsonArray();
        hotWords.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(n).forEach(e -> {
            JsonObject w = new JsonObject();
            w.addProperty("word", e.getKey());
            w.addProperty("count", e.getValue());
            r.add(w);
        });
        return r;
    }

    // ---- news, notices, ads, weather, settings ----

    boolean hasPicture(String host, String path) {
        return pictures.contains(host + path);
    }

    private List<JsonObject> newsList(String type) {
        List<JsonObject> list = filter(news, n -> type.isEmpty() || type.equals("0") || str(n, "type").equals(type), this::newsItem);
        list.sort((a, b) -> str(b, "create_date").compareTo(str(a, "create_date")));
        return list;
    }

    private JsonObject newsItem(JsonObject n) {
        JsonObject d = new JsonObject();
        d.addProperty("id", str(n, "id"));
        d.addProperty("title", str(n, "title"));
        d.addProperty("news_face", str(n, "face"));
        d.addProperty("content", str(n, "content"));
        d.addProperty("news_desc", str(n, "desc"));
        d.addProperty("create_date", str(n, "date"));
        d.addProperty("news_tag", str(n, "tag"));
        d.addProperty("type_name", str(n, "type_name"));
        return d;
    }

    private List<JsonObject> noticeList(String tag) {
        List<JsonObject> list = filter(notices, n -> tag.isEmpty() || str(n, "tag").equals(tag), n -> {
            JsonObject d = new JsonObject();
            for (String k : new String[] {"id", "title", "alert", "ntype", "ntext"}) {
                d.addProperty(k, str(n, k));
            }
            d.addProperty("create_data", str(n, "date"));
            return d;
        });
        list.sort((a, b) -> str(b, "create_data").compareTo(str(a, "create_data")));
        return list;
    }

    private JsonArray positionAds(String position) {
        JsonArray list = ads.getAsJsonObject("positions").getAsJsonArray(position);
        if (list == null) {
            throw new Fail("94", "广告位不存在");
        }
        return list;
    }

    /** For each day from start to end (at most 31): the position's pictures for that day, keyed yyyy-MM-dd. */
    private JsonObject adsByDay(String position, String start, String end) {
        JsonArray list = positionAds(position);
        LocalDate from = day(start);
        LocalDate to = end.isEmpty() ? from : day(end);
        JsonObject r = new JsonObject();
        for (LocalDate d = from; !d.isAfter(to) && r.size() < 31; d = d.plusDays(1)) {
            String md = d.format(DateTimeFormatter.ofPattern("MM-dd"));
            JsonArray pics = new JsonArray();
            for (JsonElement e : list) {
                if (!e.getAsJsonObject().has("date") || str(e.getAsJsonObject(), "date").equals(md)) {
                    JsonObject a = new JsonObject();
                    a.addProperty("ad_pic_alt", str(e.getAsJsonObject(), "ad_pic_alt"));
                    pics.add(a);
                }
            }
            r.add(d.toString(), pics);
        }
        return r;
    }

    private static LocalDate day(String s) {
        String digits = s.replaceAll("\\D", "");
        if (digits.length() < 8) {
            throw new Fail("96", "日期格式错误");
        }
        return LocalDate.parse(digits.substring(0, 8), DateTimeFormatter.BASIC_ISO_DATE);
    }

    /** The start-up slideshow (AdUtil): its pictures lie beside the ad.json asked for. */
    String slideshow(String imgBase) {
        JsonObject s = ads.getAsJsonObject("slides").deepCopy();
        s.addProperty("imgbase", imgBase);
        return GSON.toJson(s);
    }

    boolean hasSlide(String img) {
        return first(ads.getAsJsonObject("slides").getAsJsonArray("ads"), a -> str(a.getAsJsonObject(), "img").equals(img), null) != null;
    }

    int slideColour(String img) {
        JsonElement a = first(ads.getAsJsonObject("slides").getAsJsonArray("ads"), x -> str(x.getAsJsonObject(), "img").equals(img), null);
        return Integer.parseInt(str(a.getAsJsonObject(), "bgcolor").substring(1), 16);
    }

    JsonObject weather() {
        JsonArray days = weather.getAsJsonArray("days");
        LocalDate today = LocalDate.now();
        JsonObject d = new JsonObject();
        for (int i = 0; i < 7; i++) {
            // No forecast is fetched: the seven days cycle through weather.json's days, picked by
            // day of year modulo their count. With 5 entries on day 40, f1 is entry 0 (40 % 5) and
            // f2 is entry 1.
            JsonObject w = days.get((today.getDayOfYear() + i) % days.size()).getAsJsonObject();
            JsonObject f = new JsonObject();
            f.addProperty("day", today.plusDays(i).format(DateTimeFormatter.BASIC_ISO_DATE));
            for (String half : new String[] {"day", "night"}) {
                f.addProperty(half + "_air_temperature", str(w, half.equals("day") ? "high" : "low"));
                f.addProperty(half + "_weather", str(w, "weather"));
                f.addProperty(half + "_weather_pic", "http://www.weather.example/icon/" + half + "/" + str(w, "pic") + ".png");
                f.addProperty(half + "_wind_direction", str(w, "wind"));
                f.addProperty(half + "_wind_power", str(w, "power"));
            }
            f.addProperty("sun_begin_end", str(w, "sun"));
            d.add("f" + (i + 1), f);
        }
        // now: between the night low and the day high, warmest at 14:00
        JsonObject w = days.get(today.getDayOfYear() % days.size()).getAsJsonObject();
        LocalTime time = LocalTime.now();
        int low = w.get("low").getAsInt();
        int high = w.get("high").getAsInt();
        JsonObject now = weather.getAsJsonObject("now");
        JsonObject n = new JsonObject();
        // The current temperature is made up from the clock. For low 10 and high 20 it is 20 at
        // 14:00, 11 at 02:00 (10 + 10 × 2/14, rounded) and 10 at midnight. Humidity and air
        // quality come unchanged from weather.json's now.
        n.addProperty("temperature", String.valueOf(Math.round(low + (high - low) * (1 - Math.abs(time.getHour() - 14) / 14.0))));
        n.addProperty("sd", str(now, "sd"));
        n.addProperty("temperature_time", time.format(DateTimeFormatter.ofPattern("HH:mm")));
        n.addProperty("weather", str(w, "weather"));
        n.addProperty("wind_direction", str(w, "wind"));
        n.addProperty("wind_power", str(w, "power"));
        n.addProperty("weather_pic", "http://www.weather.example/icon/" + (time.getHour() >= 6 && time.getHour() < 18 ? "day/" : "night/") + str(w, "pic") + ".png");
        JsonObject aqi = new JsonObject();
        aqi.addProperty("aqi", str(now, "aqi"));
        aqi.addProperty("quality", str(now, "quality"));
        n.add("aqiDetail", aqi);
        d.add("now", n);
        d.add("cityInfo", weather.getAsJsonObject("cityInfo"));
        return d;
    }

    private String sysParam(String module, String key) {
        JsonObject m = params.getAsJsonObject(module);
        JsonElement v = m == null ? null : m.get(key);
        if (v == null || key.equals("free_wifi")) {
            throw new Fail("96", "参数不存在");
        }
        if (key.equals("android_version")) {
            v = v.deepCopy();
            // The reported packageSize is the byte length of the placeholder zip built in the
            // constructor, not of a real release.
            v.getAsJsonObject().addProperty("packageSize", apk.length + " bytes");
        }
        return v.isJsonPrimitive() ? v.getAsString() : GSON.toJson(v);
    }

    private String wifiFree(String ssid) {
        String name = ssid.replaceAll("^\"|\"$", "");
        boolean free = false;
        for (JsonElement e : params.getAsJsonObject("APP_NJSW").getAsJsonArray("free_wifi")) {
            free |= e.getAsString().equals(name);
        }
        return "{\"isfree\":" + free + "}";
    }

    /** version.json of the update check (CheckUpdateUtil), from the release that sys/params names. */
    String versionJson() {
        JsonObject v = params.getAsJsonObject("APP_NJSW").getAsJsonObject("android_version");
        return "{\"versionCode\":\"" + str(v, "versionCode") + "\",\"versionName\":\"" + str(v, "versionName") + "\"}";
    }

    byte[] apk() {
        return apk;
    }

    // ---- farm-supply applications ----

    private JsonArray typeList(String group) {
        JsonArray r = new JsonArray();
        for (JsonElement e : ag.getAsJsonArray("types")) {
            if (group.isEmpty() || str(e.getAsJsonObject(), "optGroup").equals(group)) {
                r.add(e);
            }
        }
        return r;
    }

    private JsonArray applyCode(JsonObject u) {
        JsonObject d = new JsonObject();
        d.addProperty("codeUrl", "/qr/" + str(u, "user_id") + ".png");
        return array(d);
    }

    private JsonArray applyList(JsonObject u) {
        JsonArray r = new JsonArray();
        List<JsonObject> mine = filter(applies.values(), a -> str(a, "userId").equals(str(u, "user_id")));
        for (int i = mine.size() - 1; i >= 0; i--) {
            r.add(mine.get(i));
        }
        return r;
    }

    private JsonObject apply(JsonObject u, JsonObject p) {
        JsonObject a = p.has("id") ? applies.get(p.get("id").getAsInt()) : null;
        if (a == null || !str(a, "userId").equals(str(u, "user_id"))) {
            throw new Fail("94", "申请不存在");
        }
        return a;
    }

    /** Adds an application, or with an id replaces one of the user's that is not yet approved. */
    private JsonObject saveApply(JsonObject u, JsonObject p) {
        for (String k : new String[] {"applcateName", "contactPhone", "detailAddress"}) {
            if (str(p, k).isEmpty()) {
                throw new Fail("96", "请填写完整的申请信息");
            }
        }
        JsonObject a;
        if (p.has("id")) {
            JsonObject old = apply(u, p);
            if (old.get("checkState").getAsInt() == 1) {
                throw new Fail("95", "申请已通过审核，不能修改");
            }
            // the form is sent whole: its fields replace the old ones
            a = new JsonObject();
            for (String k : new String[] {"id", "orderNo", "userId", "createTime"}) {
                a.add(k, old.get(k));
            }
            applies.put(a.get("id").getAsInt(), a);
        } else {
            int id = nextApply++;
            a = new JsonObject();
            a.addProperty("id", id);
            a.addProperty("orderNo", "NJSW" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%04d", id));
            a.addProperty("userId", str(u, "user_id"));
            a.addProperty("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            applies.put(id, a);
        }
        for (Map.Entry<String, JsonElement> e : p.entrySet()) {
            if (!e.getKey().equals("id") && !e.getKey().equals("userId")) {
                a.add(e.getKey(), e.getValue());
            }
        }
        // Each save overwrites any checkState the form carried with 0, waiting, so a replaced
        // application goes back to waiting too.
        a.addProperty("checkState", 0);
        a.addProperty("checkDescription", "等待审核");
        return a;
    }

    private JsonObject deleteApply(JsonObject u, JsonObject p) {
        JsonObject a = apply(u, p);
        if (a.get("checkState").getAsInt() == 1) {
            throw new Fail("95", "申请已通过审核，不能删除");
        }
        applies.remove(a.get("id").getAsInt());
        return null;
    }

    // ---- helpers ----

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int num(JsonObject o, String key, int dflt) {
        String s = str(o, key);
        try {
            return s.isEmpty() ? dflt : (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new Fail("96", "参数错误: " + key);
        }
    }

    private static JsonArray page(List<JsonObject> list, JsonObject p) {
        int size = Math.max(1, Math.min(100, num(p, "pageSize", num(p, "pagesize", 10))));
        int from = (Math.max(1, num(p, "page", 1)) - 1) * size;
        JsonArray r = new JsonArray();
        list.stream().skip(from).limit(size).forEach(r::add);
        return r;
    }

    private static JsonArray array(Object item) {
        JsonArray r = new JsonArray();
        if (item instanceof JsonElement) {
            r.add((JsonElement) item);
        } else {
            r.add((String) item);
        }
        return r;
    }

    private static <T> List<T> filter(Iterable<T> items, Predicate<T> p) {
        List<T> r = new ArrayList<>();
        items.forEach(i -> {
            if (p.test(i)) {
                r.add(i);
            }
        });
        return r;
    }

    private static List<JsonObject> filter(Iterable<JsonObject> items, Predicate<JsonObject> p, java.util.function.Function<JsonObject, JsonObject> map) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject o : filter(items, p)) {
            r.add(map.apply(o));
        }
        return r;
    }

    private static <T> T first(Iterable<T> items, Predicate<T> p) {
        T t = first(items, p, null);
        if (t == null) {
            throw new Fail("94", "记录不存在");
        }
        return t;
    }

    private static <T> T first(Iterable<T> items, Predicate<T> p, T dflt) {
        for (T t : items) {
            if (p.test(t)) {
                return t;
            }
        }
        return dflt;
    }
}
