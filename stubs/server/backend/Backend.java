/*
 * Backend stand-in: a small server in place of the app's backend and of WeChat's OAuth API.
 * It keeps users, SMS codes, tokens, WeChat sign-ins and uploaded files in memory and answers the
 * calls the app makes under /app-dev-api/ and /sns/. "Sent" SMS codes and new invite codes go to
 * its log (stdout and the file named by -Dbackend.log). HTTPS on 443 (key store -Dbackend.keystore,
 * password "changeit"), HTTP on 80, one handler for both; -Dbackend.dir holds release.properties.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The server: start()/stop() for the test run, main() to run it by hand. */
public final class Backend implements HttpHandler {
    private static final String API = "/app-dev-api/";
    private static final String JSON_TYPE = "application/json;charset=utf-8";
    private static Backend running;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();      // by phone number
    private final Map<String, String> smsCodes = new HashMap<>();       // phone -> last code sent
    private final Map<String, User> tokens = new HashMap<>();           // every token issued
    private final Map<String, Blob> files = new HashMap<>();            // served under /uploads/
    private final Map<String, WxUser> wxByCode = new HashMap<>();
    private final Map<String, WxUser> wxByAccessToken = new HashMap<>();
    private final Map<String, WxUser> wxByUnionid = new HashMap<>();
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService pool;

    private static final class User {
        int id;
        String userId, mobile, inviteCode, logo = "", nickname, realName = "", userSex = "0";
        String userType = "user", userPass = "", openid = "", unionid = "", way = "", recommender = "";

        JSONObject json() {
            JSONObject o = new JSONObject(true);
            o.put("id", id);
            o.put("user_id", userId);
            o.put("mobile", mobile);
            o.put("logo", logo);
            o.put("nickname", nickname);
            o.put("isRoot", "0");
            o.put("openid", openid);
            o.put("unionid", unionid);
            o.put("way", way);
            o.put("count_look", "0");
            o.put("sources", "android");
            return o;
        }
    }

    private static final class WxUser {
        String openid, unionid, nickname, headimgurl;
    }

    private static final class Blob {
        final String type;
        final byte[] bytes;

        Blob(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    /** Starts the server on 443 and 80; false (and nothing started) when a port is taken. */
    public static synchronized boolean start() throws Exception {
        if (running != null) {
            return true;
        }
        Backend b = new Backend();
        InetAddress lo = InetAddress.getLoopbackAddress();
        b.pool = Executors.newCachedThreadPool();
        try {
            b.https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
            SSLContext ssl = sslContext();
            // Initialises the JDK's TLS classes now: once Robolectric puts Conscrypt first among the
            // security providers, their first use in this JVM fails on Conscrypt's EC parameters.
            ssl.createSSLEngine();
            b.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            b.http = HttpServer.create(new InetSocketAddress(lo, 80), 0);
        } catch (BindException e) {
            if (b.https != null) {
                b.https.stop(0);
            }
            b.pool.shutdown();
            log("BACKEND port taken (" + e.getMessage() + "), not started");
            return false;
        }
        for (HttpServer s : new HttpServer[] {b.https, b.http}) {
            s.createContext("/", b);
            s.setExecutor(b.pool);
            s.start();
        }
        running = b;
        log("BACKEND started on 443 and 80");
        return true;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.https.stop(0);
            running.http.stop(0);
            running.pool.shutdownNow();
            running = null;
            log("BACKEND stopped");
        }
    }

    public static void main(String[] args) throws Exception {
        if (!start()) {
            System.exit(1);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(Backend::stop));
    }

    private static SSLContext sslContext() throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("backend.keystore")))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Prints a line and appends it to the backend.log file. */
    static synchronized void log(String line) {
        System.out.println(line);
        String file = System.getProperty("backend.log");
        if (file != null) {
            try {
                Files.write(Paths.get(file), (line + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                System.err.println("backend log: " + e);
            }
        }
    }

    // ---------------------------------------------------------------- request plumbing

    /** What a request gets back. */
    private static final class Reply {
        final int code;
        final String type;
        final byte[] bytes;

        Reply(int code, String type, byte[] bytes) {
            this.code = code;
            this.type = type;
            this.bytes = bytes;
        }
    }

    private static Reply json(JSONObject o) {
        return new Reply(200, JSON_TYPE, o.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply r;
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readAllBytes();
            String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            Map<String, String> p = new HashMap<>();
            Map<String, Blob> parts = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.ISO_8859_1), p);
            } else if (ct != null && ct.startsWith("multipart/form-data")) {
                parseMultipart(body, ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), p, parts);
            }
            synchronized (this) {
                r = route(ex, path, p, parts, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = new Reply(500, JSON_TYPE, obj("status", 500, "msg", e.toString()).toJSONString()
                    .getBytes(StandardCharsets.UTF_8));
        }
        log("HTTP " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host")
                + ex.getRequestURI() + " " + r.code);
        ex.getResponseHeaders().set("Content-Type", r.type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(r.code, head ? -1 : r.bytes.length);
        if (!head) {
            ex.getResponseBody().write(r.bytes);
        }
        ex.close();
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Pattern PART_TYPE = Pattern.compile("(?im)^content-type:\\s*(\\S+)");

    /** Splits a multipart body on its boundary: text parts into fields, file parts into parts. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields,
            Map<String, Blob> parts) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;            // past the delimiter and its CRLF
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, blankLine, start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);   // minus the CRLF
            Matcher name = NAME.matcher(head);
            if (name.find()) {
                Matcher file = FILENAME.matcher(head);
                Matcher type = PART_TYPE.matcher(head);
                if (file.find()) {
                    String ext = file.group(1).contains(".") ? file.group(1).replaceAll(".*(\\.[^.]*)$", "$1") : "";
                    parts.put(name.group(1), new Blob(type.find() ? type.group(1) : "application/octet-stream",
                            content));
                    fields.put(name.group(1) + ".ext", ext);
                } else {
                    fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- the endpoints

    private Reply route(HttpExchange ex, String path, Map<String, String> p, Map<String, Blob> parts,
            byte[] body) throws Exception {
        switch (path) {
            case API + "login/SendSMS":
                return json(sendSms(p.get("phoneNumber")) ? obj("status", 200, "msg", "ok")
                        : obj("status", 400, "msg", "bad phone number"));
            case API + "login/loginForMobile": {
                String phone = p.get("mobile");
                if (!codeMatches(phone, p.get("valiCode"))) {
                    return json(obj("status", "400", "msg", "wrong verification code"));
                }
                smsCodes.remove(phone);
                return loginAnswer(userFor(phone), "sms");
            }
            case API + "login/loginFreeMobile": {
                JSONObject req = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
                req = req == null ? new JSONObject() : req;
                String phone = null;
                try {
                    phone = new String(Base64.getUrlDecoder().decode(req.getString("token")), StandardCharsets.UTF_8);
                } catch (RuntimeException e) {
                    // undecodable token: refused below
                }
                if (phone == null || !phone.matches("\\d{11}") || isEmpty(req.getString("opToken"))
                        || isEmpty(req.getString("operator"))) {
                    return json(obj("status", "401", "msg", "carrier verification failed"));
                }
                return loginAnswer(userFor(phone), "onekey");
            }
            case API + "sendSmsCode": {
                String phone = p.get("phoneNumber");
                if (!sendSms(phone)) {
                    return json(obj("result", "FAIL"));
                }
                return json(obj("result", users.containsKey(phone) ? "userExist" : "SUCCESS"));
            }
            case API + "saveUsersRegisteredWithSms":
                return register(p);
            case API + "loginWithSmsAndWeixinInfoForApp": {
                String phone = p.get("userName");
                User u = users.get(phone);
                if (u == null) {
                    return json(obj("result", "NOT_EXIST"));
                }
                if (!codeMatches(phone, p.get("smsCode"))) {
                    return json(obj("result", "CHECKCODE_ERROR"));
                }
                smsCodes.remove(phone);
                bindWeixin(u, p);
                u.way = "weixin";
                return json(obj("result", "SUCCESS", "datalist", datalist(u)));
            }
            case API + "login/pdLogin": {
                User u = tokens.get(p.get("userToken"));
                String id = p.get("userId");
                if (u == null || !(u.userId.equals(id) || String.valueOf(u.id).equals(id))) {
                    return json(obj("status", "401", "msg", "invalid user or token"));
                }
                return loginAnswer(u, u.way);
            }
            case API + "account/uploadLogo": {
                Blob file = parts.get("file");
                if (file == null) {
                    return json(obj("status", 400, "msg", "no file"));
                }
                String url = store(file, p.get("file.ext"));
                User u = tokens.get(ex.getRequestHeaders().getFirst("headerUserToken"));
                if (u != null) {
                    u.logo = url;
                }
                return json(obj("status", 200, "msg", "ok", "data", obj("path", url)));
            }
            case API + "login/getAndroidVersion":
                return version();
            case "/sns/oauth2/access_token": {
                // Only the code parameter is read here, so appid, secret and grant_type are
                // ignored. Because of computeIfAbsent, the same code can be exchanged again and
                // again for the same sign-in, whereas WeChat rejects a code after its first use.
                String code = p.get("code");
                if (isEmpty(code)) {
                    return json(obj("errcode", 40029, "errmsg", "invalid code"));
                }
                WxUser wx = wxByCode.computeIfAbsent(code, c -> newWxUser());
                String accessToken = newToken();
                wxByAccessToken.put(accessToken, wx);
                // An access token issued here stays valid for as long as the server runs, whatever
                // expires_in says, while WeChat expires it after the stated time. The refresh
                // token is not recorded, so no call here accepts it.
                return json(obj("access_token", accessToken, "expires_in", 7200, "refresh_token", newToken(),
                        "openid", wx.openid, "scope", "snsapi_userinfo", "unionid", wx.unionid));
            }
            case "/sns/userinfo": {
                WxUser wx = wxByAccessToken.get(p.get("access_token"));
                if (wx == null || !wx.openid.equals(p.get("openid"))) {
                    return json(obj("errcode", 40001, "errmsg", "invalid credential"));
                }
                // Only these four fields are returned and the lang parameter is ignored, while
                // WeChat's userinfo also returns sex, province, city, country and privilege.
                return json(obj("openid", wx.openid, "unionid", wx.unionid, "nickname", wx.nickname,
                        "headimgurl", wx.headimgurl));
            }
            default:
                break;
        }
        if (path.startsWith("/uploads/") && files.containsKey(path.substring(9))) {
            Blob b = files.get(path.substring(9));
            return new Reply(200, b.type, b.bytes);
        }
        Properties rel = release();
        if (path.equals("/download/" + rel.getProperty("apk"))) {
            return new Reply(200, "application/vnd.android.package-archive",
                    Files.readAllBytes(dir().resolve(rel.getProperty("apk"))));
        }
        return new Reply(404, JSON_TYPE, obj("status", 404, "msg", "not found").toJSONString()
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Registration: Existed, then the SMS code, then the invite code. */
    private Reply register(Map<String, String> p) {
        String phone = isEmpty(p.get("phoneNumber")) ? p.get("userName") : p.get("phoneNumber");
        if (phone == null || !phone.matches("\\d{11}")) {
            return json(obj("result", "FAIL"));
        }
        if (users.containsKey(phone)) {
            return json(obj("result", "Existed"));
        }
        if (!codeMatches(phone, p.get("smsCode"))) {
            return json(obj("result", "CHECKCODE_ERROR"));
        }
        User inviter = null;
        String invite = p.get("inviteCode");
        if (!isEmpty(invite)) {
            for (User u : users.values()) {
                if (u.inviteCode.equalsIgnoreCase(invite)) {
                    inviter = u;
                }
            }
            if (inviter == null) {
                return json(obj("result", "CHECK_FAIL"));
            }
        }
        smsCodes.remove(phone);
        User u = userFor(phone);
        u.userPass = p.getOrDefault("userPass", "");
        u.userType = isEmpty(p.get("userType")) ? "user" : p.get("userType");
        u.recommender = inviter == null ? "" : inviter.mobile;
        u.way = "register";
        bindWeixin(u, p);
        return json(obj("result", "SUCCESS", "datalist", datalist(u)));
    }

    /** Binds the WeChat sign-in the form names (unionid, headPic, realName) to the user. */
    private void bindWeixin(User u, Map<String, String> p) {
        if (!isEmpty(p.get("realName"))) {
            u.realName = p.get("realName");
            u.nickname = u.realName;
        }
        if (!isEmpty(p.get("headPic"))) {
            u.logo = p.get("headPic");
        }
        if (!isEmpty(p.get("unionid"))) {
            u.unionid = p.get("unionid");
            WxUser wx = wxByUnionid.get(u.unionid);
            u.openid = wx == null ? "" : wx.openid;
        }
    }

    private JSONObject datalist(User u) {
        return obj("userName", u.mobile, "realName", u.realName, "userSex", u.userSex, "phoneNumber", u.mobile,
                "userType", u.userType, "appToken", newToken(u), "companyUUID", "", "recommender", u.recommender,
                "belongApplicant", "");
    }

    private Reply loginAnswer(User u, String way) {
        u.way = way;
        return json(obj("status", "200", "msg", "ok", "data", obj("token", newToken(u), "user", u.json())));
    }

    private Reply version() throws IOException {
        Properties rel = release();
        return json(obj("status", 200, "msg", "ok", "data", obj(
                "version", rel.getProperty("version"),
                "versionCode", Integer.parseInt(rel.getProperty("versionCode").trim()),
                "download", "https://www.app.example/download/" + rel.getProperty("apk"),
                "title", rel.getProperty("title"),
                "explain", rel.getProperty("explain"),
                "isEnforce", String.valueOf(Boolean.parseBoolean(rel.getProperty("isEnforce").trim())))));
    }

    private static Path dir() {
        return Paths.get(System.getProperty("backend.dir"));
    }

    private static Properties release() throws IOException {
        Properties rel = new Properties();
        try (Reader r = Files.newBufferedReader(dir().resolve("release.properties"), StandardCharsets.UTF_8)) {
            rel.load(r);
        }
        return rel;
    }

    // ---------------------------------------------------------------- state helpers

    /** Makes a new 6-digit code for an 11-digit number and "sends" it (a log line). */
    private boolean sendSms(String phone) {
        if (phone == null || !phone.matches("\\d{11}")) {
            return false;
        }
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        log("SMS " + phone + " " + code);
        return true;
    }

    private boolean codeMatches(String phone, String code) {
        return phone != null && code != null && code.equals(smsCodes.get(phone));
    }

    /** The user with that number, created (with a new invite code) the first time. */
    private User userFor(String phone) {
        User u = users.get(phone);
        if (u == null) {
            u = new User();
            u.id = users.size() + 1;
            u.userId = String.valueOf(100000 + u.id);
            u.mobile = phone;
            u.nickname = "user" + phone.substring(phone.length() - 4);
            do {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 6; i++) {
                    sb.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
                }
                u.inviteCode = sb.toString();
            } while (inviteTaken(u.inviteCode));
            users.put(phone, u);
            log("INVITE " + phone + " " + u.inviteCode);
        }
        return u;
    }

    private boolean inviteTaken(String code) {
        return users.values().stream().anyMatch(x -> x.inviteCode.equals(code));
    }

    private String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private String newToken(User u) {
        String t = newToken();
        tokens.put(t, u);
        return t;
    }

    private String store(Blob b, String ext) {
        String name = newToken() + (ext == null ? "" : ext);
        files.put(name, b);
        return "https://www.image-host.example/uploads/" + name;
    }

    /** A new WeChat sign-in with its own ids, nickname and a generated avatar. */
    private WxUser newWxUser() {
        WxUser wx = new WxUser();
        int n = wxByCode.size() + 1;
        wx.openid = "o" + newToken().substring(0, 27);
        wx.unionid = "u" + newToken().substring(0, 27);
        wx.nickname = "wx" + n;
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(random.nextFloat(), 0.6f, 0.9f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        wx.headimgurl = store(new Blob("image/png", png.toByteArray()), ".png");
        wxByUnionid.put(wx.unionid, wx);
        return wx;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
