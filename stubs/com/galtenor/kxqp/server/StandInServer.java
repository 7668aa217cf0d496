// Stand-in for the app's own servers (config, accounts, VIP, points, share, feedback, update, push, news
// channels, ranking, statistics, log upload), which can't be had: one small HTTP server (the JDK's
// com.sun.net.httpserver) on 127.0.0.1, which the start runs before the app. Each endpoint reads
// what the app sends in the form its caller writes it (plain, AES or XOR-encoded JSON, forms) and
// answers in the form the caller parses, from what it was sent and from the data files beside this
// file (vipprice.json, pushmess.json, ranking.json, config.json, update/, plugins/, multiapp/; the ranking apps'
// apks, apk/PACKAGE.apk, it makes). Accounts and VIP are a plain sign-in and billing stand-in: no
// account is VIP and nothing is ever paid, unless a test's own call to setVipForTest says so; coins
// (earned, or a test's own setCoinsForTest) buy the mall's VIP days and coupons, and ads watched on the
// award page earn VIP days. What reaches it is kept in `received`.
package com.galtenor.kxqp.server;

import android.util.Base64;

import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.pay.share.ShareUtil;
import com.galtenor.kxqp.util.AesUtils;
import com.galtenor.kxqp.util.CommonData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StandInServer {
    /** The data files: beside this file. */
    public static final File DATA = new File("stubs/com/galtenor/kxqp/server");
    /** The key of the points calls' XOR encoding, as SignInUtils writes it. */
    private static final String COINS_KEY = "YOUR_ENCRYPTION_KEY";

    private static HttpServer server;
    /** What reached the stand-in, in order. */
    public static final List<Request> received = new CopyOnWriteArrayList<>();

    /** The accounts by user name; each holds rid, userName, pwd, phoneNum, email, vip, svip and the profile. */
    private static final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** The last code sent to each phone number or email address. */
    private static final Map<String, String> codes = new HashMap<>();
    /** Per user (rid) or device (uid): coins, sign-in days, done tasks, coin log, watched ads, praise state. */
    private static final Map<String, JSONObject> states = new HashMap<>();
    /** Feedback by id. */
    public static final Map<String, Map<String, String>> feedback = new LinkedHashMap<>();
    /** Uploaded files by key. */
    public static final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private static int lastId = 1000;
    private static final Random random = new Random();

    /** One call: its path (without the leading slash), its parameters, its body and the answer. */
    public static class Request {
        public final String path;
        public final Map<String, String> params;
        public final byte[] data;
        public final String body;
        public final String host;
        public volatile String answer;

        Request(String path, Map<String, String> params, byte[] data, String host) throws IOException {
            this.path = path;
            this.params = params;
            this.data = data;
            this.body = new String(data, "UTF-8");
            this.host = host;
        }

        @Override
        public String toString() {
            return path + " " + params + " -> " + answer;
        }
    }

    /** Runs the stand-in on 127.0.0.1 (port 0: a free one) once; its port. */
    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", StandInServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        return server.getAddress().getPort();
    }

    /** How the app is to offer the update (showDialog: "1" a dot only, "2" asked before a clone starts); a test's own call changes it. */
    private static String updateDialog = "1";

    /** Only tests call this: how the next update answers say the app offers it. */
    public static synchronized void setUpdateDialogForTest(String showDialog) {
        updateDialog = showDialog;
    }

    /** Only tests call this: the account gets that VIP level (0: none). */
    public static synchronized void setVipForTest(String userName, int vip) throws Exception {
        users.get(userName).put("vip", vip);
    }

    /** Only tests call this: the account holds that many coins. */
    public static synchronized void setCoinsForTest(String userName, int coins) throws Exception {
        state(users.get(userName).optString("rid")).put("coins", coins);
    }

    /** Only tests call this: each free trial granted so far is moved past its end. */
    public static synchronized void endTrialsForTest() throws Exception {
        for (JSONObject state : states.values()) {
            JSONObject trials = state.optJSONObject("trials");
            for (java.util.Iterator<String> it = trials == null ? null : trials.keys(); it != null && it.hasNext(); ) trials.put(it.next(), System.currentTimeMillis() / 1000 - 1);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] data = readAll(exchange.getRequestBody());
            Map<String, String> params = new LinkedHashMap<>();
            form(exchange.getRequestURI().getRawQuery(), params);
            if (data.length > 0 && data[0] != '{') form(new String(data, "UTF-8"), params); // a form body
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/", "");
            Request request = new Request(path, params, data, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            received.add(request);
            byte[] answer;
            synchronized (StandInServer.class) {
                answer = answer(request);
            }
            exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
            if (answer != null) exchange.getResponseBody().write(answer);
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static byte[] answer(Request r) throws Exception {
        String p = r.path;
        if (p.startsWith("app_img/") || p.startsWith("invit/") && p.endsWith(".jpg")) return image(p);
        if (p.startsWith("update/") || p.startsWith("plugins/") || p.startsWith("multiapp/")) return file(p);
        if (p.startsWith("apk/")) return apk(p.substring(4).replaceFirst("\\.apk$", ""));
        String text = text(r);
        r.answer = text;
        return text == null ? null : text.getBytes("UTF-8");
    }

    private static String text(Request r) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        switch (r.path) {
            // ---- accounts
            case "sendmsgnew.php": {
                JSONObject in = aes(r);
                String code = code(in.optString("phoneNum"));
                return xor(new JSONObject().put("status", "1").put("flag", "0").put("code", code));
            }
            case "emailCode.php": {
                JSONObject in = new JSONObject(r.body);
                return AesUtils.encryptWithDefaultKey(new JSONObject().put("success", 1).put("code", code(in.optString("email"))).toString());
            }
            case "register.php": {
                JSONObject in = aes(r);
                String name = in.optString("userName");
                if (name.isEmpty()) return new JSONObject().put("flag", 0).toString();
                if (users.containsKey(name)) return new JSONObject().put("flag", 2).toString();
                JSONObject user = new JSONObject().put("rid", ++lastId).put("userName", name).put("pwd", in.optString("pwd"))
                        .put("phoneNum", name.matches("1\\d{10}") ? name : in.optString("phoneNumber")).put("email", "").put("vip", 0).put("svip", 0);
                users.put(name, user);
                return new JSONObject().put("flag", 1).put("rid", user.getInt("rid")).toString();
            }
            case "login.php": {
                JSONObject in = aes(r);
                JSONObject user = user(in.optString("userName"));
                JSONObject out = new JSONObject();
                if (user == null) out.put("flag", 2);
                else if (in.optInt("type") == 3 ? !codes.containsKey(user.optString("phoneNum")) : !user.optString("pwd").equals(in.optString("pwd"))) out.put("flag", 3);
                else {
                    out = new JSONObject(user.toString()).put("flag", 1).put("vip", vip(user, now));
                    out.remove("pwd");
                    state(in.optString("uid")).put("rid", user.getInt("rid")); // the device's account, for the requests that send only the device
                }
                return AesUtils.encryptWithDefaultKey(out.toString());
            }
            case "difflogin.php":
            case "difflogin_uid.php": {
                JSONObject in = aes(r);
                JSONObject user = user(in.optString("userName"));
                JSONObject out = new JSONObject().put("current", String.valueOf(now)).put("is_cycle", 0).put("cycled", 0);
                if (r.path.equals("difflogin_uid.php")) return out.put("flag", 1).put("vip", 0).put("svip", 0).toString();
                if (in.optString("userName").isEmpty()) return out.put("flag", 0).toString();
                if (user == null) return out.put("flag", 3).toString();
                return out.put("flag", 1).put("vip", vip(user, now)).put("endtime", user.opt("endtime")).put("svip", user.optInt("svip")).put("email", user.optString("email")).toString();
            }
            case "modifypwd.php": {
                JSONObject in = aes(r);
                JSONObject user = user(in.optString("phoneNum"));
                String flag = user == null ? "2" : user.optString("pwd").equals(in.optString("pwd")) ? "3" : "1";
                if (flag.equals("1")) user.put("pwd", in.optString("pwd"));
                return new JSONObject().put("status", "1").put("flag", flag).toString();
            }
            case "bindmobile.php": {
                JSONObject in = new JSONObject(r.body);
                JSONObject user = userByRid(in.optString("rid"));
                if (user == null) return new JSONObject().put("code", 0).put("msg", "no such account").toString();
                JSONObject other = user(in.optString("phone"));
                if (other != null && other != user) return new JSONObject().put("code", 0).put("msg", "phone number bound to another account").toString();
                user.put("phoneNum", in.optString("phone"));
                return new JSONObject().put("code", 1).toString();
            }
            case "bindEmailPhone.php": {
                JSONObject in = new JSONObject(r.body);
                JSONObject user = in.has("rid") ? userByRid(in.optString("rid")) : user(in.optString("userName"));
                if (user == null) return new JSONObject().put("code", 2).put("msg", "no such account").toString();
                if ("email".equals(in.optString("bz"))) {
                    user.put("email", in.optString("data"));
                } else {
                    // the phone number is the account's name: it moves to the new one
                    users.remove(user.optString("userName"));
                    user.put("phoneNum", in.optString("data")).put("userName", in.optString("data"));
                    users.put(in.optString("data"), user);
                }
                return new JSONObject().put("code", 1).toString();
            }
            case "userinfo.php": {
                JSONObject in = aes(r);
                JSONObject user = in.optInt("rid") > 0 ? userByRid(in.optString("rid")) : user(in.optString("userName"));
                if (user == null) return new JSONObject().put("flag", 0).toString();
                for (String key : new String[] {"nickname", "sex", "birthday", "province", "city", "job"}) user.put(key, in.opt(key));
                return new JSONObject().put("flag", 1).toString();
            }
            case "logout.php": {
                JSONObject in = aes(r);
                JSONObject user = user(in.optString("userName"));
                int flag = user == null ? 3 : !user.optString("pwd").equals(in.optString("pwd")) ? 2 : 1;
                if (flag == 1) users.remove(user.optString("userName"));
                return AesUtils.encryptWithDefaultKey(new JSONObject().put("code", 1).put("data", new JSONObject().put("flag", flag)).toString());
            }
            // ---- VIP and orders: nothing is ever paid
            case "api/getuid":
                return new JSONObject().put("code", 1).put("uid", String.valueOf(++lastId)).toString();
            case "api/ping":
                return new JSONObject().put("code", 1).toString();
            case "api/noadvipupgrade": { // the data file's upgrade offer of the no-ad plan: flag only for a no-ad VIP (5), the account last logged in on the device (uid)
                JSONObject user = userByRid(state(r.params.get("uid")).optString("rid"));
                return new JSONObject().put("code", 1).put("data", data("config.json").getJSONObject("noAdUpgrade").put("flag", user != null && vip(user, now) == 5)).toString();
            }
            case "discountVipAlert.php": // the VIP rights dialog's daily price
                return new JSONObject().put("code", 1).put("data", new JSONObject().put("freeTop", data("config.json").getString("vipDailyPrice"))).toString();
            case "api/vipprice":
                return PayUtil.xorEncode(data("vipprice.json").toString(), CommonData.AESKey);
            case "api/multiapp": { // the extension package of the data file; its apk, multiapp/PKGNAME.apk, served with its size and md5 as the update's
                JSONObject ext = data("config.json").getJSONObject("multiApp");
                File apk = new File(DATA, "multiapp/" + ext.getString("pkgname") + ".apk");
                StringBuilder md5 = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(apk.toPath()))) md5.append(String.format("%02x", b));
                return new JSONObject().put("code", 1).put("data", ext.put("durl", r.host + "multiapp/" + apk.getName()).put("size", String.valueOf(apk.length()))
                        .put("md5", md5.toString())).toString();
            }
            case "api/multiidentifyapp": // the identified and fake-device packages of the data file, each a comma list
                return new JSONObject().put("code", 1).put("data", data("config.json").getJSONObject("multiIdentifyApp")).toString();
            case "api/paymultiorder": { // the multi-app plans and the engines on sale of the data file, XOR-encoded; nothing is paid, so the user has no engine
                JSONObject multi = data("config.json").getJSONObject("multiOrder");
                return xor(new JSONObject().put("code", 1).put("data", new JSONObject().put("prices", multi.getJSONArray("prices"))
                        .put("engine", new JSONObject().put("list", new JSONArray()).put("num", multi.getInt("engines")))));
            }
            case "api/randomcoupon": {
                JSONObject config = data("config.json").getJSONObject("randomCoupon");
                JSONObject state = state(r.params.get("uid"));
                String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
                switch (r.params.getOrDefault("type", "1")) {
                    case "1":
                        return new JSONObject().put("code", 1).put("data", new JSONObject().put("status", config.optInt("status"))
                                .put("content", config.optString("content")).put("rule", config.optString("rule")).put("title", config.optString("title"))).toString();
                    case "2":
                        if (today.equals(state.optString("couponDay"))) return new JSONObject().put("code", 2).toString();
                        state.put("couponDay", today).put("coupon", ++lastId);
                        return new JSONObject().put("code", 1).put("data", new JSONObject().put("cid", lastId)
                                .put("discount", config.optDouble("discount")).put("end_time", new SimpleDateFormat("yyyyMMdd").parse(today).getTime() / 1000 + 86399)).toString();
                    default:
                        state.remove("coupon");
                        return new JSONObject().put("code", 1).toString();
                }
            }
            case "commodity_activity_ticket.php": { // the coupons that the account exchanged coins for
                JSONArray tickets = state(aes(r).optString("rid")).optJSONArray("tickets");
                return xor(new JSONObject().put("activityDueTime", "0").put("serverCurrentTime", String.valueOf(now)).put("tickets", tickets == null ? new JSONArray() : tickets));
            }
            case "readAdsGetVip.php": { // the data file's adAward, per device (uid) and day: a day pending at MinVideos, one more at MaxVideos; a claim (type 2) adds them to the logged-in account (rid) as the mall's VIP pass does
                JSONObject in = aes(r), award = data("config.json").getJSONObject("adAward");
                String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
                JSONObject state = state(in.optString("uid")), user = userByRid(in.optString("rid"));
                if (!today.equals(state.optString("adDay"))) state.put("adDay", today).put("watched", 0);
                int watched = state.optInt("watched"), pending = state.optInt("pendingDays");
                if ("1".equals(in.optString("type")) && watched < award.getInt("MaxVideos")) {
                    state.put("watched", ++watched);
                    if (watched == award.getInt("MinVideos") || watched == award.getInt("MaxVideos")) state.put("pendingDays", pending + 1);
                } else if ("2".equals(in.optString("type")) && pending > 0 && user != null) {
                    user.put("vip", 2).put("endtime", Math.max(now, user.optLong("endtime")) + pending * 86400L);
                    state.put("receivedDays", state.optInt("receivedDays") + pending).put("pendingDays", 0);
                }
                return URLEncoder.encode(new JSONObject().put("watchedVideoCounts", String.valueOf(watched)).put("MaxVideos", award.getString("MaxVideos"))
                        .put("MinVideos", award.getString("MinVideos")).put("pendingDays", String.valueOf(state.optInt("pendingDays")))
                        .put("hasReceviedVIPDays", String.valueOf(state.optInt("receivedDays"))).put("rules", award.getString("rules")).toString(), "UTF-8");
            }
            case "one_get_vip.php": { // the data file's one-yuan offer, running from now for its seconds; code 0 with none
                JSONObject offer = data("config.json").optJSONObject("oneGetVip");
                if (offer == null) return new JSONObject().put("code", 0).toString();
                long end = now + offer.getLong("seconds");
                return new JSONObject().put("code", 1).put("data", new JSONObject().put("title", offer.getString("title")).put("time", now).put("start_time", now)
                        .put("end_time", end).put("show_time_end", end).put("time_range", offer.optInt("time_range")).put("url", r.host + "one_get_vip.html")
                        .put("acitivity_id", offer.optInt("acitivity_id"))).toString();
            }
            case "one_get_vip.html": // the offer's page: its title
                return "<html><body>" + data("config.json").getJSONObject("oneGetVip").getString("title") + "</body></html>";
            case "userTrial.php":
                return trial(r, now);
            // ---- points
            case "coins/signConfig.php": {
                JSONObject state = state(r.params.get("rid"));
                JSONArray rewards = data("config.json").getJSONArray("signRewards");
                return new JSONObject().put("code", 1).put("data", new JSONObject().put("id", "sign_" + state.optInt("days"))
                        .put("day", state.optInt("days") % rewards.length()).put("today", signedToday(state) ? 1 : 0).put("config", rewards)).toString();
            }
            case "coins/taskConfig.php": {
                JSONObject state = state(r.params.get("rid"));
                JSONObject tasks = data("config.json").getJSONObject("tasks");
                for (String kind : new String[] {"new", "day", "download"}) {
                    JSONArray list = tasks.getJSONArray(kind);
                    for (int i = 0; i < list.length(); i++) {
                        list.getJSONObject(i).put("use_times", state.optJSONObject("done") == null ? 0 : state.getJSONObject("done").optInt(list.getJSONObject(i).getString("id")));
                    }
                }
                return new JSONObject().put("code", 1).put("data", tasks).toString();
            }
            case "coins/balance.php":
                return new JSONObject().put("code", 1).put("data", new JSONObject().put("coins", String.valueOf(state(r.params.get("rid")).optInt("coins")))).toString();
            case "coins/addCoins.php":
            case "coins/consumeCoins.php":
                return coins(r, new JSONObject(PayUtil.xorDecode(r.body, COINS_KEY, "utf-8")));
            case "coins/log.php": {
                JSONArray log = state(r.params.get("rid")).optJSONArray("log");
                JSONArray page = new JSONArray();
                int from = (Integer.parseInt(r.params.getOrDefault("page", "1")) - 1) * 10;
                for (int i = log == null ? 0 : log.length() - 1 - from; i >= 0 && page.length() < 10; i--) page.put(log.get(i));
                return new JSONObject().put("code", 1).put("data", page).toString();
            }
            case "coins/exchangeConfig.php":
                return new JSONObject().put("code", 1).put("data", data("config.json").get("exchange")).toString();
            case "coins/rule.php":
                return new JSONObject().put("code", 1).put("data", new JSONArray().put(new JSONObject().put("rule",
                        data("config.json").getJSONObject("rules").optString(r.params.get("ruleId"))))).toString();
            // ---- feedback and praise
            case "userfeedback.php":
            case "api/feedback": {
                String id = r.params.getOrDefault("feedbackId", "");
                if (!feedback.containsKey(id)) id = String.valueOf(++lastId);
                feedback.put(id, r.params);
                return new JSONObject().put("code", 1).put("data", new JSONObject().put("feedbackId", id)).toString();
            }
            case "qitoken.php":
                PayUtil.xorDecode(r.body, CommonData.AESKey, "utf-8");
                return xor(new JSONObject().put("code", 1).put("data", new JSONObject().put("upload", r.host + "upload").put("token", Integer.toHexString(random.nextInt()))
                        .put("path", "feedback/").put("size", 512 * 1024).put("domain", r.host + "files/")));
            case "upload": {
                Matcher key = Pattern.compile("name=\"key\"\r\n\r\n([^\r\n]*)").matcher(new String(r.data, "ISO-8859-1"));
                String name = key.find() ? key.group(1) : String.valueOf(++lastId);
                uploads.put(name, r.data);
                StringBuilder hash = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-1").digest(r.data)) hash.append(String.format("%02x", b));
                return new JSONObject().put("key", name).put("hash", hash).toString();
            }
            case "api/highpraise":
            case "api/requesthighpraise":
            case "api/uploadhighpraiseimage": {
                JSONObject state = state(r.params.get("uid"));
                int isGet = state.optInt("praise", 5);
                // a screenshot waits for review (1); only an approved one (2) can be claimed (4)
                if (r.path.endsWith("uploadhighpraiseimage")) state.put("praise", 1).put("praiseImage", r.params.get("file"));
                else if ("2".equals(r.params.get("type")) && isGet == 2) state.put("praise", 4);
                if (r.path.endsWith("uploadhighpraiseimage") || "2".equals(r.params.get("type"))) return new JSONObject().put("code", 1).toString();
                return new JSONObject().put("code", 1).put("data", data("config.json").getJSONObject("highPraise").put("isGet", isGet)).toString();
            }
            case "api/customerservice":
                return new JSONObject().put("code", 1).put("data", data("config.json").getJSONObject("customerService")).toString();
            case "invit/share.php": { // the user's share state (type 1): a code of six, the friends who entered it, the coupons' remaining and the data file's sign and switch
                JSONObject in = new JSONObject(PayUtil.xorDecode(r.body, ShareUtil.getInstance().getDecodedValue(), "utf-8"));
                JSONObject state = state(in.optString("userid"));
                if (!state.has("shareCode")) state.put("shareCode", String.format("%06d", random.nextInt(1000000)));
                if ("2".equals(in.optString("type"))) { // a friend's code: reason 1 accepted (once, for another account's code), 0 unknown, 2 own, 3 a code entered before
                    JSONObject inviter = null;
                    for (JSONObject other : states.values()) if (in.optString("code").equals(other.opt("shareCode"))) inviter = other;
                    int reason = inviter == null ? 0 : inviter == state ? 2 : state.has("otherCode") ? 3 : 1;
                    if (reason == 1) {
                        inviter.put("snum", inviter.optInt("snum") + 1).put("remaining", inviter.optInt("remaining") + 1);
                        state.put("otherCode", in.optString("code"));
                    }
                    return new JSONObject().put("sharepay", new JSONObject().put("code", reason)).toString();
                }
                if ("3".equals(in.optString("type"))) { // a coupon: it takes 6, 3 or 1 of the remaining for a discount of 7, 8 or 9, as the page's tiers; the account (userid) holds it as a mall coupon, with the data file's word, plans and days
                    int remaining = state.optInt("remaining"), tier = remaining >= 6 ? 6 : remaining >= 3 ? 3 : 1, discount = tier == 6 ? 7 : tier == 3 ? 8 : 9;
                    if (remaining < 1) return new JSONObject().put("code", 0).toString();
                    state.put("remaining", remaining - tier).put("couponNum", state.optInt("couponNum") + 1);
                    JSONObject coupon = data("config.json").getJSONObject("shareCoupon");
                    state.put("tickets", (state.optJSONArray("tickets") == null ? new JSONArray() : state.getJSONArray("tickets")).put(new JSONObject()
                            .put("ticketId", String.valueOf(++lastId)).put("ticketType", 1).put("ticketDiscount", discount).put("orderType", coupon.get("orderType"))
                            .put("orderIdList", coupon.get("orderIdList")).put("ticketStartTime", now).put("ticketEndTime", now + coupon.getLong("eday") * 86400)
                            .put("ticketText", coupon.getString("name")).put("rid", in.optInt("userid"))));
                    return new JSONObject().put("code", 1).put("discount", discount).toString();
                }
                return new JSONObject().put("sharepay", data("config.json").getJSONObject("share").put("code", 1).put("sharecode", state.getString("shareCode"))
                        .put("snum", String.valueOf(state.optInt("snum"))).put("remaining", state.optInt("remaining")).put("couponNum", state.optInt("couponNum"))
                        .put("othercode", state.opt("otherCode")).put("time", now)).toString();
            }
            case "api/cyclepayrules":
                return new JSONObject().put("code", 1).put("data", data("config.json").getJSONObject("cyclePayRules")).toString();
            case "api/configaddr":
                return new JSONObject().put("code", 1).put("data", data("config.json").getJSONObject("contact")).toString();
            case "api/applist":
                return new JSONObject().put("code", 1).put("data", data("config.json").getJSONObject("appList")).toString();
            case "api/lazysigninfo":
                return new JSONObject().put("code", 1).put("data", data("config.json").getJSONObject("lazySign")).toString();
            case "api/switch":
                return new JSONObject().put("code", 1).put("status", data("config.json").getJSONObject("switches").optInt(r.params.get("name") + "_" + r.params.get("type"))).toString();
            // ---- config
            case "multiOpenMain.php":
                return new JSONObject().put("code", 1).put("data", data("config.json").getJSONObject("global")).toString();
            case "spcapp.php": { // the data file's start tips (startAppTips) of the packages that the request names (AllMultiAppListStr: Base64 of [{pkg}])
                String named = new String(Base64.decode(new JSONObject(r.body).optString("AllMultiAppListStr"), Base64.DEFAULT), "UTF-8");
                JSONArray apps = new JSONArray(named.isEmpty() ? "[]" : named), tips = data("config.json").getJSONArray("startAppTips"), out = new JSONArray();
                for (int i = 0; i < tips.length(); i++) {
                    for (int j = 0; j < apps.length(); j++) if (tips.getJSONObject(i).getString("pkg").equals(apps.getJSONObject(j).optString("pkg"))) out.put(tips.get(i));
                }
                return new JSONObject().put("data", out).toString();
            }
            case "back_up_pkg_list.php":
                return new JSONObject().put("code", 1).put("data", data("config.json").getJSONArray("backupApps")).toString();
            case "api/jrttchannels":
                return new JSONObject().put("code", 1).put("data", new JSONObject().put("channel", data("config.json").getJSONArray("jrttChannels"))).toString();
            case "get_ip.php":
                return new JSONObject().put("ip", "127.0.0.1").toString();
            case "nadList.php": // the splash strategy: which platforms a splash asks, with their ad ids and prices
                return new JSONObject().put("code", 1).put("data", data("config.json").getJSONObject("ads").getJSONObject("splashStrategy")).toString();
            case "nadcontrollernew.php": {
                // every ad platform that the app says it has is on; the ad stand-in fills nothing unless a test offers
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><adconfig>");
                for (String platform : r.params.getOrDefault("apl", "").split(";")) {
                    if (!platform.isEmpty()) xml.append("<adpl pn=\"").append(platform).append("\" dis=\"0\" ti=\"0\"/>");
                }
                // the banner and splash places of the data file, and the other parameters (new-user days)
                JSONObject ads = data("config.json").getJSONObject("ads");
                xml.append("<bar/>").append(element("bl", ads.getJSONObject("banner"))).append("<sp/>").append(element("sl", ads.getJSONObject("splash")));
                return xml.append("<ap/><ch/><otherParams>").append(ads.getJSONObject("otherParams")).append("</otherParams></adconfig>").toString();
            }
            case "newuserdata.php": // the statistics: the events it collects ("category,action") go back as "control"
                return new JSONObject().put("code", 1).put("control", data("config.json").getJSONArray("statisticsControl")).toString();
            case "search.php": // the popular words (type "hot") of the data file; searches, failed ones and the user's notes are kept in received
                return new JSONObject().put("code", 1).put("data", "hot".equals(new JSONObject(r.body).optString("type")) ? data("config.json").getJSONArray("hotWords") : new JSONArray()).toString();
            case "statistics.php":
            case "adstatis.php":
                return new JSONObject().put("code", 1).toString();
            case "uploadlog.php":
            case "uploadlogvip.php":
            case "uploadlog_multiaccount.php":
            case "uploadlogvip_multiaccount.php":
            case "tracelog.php":
            case "log.php":
                return "ok";
            // ---- update, push, ranking
            case "chkversion.php":
                return update(r);
            case "chksdkupdate.php":
                return plugins(r);
            case "pushmess.php":
                return push(r);
            case "icon_apiserver.php":
                return ranking(r);
            default:
                return null;
        }
    }

    /** Sign-in (type 4) adds the day's reward once a day; other tasks add theirs up to their times; the mall (5, 6) spends, for the item's days of VIP or its coupon. */
    private static String coins(Request r, JSONObject in) throws Exception {
        JSONObject state = state(in.optString("rid"));
        JSONObject config = data("config.json");
        int type = in.optInt("taskType");
        String id = in.optString("taskId");
        int coins = 0;
        String name = id;
        if (in.optString("rid").isEmpty() || "0".equals(in.optString("rid"))) return new JSONObject().put("code", 0).put("msg", "not logged in").toString();
        if (type == 4) {
            if (signedToday(state)) return new JSONObject().put("code", 0).put("msg", "signed in today").toString();
            JSONArray rewards = config.getJSONArray("signRewards");
            coins = rewards.getInt(state.optInt("days") % rewards.length());
            state.put("days", state.optInt("days") + 1).put("signed", new SimpleDateFormat("yyyyMMdd").format(new Date()));
            name = "sign in";
        } else {
            JSONObject item = find(type >= 5 ? config.getJSONObject("exchange") : config.getJSONObject("tasks"), id);
            if (item == null) return new JSONObject().put("code", 0).put("msg", "no such task").toString();
            name = item.getString("name");
            JSONObject done = state.optJSONObject("done") == null ? new JSONObject() : state.getJSONObject("done");
            if (done.optInt(id) >= item.optInt("times", 1)) return new JSONObject().put("code", 0).put("msg", "done").toString();
            coins = type >= 5 ? -item.getInt("coins") : item.getInt("coins");
            if (state.optInt("coins") + coins < 0) return new JSONObject().put("code", 2).put("msg", "not enough coins").toString();
            state.put("done", done.put(id, done.optInt(id) + 1));
            if (type >= 5) { // a VIP pass: its days join the account's; a coupon: the account holds it for its days
                long now = System.currentTimeMillis() / 1000, days = item.getLong("eday") * 86400;
                JSONObject user = userByRid(in.optString("rid"));
                if (type == 5) user.put("vip", 2).put("endtime", Math.max(now, user.optLong("endtime")) + days);
                else state.put("tickets", (state.optJSONArray("tickets") == null ? new JSONArray() : state.getJSONArray("tickets")).put(new JSONObject()
                        .put("ticketId", String.valueOf(++lastId)).put("ticketType", item.get("ticketType")).put("ticketDiscount", item.opt("ticketDiscount"))
                        .put("orderType", item.opt("orderType")).put("orderIdList", item.opt("orderIdList")).put("experienceDays", item.opt("experienceDays")).put("ticketStartTime", now).put("ticketEndTime", now + days)
                        .put("ticketText", name).put("rid", user.getInt("rid"))));
            }
        }
        state.put("coins", state.optInt("coins") + coins);
        JSONArray log = state.optJSONArray("log") == null ? new JSONArray() : state.getJSONArray("log");
        state.put("log", log.put(new JSONObject().put("name", name).put("cdate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()))
                .put("mark", coins >= 0 ? "1" : "0").put("coins", String.valueOf(Math.abs(coins)))));
        return new JSONObject().put("code", 1).put("msg", "ok").put("data", String.valueOf(state.optInt("coins"))).toString();
    }

    /**
     * The free trials of a device (its uid): each type is granted once, for FreeTrialManager2's
     * period; its flag is 1 while it runs and 2 once it is over. Add (action 1) grants the type (a
     * coupon: the account's, below), a check (2) tells each granted type's flag, a status (3) tells
     * whether the VIP trial ("free") can still be had (1), runs (3) or was used (2).
     */
    private static String trial(Request r, long now) throws Exception {
        JSONObject state = state(r.params.get("uid"));
        JSONObject granted = state.optJSONObject("trials") == null ? new JSONObject() : state.getJSONObject("trials");
        state.put("trials", granted);
        int action = Integer.parseInt(r.params.getOrDefault("action", "2"));
        String type = r.params.getOrDefault("type", "all");
        if (action == 1 && type.equals("coupon")) { // a trial coupon (ticket type 4) of the logged-in account (rid): its days join the account's VIP as the mall's pass does, and it is used up
            JSONObject user = userByRid(r.params.get("rid")), ticket = null;
            JSONArray tickets = state(r.params.get("rid")).optJSONArray("tickets");
            for (int i = 0; user != null && tickets != null && i < tickets.length(); i++) {
                if (tickets.getJSONObject(i).optInt("ticketType") == 4 && tickets.getJSONObject(i).optString("ticketId").equals(r.params.get("ticketId"))) ticket = (JSONObject) tickets.remove(i);
            }
            if (ticket == null) return new JSONObject().put("code", 0).put("msg", "no such coupon").toString();
            user.put("vip", 2).put("endtime", Math.max(now, user.optLong("endtime")) + ticket.getLong("experienceDays") * 86400);
            granted = new JSONObject().put(type, user.getLong("endtime")); // answered with the account's VIP end; the device records no trial
        }
        if (action == 1 && !granted.has(type)) granted.put(type, now + com.galtenor.kxqp.freetrial.FreeTrialManager2.trialPeriodSeconds);
        JSONObject trial = new JSONObject();
        for (java.util.Iterator<String> it = granted.keys(); it.hasNext(); ) {
            String t = it.next();
            if (action == 1 && !t.equals(type)) continue;
            trial.put(t, new JSONObject().put("flag", granted.getLong(t) > now ? 1 : 2).put("endTime", granted.getLong(t)));
        }
        if (action == 3) {
            trial = new JSONObject().put("free", new JSONObject().put("flag", !granted.has("free") ? 1 : granted.getLong("free") > now ? 3 : 2)
                    .put("endTime", granted.optLong("free")));
        }
        return new JSONObject().put("code", 1).put("msg", "success").put("data", new JSONObject().put("action", action).put("time", now).put("trial", trial)).toString();
    }

    /** The newest apk in update/ (named VERSIONCODE-VERSIONNAME.apk) that is newer than the app's vc, or an empty infopack. */
    private static String update(Request r) throws Exception {
        int vc = Integer.parseInt(r.params.getOrDefault("vc", "0").replaceAll("\\D", "0"));
        File newest = null;
        File[] files = new File(DATA, "update").listFiles();
        for (File f : files == null ? new File[0] : files) {
            int fileVc = Integer.parseInt(f.getName().replaceAll("-.*", ""));
            if (f.getName().endsWith(".apk") && fileVc > vc && (newest == null || fileVc > Integer.parseInt(newest.getName().replaceAll("-.*", "")))) newest = f;
        }
        if (newest == null) return "<?xml version=\"1.0\" encoding=\"utf-8\"?><infopack/>";
        String[] version = newest.getName().replace(".apk", "").split("-");
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(newest.toPath()))) md5.append(String.format("%02x", b));
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><infopack><upl pkg=\"" + r.params.getOrDefault("pkg", "") + "\" vc=\"" + version[0] + "\" vn=\"" + version[1]
                + "\" url=\"" + r.host + "update/" + newest.getName() + "\" md5=\"" + md5 + "\" sz=\"" + newest.length() + "\" showDialog=\"" + updateDialog + "\" content=\"Version " + version[1] + "\"/></infopack>";
    }

    /**
     * The engine's parts in plugins/ (named TYPE-VERSIONCODE.zip): a zip, main or apk part when newer than the
     * compver, mainver or apkver that the app sent; a KEY_jar part always, as the app sends no version of it.
     */
    private static String plugins(Request r) throws Exception {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><update>");
        File[] files = new File(DATA, "plugins").listFiles();
        for (File f : files == null ? new File[0] : files) {
            String[] part = f.getName().replace(".zip", "").split("-");
            String sent = r.params.get(part[0].equals("zip") ? "compver" : part[0] + "ver");
            if (sent != null && Integer.parseInt(part[1]) <= Integer.parseInt("0" + sent.replaceAll("\\D", ""))) continue;
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))) md5.append(String.format("%02x", b));
            out.append("<info tp=\"").append(part[0]).append("\" flag=\"0\" source=\"").append(r.host).append("plugins/").append(f.getName())
                    .append("\" vcode=\"").append(part[1]).append("\" vsize=\"").append(f.length()).append("\" vmd5=\"").append(md5).append("\"/>");
        }
        return out.append("</update>").toString();
    }

    /** For each type, the oldest message of pushmess.json newer than the index the app sent for it: one message an entry. */
    private static String push(Request r) throws Exception {
        String sent = r.params.get("data");
        JSONObject indexes = sent == null || sent.isEmpty() ? new JSONObject() : new JSONObject(new String(Base64.decode(sent, Base64.URL_SAFE), "UTF-8"));
        JSONObject file = data("pushmess.json");
        JSONObject out = new JSONObject().put("period", file.optString("period"));
        JSONArray messages = file.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            String type = m.getString("type");
            if (m.getInt("index_") <= indexes.optLong(type) || out.has(type) && out.getJSONObject(type).getInt("index_") < m.getInt("index_")) continue;
            out.put(type, new JSONObject().put("index_", String.valueOf(m.getInt("index_"))).put("data", new JSONArray().put(m.get("data"))));
        }
        return out.toString();
    }

    /** The app-store relay: a page of ranking.json for getAppList and getRecommendList; reports are kept. */
    private static String ranking(Request r) throws Exception {
        String action = r.params.getOrDefault("url", "").replaceAll("\\?.*", "").replaceAll(".*/", "");
        JSONObject body = new JSONObject(r.body).optJSONObject("body");
        JSONObject out = new JSONObject();
        if (action.equals("getAppList") || action.equals("getRecommendList")) {
            JSONArray apps = data("ranking.json").getJSONArray("apps");
            String pageKey = action.equals("getAppList") ? "contextData" : "pageContext";
            JSONArray context = body == null ? null : body.optJSONArray(pageKey);
            int from = context == null ? 0 : context.optInt(0);
            int size = body == null ? 20 : body.optInt("pageSize", 20);
            JSONArray page = new JSONArray();
            for (int i = from; i < apps.length() && page.length() < size; i++) {
                JSONObject app = apps.getJSONObject(i);
                page.put(app.put("apkUrl", app.optString("apkUrl", r.host + "apk/" + app.getString("pkgName") + ".apk")));
            }
            boolean more = from + page.length() < apps.length();
            out.put(action.equals("getAppList") ? "appInfoList" : "appList", page).put("hasNext", more ? 1 : 0)
                    .put(pageKey, new JSONArray().put(from + page.length())); // where the next page starts: past the end it is empty
        }
        return new JSONObject().put("head", new JSONObject().put("ret", 0)).put("body", out).toString();
    }

    /** The apk of a ranking app (ranking.json): a package that names it, with an empty classes.dex; null for others. */
    private static byte[] apk(String pkg) throws Exception {
        JSONArray apps = data("ranking.json").getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            if (!apps.getJSONObject(i).getString("pkgName").equals(pkg)) continue;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
                zip.putNextEntry(new java.util.zip.ZipEntry("classes.dex"));
                zip.closeEntry();
                zip.putNextEntry(new java.util.zip.ZipEntry("package.txt"));
                zip.write(pkg.getBytes("UTF-8"));
                zip.closeEntry();
            }
            return out.toByteArray();
        }
        return null;
    }

    /** An empty element with the keys of the data file's object as its attributes. */
    private static String element(String name, JSONObject attributes) throws Exception {
        StringBuilder xml = new StringBuilder("<").append(name);
        for (java.util.Iterator<String> it = attributes.keys(); it.hasNext(); ) {
            String key = it.next();
            xml.append(' ').append(key).append("=\"").append(attributes.getString(key)).append('"');
        }
        return xml.append("/>").toString();
    }

    private static JSONObject find(JSONObject lists, String id) throws Exception {
        for (java.util.Iterator<String> it = lists.keys(); it.hasNext(); ) {
            JSONArray list = lists.getJSONArray(it.next());
            for (int i = 0; i < list.length(); i++) if (id.equals(list.getJSONObject(i).optString("id"))) return list.getJSONObject(i);
        }
        return null;
    }

    /** The account's VIP level: once a pass bought with coins is past its end time, expired (4). */
    private static int vip(JSONObject user, long now) {
        return user.optLong("endtime", Long.MAX_VALUE) > now ? user.optInt("vip") : 4;
    }

    private static boolean signedToday(JSONObject state) {
        return new SimpleDateFormat("yyyyMMdd").format(new Date()).equals(state.optString("signed"));
    }

    private static String code(String to) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(to, code);
        return code;
    }

    /** The account named so, or whose phone number that is. */
    private static JSONObject user(String name) {
        if (users.containsKey(name)) return users.get(name);
        for (JSONObject user : users.values()) if (!name.isEmpty() && name.equals(user.optString("phoneNum"))) return user;
        return null;
    }

    private static JSONObject userByRid(String rid) {
        for (JSONObject user : users.values()) if (user.optString("rid").equals(rid)) return user;
        return null;
    }

    private static JSONObject state(String key) {
        String k = key == null ? "" : key;
        if (!states.containsKey(k)) states.put(k, new JSONObject());
        return states.get(k);
    }

    private static JSONObject aes(Request r) throws Exception {
        return new JSONObject(AesUtils.decryptWithDefaultKey(r.body));
    }

    private static String xor(JSONObject json) {
        return PayUtil.xorEncode(json.toString(), CommonData.AESKey);
    }

    private static JSONObject data(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(DATA, name).toPath()), "UTF-8"));
    }

    private static byte[] file(String path) throws IOException {
        File f = new File(DATA, path);
        return f.isFile() && f.getCanonicalPath().startsWith(DATA.getCanonicalPath()) ? Files.readAllBytes(f.toPath()) : null;
    }

    /** The image hosts' placeholder (and the share pictures'): one solid square, its colour from the path. */
    private static byte[] image(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int colour = 0x406080 + (path.hashCode() & 0x3f3f3f);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, path.endsWith(".jpg") ? "jpg" : "png", out);
        return out.toByteArray();
    }

    private static void form(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) into.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String text) throws IOException {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException notEncoded) {
            return text;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
