// Stand-in for the app's server (not the real one): a small working replacement, state in memory,
// seed content in seed.json beside it, provinces and cities from /citys.json.
package lifeserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class LifeServer implements HttpHandler {

    private static final Logger LOG = Logger.getLogger("LifeServer");
    /** The salts the app signs getValicode with: type 1 RegisterActivity, type 0 ForgetPwdActivity. */
    private static final String SALT_REGISTER = "YOUR_SIGN_SALT", SALT_RESET = "YOUR_SALT_HERE";
    /** The stand-in's own upload key pair (qiniu token format). */
    private static final String ACCESS_KEY = "life-stand-in", SECRET_KEY = "life-stand-in-secret", BUCKET = "life";
    private static final long APP_TOKEN_MS = 5 * 60000L, CODE_MS = 10 * 60000L, UPLOAD_MS = 3600000L;
    private static final Set<String> OPEN = new HashSet<>(Arrays.asList("getAppToken", "getValicode",
            "registerLifeAdd", "loginLifeAdd", "updatePwd", "wechatLogin", "getAppInfo", "getVersion"));
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String files;
    private final JsonObject seed;
    private final JsonArray citys;
    private final Map<Integer, JsonObject> plans = new LinkedHashMap<>();
    private final Set<String> seedMedia = new HashSet<>();

    // state
    private final Map<Integer, Usr> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, Expiring> appTokens = new HashMap<>(), codes = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final List<Done> dones = new ArrayList<>();
    private final Map<Integer, Post> posts = new LinkedHashMap<>();
    private final List<String> feedbacks = new ArrayList<>();
    private int nextUser = 1, nextPost = 1, nextDiscuss = 1, nextAlarm = 1, nextUpload = 1;

    static class Expiring {
        final String value; final long until;
        Expiring(String value, long until) { this.value = value; this.until = until; }
    }

    static class Usr {
        int userid, gender, stateid, cityid, work_year, sit_long;
        String phone, pwd, openid, unionid, nickname = "", head_image = "", birthday = "", sign = "";
        int is_close, weekend_close = 1, is_set_alarm;
        final List<Map<String, Object>> alarms = new ArrayList<>();
        final Set<Integer> follows = new HashSet<>();
        final List<Integer> plans = new ArrayList<>(); // 我的活动（计划id），按加入顺序
    }

    static class Done {
        int userid, plan, minutes, life; long time;
    }

    static class Post {
        int id, userid, vedio_id; String title, detail, image; long time;
        final Set<Integer> praisers = new LinkedHashSet<>();
        final List<Map<String, Object>> discusses = new ArrayList<>();
    }

    /** A refusal: answered as code 0 with this message. */
    static class Refuse extends RuntimeException {
        Refuse(String msg) { super(msg); }
    }

    private LifeServer(int port) throws IOException {
        seed = (JsonObject) read("/lifeserver/seed.json");
        citys = (JsonArray) read("/citys.json");
        for (JsonElement p : seed.getAsJsonArray("plans")) {
            plans.put(p.getAsJsonObject().get("id").getAsInt(), p.getAsJsonObject());
        }
        collectMedia(seed);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        http.setExecutor(pool);
        files = "http://127.0.0.1:" + http.getAddress().getPort() + "/files";
    }

    public static LifeServer start(int port) {
        try {
            LifeServer s = new LifeServer(port);
            s.http.start();
            LOG.info("服务器替身已启动 http://127.0.0.1:" + s.getPort() + "/");
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        start(Integer.parseInt(System.getProperty("life.server.port", "8686")));
    }

    private static JsonElement read(String res) throws IOException {
        try (InputStream in = LifeServer.class.getResourceAsStream(res)) {
            return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    private void collectMedia(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) collectMedia(en.getValue());
        } else if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) collectMedia(c);
        } else if (e.isJsonPrimitive() && e.getAsString().startsWith("seed/")) {
            seedMedia.add(e.getAsString());
        }
    }

    /* ---------------------------------- HTTP ---------------------------------- */

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/app/") && "POST".equals(ex.getRequestMethod())) {
                String ctype = ex.getRequestHeaders().getFirst("Content-Type");
                Map<String, String> form = ctype != null && ctype.startsWith("application/x-www-form-urlencoded")
                        ? form(new String(body, StandardCharsets.UTF_8)) : new HashMap<String, String>();
                send(ex, 200, "application/json; charset=utf-8", api(path.substring(5), form,
                        ex.getRequestHeaders().getFirst("token")).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/") && !"POST".equals(ex.getRequestMethod())) {
                String key = path.substring(7);
                byte[] data = file(key);
                if (data == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, contentType(key), data);
            } else if ("/".equals(path) && "POST".equals(ex.getRequestMethod())) {
                upload(ex, body);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            LOG.warning("请求出错 " + e);
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) ex.getResponseBody().write(body);
        ex.close();
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> f = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            f.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return f;
    }

    /** Answers one API call as {code, msg, data}. */
    private synchronized String api(String method, Map<String, String> f, String token) {
        Map<String, Object> reply = new LinkedHashMap<>();
        try {
            Usr me = token == null || !tokens.containsKey(token) ? null : users.get(tokens.get(token));
            if (me == null && !OPEN.contains(method)) throw new Refuse("请先登录");
            String[] msg = {"成功"};
            Object data = call(method, f, me, token, msg);
            reply.put("code", 1);
            reply.put("msg", msg[0]);
            reply.put("data", data);
        } catch (Refuse r) {
            reply.put("code", 0);
            reply.put("msg", r.getMessage());
            reply.put("data", null);
        }
        return gson.toJson(reply);
    }

    /* ---------------------------------- API ---------------------------------- */

    private Object call(String m, Map<String, String> f, Usr me, String token, String[] msg) {
        switch (m) {
            case "getAppToken": {
                String phone = need(f, "phone", "请填写手机号");
                String t = hex(8);
                appTokens.put(phone, new Expiring(t, now() + APP_TOKEN_MS));
                return map("token", t);
            }
            case "getValicode": {
                String phone = need(f, "phone", "请填写手机号");
                int type = num(f, "type");
                Expiring t = appTokens.remove(phone);
                if (t == null || t.until < now()) throw new Refuse("请求已过期，请重试");
                if (!md5(t.value + (type == 1 ? SALT_REGISTER : SALT_RESET)).equals(f.get("sign"))) throw new Refuse("签名错误");
                if (type == 1 && byPhone(phone) != null) throw new Refuse("该手机号已注册");
                if (type != 1 && byPhone(phone) == null) throw new Refuse("该手机号未注册");
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(phone, new Expiring(code, now() + CODE_MS));
                LOG.info("短信验证码 phone=" + phone + " code=" + code);
                msg[0] = "验证码已发送";
                return null;
            }
            case "registerLifeAdd": {
                String phone = need(f, "phone", "请填写手机号"), pwd = need(f, "pwd", "请填写密码");
                if (byPhone(phone) != null) throw new Refuse("该手机号已注册");
                checkCode(phone, f.get("code"));
                Usr u = newUser();
                u.phone = phone;
                u.pwd = hashPwd(pwd);
                msg[0] = "注册成功";
                return login(u, 1);
            }
            case "loginLifeAdd": {
                Usr u = byPhone(need(f, "phone", "请填写手机号"));
                if (u == null || !checkPwd(f.get("pwd"), u.pwd)) throw new Refuse("手机号或密码错误");
                msg[0] = "登录成功";
                return login(u, 0);
            }
            case "updatePwd": {
                String phone = need(f, "phone", "请填写手机号"), pwd = need(f, "pwd", "请填写新密码");
                Usr u = byPhone(phone);
                if (u == null) throw new Refuse("该手机号未注册");
                checkCode(phone, f.get("code"));
                u.pwd = hashPwd(pwd);
                tokens.values().removeAll(Collections.singleton(u.userid));
                msg[0] = "密码重置成功";
                return login(u, 0);
            }
            case "wechatLogin": {
                String openid = f.get("openid"), unionid = f.get("unionid");
                if (empty(openid) && empty(unionid)) throw new Refuse("微信授权信息不完整");
                Usr u = null;
                for (Usr x : users.values()) {
                    if (!empty(unionid) && unionid.equals(x.unionid) || !empty(openid) && openid.equals(x.openid)) u = x;
                }
                int isReg = 0;
                if (u == null) {
                    u = newUser();
                    u.openid = openid;
                    u.unionid = unionid;
                    u.nickname = str(f, "nickname");
                    u.head_image = str(f, "head_image");
                    u.gender = num(f, "gender");
                    isReg = 1;
                }
                msg[0] = "登录成功";
                return login(u, isReg);
            }
            case "loginOut":
                tokens.remove(token);
                msg[0] = "已退出登录";
                return null;
            case "usrInfoLifeAdd":
                return user(me);
            case "saveUserInfo":
                me.head_image = str(f, "head_image");
                me.nickname = str(f, "nickname");
                me.gender = num(f, "gender");
                me.birthday = str(f, "birthday");
                me.stateid = num(f, "provice_code");
                me.cityid = num(f, "city_code");
                me.work_year = num(f, "work_year");
                me.sit_long = num(f, "sit_long");
                me.sign = str(f, "sign");
                msg[0] = "保存成功";
                return null;
            case "needMinites":
                return map("need_minites", needMinutes(me), "tip", "你每天需要活动" + needMinutes(me) + "分钟，来抵消久坐带来的风险");
            case "getQiNiuToken": {
                String policy = b64(gson.toJson(map("scope", BUCKET, "deadline", (now() + UPLOAD_MS) / 1000)).getBytes(StandardCharsets.UTF_8));
                return map("token", ACCESS_KEY + ":" + b64(hmac(policy)) + ":" + policy, "domain", files);
            }
            case "getAppInfo":
                return map("appInfo", media(seed.getAsJsonObject("appInfo")));
            case "getVersion":
                return media(seed.getAsJsonObject("version"));
            case "randTip": {
                JsonArray tips = seed.getAsJsonArray("tips");
                return map("tip", tips.get(random.nextInt(tips.size())).getAsString());
            }
            case "feedBack":
                feedbacks.add(need(f, "content", "请填写反馈内容"));
                LOG.info("意见反馈 userid=" + me.userid + " " + f.get("content"));
                msg[0] = "感谢你的反馈";
                return null;
            case "cityList": {
                List<Object> list = new ArrayList<>();
                for (Usr u : users.values()) if (u.stateid == num(f, "stateid")) list.add(user(u));
                return map("total", list.size(), "userlist", page(list, f));
            }
            // 计划
            case "getPlans": {
                List<Object> list = new ArrayList<>();
                for (JsonObject p : plans.values()) {
                    if (num(f, "type") == 0 || p.get("type").getAsString().equals(f.get("type"))) list.add(plan(p, me));
                }
                return map("planList", page(list, f));
            }
            case "getVedioDetail": {
                JsonObject p = plan(f);
                int pid = p.get("id").getAsInt();
                List<Object> joined = new ArrayList<>(), recent = new ArrayList<>();
                for (Usr u : users.values()) if (u.plans.contains(pid)) joined.add(joinUser(u));
                Set<Integer> seen = new HashSet<>();
                int count = 0;
                for (int i = dones.size() - 1; i >= 0; i--) {
                    Done d = dones.get(i);
                    if (d.plan != pid) continue;
                    count++;
                    if (recent.size() < 10 && seen.add(d.userid)) recent.add(joinUser(users.get(d.userid)));
                }
                return map("vedio", plan(p, me), "vedioPart", parts(p), "exercise_num", count, "joinusers", joined, "recent", recent);
            }
            case "getVedioParts": {
                JsonObject p = plan(f);
                return map("background_music", url(p.get("background_music").getAsString()),
                        "loop_num", p.get("loop_num").getAsInt(), "parts", parts(p));
            }
            case "collectActivity": {
                int pid = plan(f).get("id").getAsInt();
                if (!me.plans.contains(pid)) me.plans.add(pid);
                msg[0] = "已加入我的活动";
                return null;
            }
            case "startActivitys": {
                int pid = plan(f).get("id").getAsInt();
                if (!me.plans.contains(pid)) throw new Refuse("请先加入该活动");
                me.plans.remove(Integer.valueOf(pid));
                me.plans.add(0, pid);
                msg[0] = "开始活动";
                return null;
            }
            case "activityCompleted": {
                JsonObject p = plan(f);
                Done d = new Done();
                d.userid = me.userid;
                d.plan = p.get("id").getAsInt();
                d.minutes = p.get("duration_minite").getAsInt();
                d.life = p.get("life_add").getAsInt();
                d.time = now();
                dones.add(d);
                msg[0] = "完成活动，生命值+" + d.life;
                return null;
            }
            case "deleteExecise":
                if (!me.plans.remove(Integer.valueOf(plan(f).get("id").getAsInt()))) throw new Refuse("该活动不在你的列表中");
                msg[0] = "已删除";
                return null;
            case "firstPageInfo": {
                int life = 0, today = 0, count = 0;
                for (Done d : dones) {
                    if (d.userid != me.userid) continue;
                    count++;
                    life += d.life;
                    if (day(d.time).equals(LocalDate.now())) today += d.minutes;
                }
                int need = needMinutes(me);
                List<Object> list = new ArrayList<>();
                for (int pid : me.plans) {
                    JsonObject p = plans.get(pid);
                    list.add(map("id", pid, "video_id", pid, "title", p.get("title").getAsString(),
                            "first_image", url(p.get("first_image").getAsString()), "duration_minite",
                            p.get("duration_minite").getAsInt(), "life_add", p.get("life_add").getAsInt()));
                }
                return map("lifeadd", life, "today_need", Math.max(0, need - today), "exercise_nums", count,
                        "vedio_num", plans.size(), "pic_need", need == 0 ? 10 : Math.min(10, today * 10 / need), "elist", page(list, f));
            }
            case "exceriseRecords": {
                List<Object> list = new ArrayList<>();
                Set<LocalDate> days = new HashSet<>();
                for (int i = dones.size() - 1; i >= 0; i--) {
                    Done d = dones.get(i);
                    if (d.userid != me.userid) continue;
                    days.add(day(d.time));
                    list.add(map("title", plans.get(d.plan).get("title").getAsString(), "create_time", time(d.time),
                            "duration_minite", d.minutes, "life_add", d.life));
                }
                // 连续天数：从今天（今天还没练就从昨天）往前数
                LocalDate dd = days.contains(LocalDate.now()) ? LocalDate.now() : LocalDate.now().minusDays(1);
                int streak = 0;
                for (; days.contains(dd); dd = dd.minusDays(1)) streak++;
                return map("ex_num", list.size(), "statis", map("long_days", streak), "elist", page(list, f));
            }
            // 提醒
            case "initAlarm":
                if (me.is_set_alarm == 0) {
                    for (JsonElement e : seed.getAsJsonArray("alarm_times")) {
                        JsonObject a = e.getAsJsonObject();
                        addAlarm(me, a.get("type").getAsInt(), a.get("alarm_time").getAsString(), a.get("status").getAsString());
                    }
                    me.is_set_alarm = 1;
                }
                msg[0] = "提醒已初始化";
                return null;
            case "getAlarm":
                return map("alarmInfo", map("is_close", me.is_close, "weekend_close", me.weekend_close),
                        "alarm_times", me.alarms, "is_set_alarm", me.is_set_alarm);
            case "setAlarm": {
                me.weekend_close = num(f, "weekend_close");
                me.is_close = num(f, "is_close");
                String time = str(f, "alarm_time"), status = String.valueOf(num(f, "status"));
                msg[0] = "设置成功";
                if (time.isEmpty()) return null;
                if (!time.matches("([1-7]:)?([01]\\d|2[0-3]):[0-5]\\d")) throw new Refuse("时间格式不正确");
                for (Map<String, Object> a : me.alarms) {
                    if (time.equals(a.get("alarm_time"))) {
                        a.put("status", status);
                        return null;
                    }
                }
                addAlarm(me, time.length() > 5 ? 1 : 0, time, status);
                msg[0] = "添加成功";
                return null;
            }
            // 动态
            case "amicSend": {
                Post p = new Post();
                p.detail = need(f, "detail", "请填写发布内容");
                p.id = nextPost++;
                p.userid = me.userid;
                p.title = str(f, "title");
                p.image = str(f, "images");
                p.vedio_id = num(f, "vedio_id");
                p.time = now();
                posts.put(p.id, p);
                msg[0] = "发布成功";
                return null;
            }
            case "getDiscovey": {
                List<Post> newest = new ArrayList<>(posts.values());
                Collections.reverse(newest);
                List<Post> praised = new ArrayList<>();
                for (Post p : newest) if (!p.praisers.isEmpty()) praised.add(p);
                Collections.sort(praised, new Comparator<Post>() {
                    @Override
                    public int compare(Post a, Post b) {
                        return b.praisers.size() - a.praisers.size();
                    }
                });
                List<Object> tuijian = new ArrayList<>(), jinghua = new ArrayList<>();
                for (Post p : newest.subList(0, Math.min(20, newest.size()))) tuijian.add(recommend(p));
                for (Post p : praised.subList(0, Math.min(20, praised.size()))) jinghua.add(cream(p));
                return map("tuijian", tuijian, "jinghua", jinghua);
            }
            case "getamicDetail": {
                Post p = post(f);
                List<Object> praisers = new ArrayList<>();
                for (int uid : p.praisers) praisers.add(user(users.get(uid)));
                return map("dynamic", recommend(p), "dynamic_uinfo", user(users.get(p.userid)),
                        "is_follow", me.follows.contains(p.userid) ? 1 : 0, "praise_user", praisers);
            }
            case "getDiscussList": {
                List<Object> list = new ArrayList<Object>(post(f).discusses);
                Collections.reverse(list);
                return map("discusslist", page(list, f));
            }
            case "sendDiscuss": {
                Post p = post(f);
                p.discusses.add(map("id", nextDiscuss++, "userid", me.userid, "nickname", me.nickname, "head_image", me.head_image,
                        "content", need(f, "content", "请填写评论内容"), "create_time", time(now())));
                msg[0] = "评论成功";
                return null;
            }
            case "praise": {
                Post p = post(f);
                boolean on = p.praisers.add(me.userid);
                if (!on) p.praisers.remove(me.userid);
                msg[0] = on ? "点赞成功" : "已取消点赞";
                return null;
            }
            case "focus": {
                Usr u = users.get(num(f, "userid"));
                if (u == null) throw new Refuse("用户不存在");
                if (u == me) throw new Refuse("不能关注自己");
                boolean on = me.follows.add(u.userid);
                if (!on) me.follows.remove(u.userid);
                msg[0] = on ? "关注成功" : "已取消关注";
                return null;
            }
            case "deleleDynamic":
                if (post(f).userid != me.userid) throw new Refuse("只能删除自己的动态");
                posts.remove(num(f, "amic_id"));
                msg[0] = "删除成功";
                return null;
            case "userPage": {
                Usr u = users.get(num(f, "user_id"));
                if (u == null) throw new Refuse("用户不存在");
                List<Object> amics = new ArrayList<>();
                for (Post p : posts.values()) if (p.userid == u.userid) amics.add(0, cream(p));
                return map("uinfo", user(u), "amics", amics);
            }
            default:
                throw new Refuse("没有这个接口：" + m);
        }
    }

    /* ------------------------------- helpers ------------------------------- */

    private static long now() {
        return System.currentTimeMillis();
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String str(Map<String, String> f, String k) {
        return f.get(k) == null ? "" : f.get(k);
    }

    private static String need(Map<String, String> f, String k, String refusal) {
        if (empty(f.get(k))) throw new Refuse(refusal);
        return f.get(k).trim();
    }

    private static int num(Map<String, String> f, String k) {
        try {
            return Integer.parseInt(f.get(k).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static List<Object> page(List<Object> list, Map<String, String> f) {
        int limit = num(f, "limit") > 0 ? num(f, "limit") : 20, from = (Math.max(1, num(f, "page")) - 1) * limit;
        return from >= list.size() ? new ArrayList<>() : new ArrayList<>(list.subList(from, Math.min(list.size(), from + limit)));
    }

    private static LocalDate day(long ms) {
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ms));
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Passwords are kept as salt:PBKDF2 hash. */
    private String hashPwd(String pwd) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        return b64(salt) + ":" + b64(pbkdf2(pwd, salt));
    }

    private static boolean checkPwd(String pwd, String stored) {
        if (pwd == null) return false;
        String[] s = stored.split(":");
        return MessageDigest.isEqual(Base64.getUrlDecoder().decode(s[1]), pbkdf2(pwd, Base64.getUrlDecoder().decode(s[0])));
    }

    private static byte[] pbkdf2(String pwd, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(pwd.toCharArray(), salt, 10000, 256)).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().encodeToString(b);
    }

    private static byte[] hmac(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return mac.doFinal(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Usr byPhone(String phone) {
        for (Usr u : users.values()) if (phone.equals(u.phone)) return u;
        return null;
    }

    private Usr newUser() {
        Usr u = new Usr();
        u.userid = nextUser++;
        users.put(u.userid, u);
        return u;
    }

    private void checkCode(String phone, String code) {
        Expiring c = codes.get(phone);
        if (c == null || c.until < now() || !c.value.equals(code)) throw new Refuse("验证码错误或已过期");
        codes.remove(phone);
    }

    private Map<String, Object> login(Usr u, int isReg) {
        String t = hex(16);
        tokens.put(t, u.userid);
        Map<String, Object> m = user(u);
        m.put("token", t);
        m.put("is_reg", isReg);
        return m;
    }

    /** 每坐一小时活动5分钟，工龄每满两年再加1分钟。 */
    private static int needMinutes(Usr u) {
        return u.sit_long * 5 + u.work_year / 2;
    }

    private Map<String, Object> user(Usr u) {
        return map("userid", u.userid, "nickname", u.nickname, "head_image", u.head_image, "gender", u.gender,
                "cityname", cityName(u.stateid, u.cityid), "sign", u.sign, "stateid", u.stateid, "cityid", u.cityid,
                "birthday", u.birthday, "work_year", u.work_year, "sit_long", u.sit_long);
    }

    private static Map<String, Object> joinUser(Usr u) {
        return map("userid", u.userid, "nickname", u.nickname, "head_image", u.head_image);
    }

    private String cityName(int province, int city) {
        for (JsonElement p : citys) {
            if (p.getAsJsonObject().get("code").getAsInt() != province) continue;
            for (JsonElement c : p.getAsJsonObject().getAsJsonArray("cities")) {
                if (c.getAsJsonObject().get("code").getAsInt() == city) {
                    return p.getAsJsonObject().get("name").getAsString() + " " + c.getAsJsonObject().get("name").getAsString();
                }
            }
        }
        return "";
    }

    private void addAlarm(Usr u, int type, String time, String status) {
        u.alarms.add(map("id", nextAlarm++, "type", type, "alarm_time", time, "content", seed.get("alarm_content").getAsString(), "status", status));
    }

    private JsonObject plan(Map<String, String> f) {
        JsonObject p = plans.get(num(f, "vedio_id"));
        if (p == null) throw new Refuse("该活动不存在");
        return p;
    }

    private Map<String, Object> plan(JsonObject p, Usr me) {
        int pid = p.get("id").getAsInt(), joined = 0;
        for (Usr u : users.values()) if (u.plans.contains(pid)) joined++;
        int in = me.plans.contains(pid) ? 1 : 0;
        return map("id", pid, "video_id", pid, "type", p.get("type").getAsString(), "title", p.get("title").getAsString(),
                "slogan", p.get("slogan").getAsString(), "brief", p.get("brief").getAsString(), "life_add", p.get("life_add").getAsInt(),
                "duration_minite", p.get("duration_minite").getAsInt(), "duration", p.get("duration").getAsString(),
                "first_image", url(p.get("first_image").getAsString()), "loop_num", p.get("loop_num").getAsInt(),
                "create_time", p.get("create_time").getAsString(), "update_time", p.get("create_time").getAsString(),
                "is_delete", 0, "user_nums", joined, "is_in", in, "is_show", in);
    }

    private List<Object> parts(JsonObject p) {
        List<Object> list = new ArrayList<>();
        for (JsonElement e : p.getAsJsonArray("parts")) {
            JsonObject part = e.getAsJsonObject();
            List<Object> voices = new ArrayList<>();
            for (JsonElement v : part.getAsJsonArray("voices")) {
                voices.add(map("start_time", v.getAsJsonObject().get("start_time").getAsDouble(),
                        "voice_url", url(v.getAsJsonObject().get("voice_url").getAsString())));
            }
            list.add(map("vedio_id", p.get("id").getAsInt(), "title", part.get("title").getAsString(),
                    "brief", part.get("brief").getAsString(), "caption", part.get("caption").getAsString(),
                    "image", url(part.get("image").getAsString()), "vedio_url", url(part.get("vedio_url").getAsString()),
                    "time_type", part.get("time_type").getAsInt(), "repeat_num", part.get("repeat_num").getAsInt(),
                    "is_countdown", part.get("is_countdown").getAsInt(), "voices", voices));
        }
        return list;
    }

    private Post post(Map<String, String> f) {
        Post p = posts.get(num(f, "amic_id"));
        if (p == null) throw new Refuse("该动态不存在");
        return p;
    }

    private Map<String, Object> recommend(Post p) {
        Usr u = users.get(p.userid);
        return map("id", p.id, "title", p.title, "detail", p.detail, "image", p.image, "big_image", p.image,
                "create_time", time(p.time), "nickname", u.nickname, "head_image", u.head_image, "praise_num", p.praisers.size());
    }

    private static Map<String, Object> cream(Post p) {
        return map("id", p.id, "title", p.title, "image", p.image, "praise_num", p.praisers.size());
    }

    private String url(String key) {
        return files + "/" + key;
    }

    /** A seed object with its "seed/..." values turned into file URLs. */
    private JsonObject media(JsonObject o) {
        JsonObject c = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            boolean m = e.getValue().isJsonPrimitive() && seedMedia.contains(e.getValue().getAsString());
            c.add(e.getKey(), m ? gson.toJsonTree(url(e.getValue().getAsString())) : e.getValue());
        }
        return c;
    }

    /* ------------------------------ files, uploads ------------------------------ */

    private synchronized byte[] file(String key) throws IOException {
        if (uploads.containsKey(key)) return uploads.get(key);
        if (!seedMedia.contains(key)) return null;
        // 种子媒体：按扩展名现做的小占位文件
        if (key.endsWith(".png")) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((key.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
            for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        }
        if (key.endsWith(".mp3")) return silentMp3();
        if (key.endsWith(".mp4")) {
            // an empty ISO media file: ftyp box only
            return new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        }
        return ("placeholder " + key).getBytes(StandardCharsets.UTF_8);
    }

    /** About half a second of silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono). */
    private static byte[] silentMp3() {
        byte[] b = new byte[417 * 20];
        for (int i = 0; i < b.length; i += 417) {
            b[i] = (byte) 0xFF;
            b[i + 1] = (byte) 0xFB;
            b[i + 2] = (byte) 0x90;
            b[i + 3] = (byte) 0xC0;
        }
        return b;
    }

    private static String contentType(String key) {
        String ext = key.substring(key.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "mp3": return "audio/mpeg";
            case "mp4": return "video/mp4";
            case "apk": return "application/vnd.android.package-archive";
            default: return "application/octet-stream";
        }
    }

    /** The qiniu form upload: multipart fields token, key, file (crc32 optional). */
    private void upload(HttpExchange ex, byte[] body) throws IOException {
        Map<String, byte[]> parts = multipart(body, String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8) : "";
        String[] t = token.split(":");
        String error = null;
        if (t.length != 3 || !ACCESS_KEY.equals(t[0]) || !b64(hmac(t[2])).equals(t[1])) {
            error = "bad token";
        } else {
            JsonObject policy = (JsonObject) new JsonParser().parse(new String(Base64.getUrlDecoder().decode(t[2]), StandardCharsets.UTF_8));
            if (policy.get("deadline").getAsLong() * 1000 < now()) error = "expired token";
        }
        if (error == null && !parts.containsKey("file")) error = "file is empty";
        ex.getResponseHeaders().set("X-Reqid", hex(8));
        if (error != null) {
            send(ex, 401, "application/json", gson.toJson(map("error", error)).getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = parts.get("file");
        String key;
        synchronized (this) {
            key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : "u" + nextUpload++;
            uploads.put(key, data);
        }
        LOG.info("上传文件 key=" + key + " bytes=" + data.length);
        send(ex, 200, "application/json", gson.toJson(map("key", key, "hash", etag(data))).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, byte[]> multipart(byte[] body, String ctype) {
        Map<String, byte[]> parts = new HashMap<>();
        int bi = ctype.indexOf("boundary=");
        if (bi < 0) return parts;
        byte[] dash = ("--" + ctype.substring(bi + 9).split(";")[0].replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] sep = new byte[dash.length + 2];
        sep[0] = '\r';
        sep[1] = '\n';
        System.arraycopy(dash, 0, sep, 2, dash.length);
        int pos = indexOf(body, dash, 0);
        while (pos >= 0 && (pos += dash.length) + 1 < body.length && body[pos] == '\r') {
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int end = indexOf(body, sep, headEnd + 4);
            if (headEnd < 0 || end < 0) break;
            Matcher m = PART_NAME.matcher(new String(body, pos, headEnd - pos, StandardCharsets.UTF_8));
            if (m.find()) parts.put(m.group(1), Arrays.copyOfRange(body, headEnd + 4, end));
            pos = end + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** qiniu's etag of a small file: 0x16 then the SHA-1, url-safe base64. */
    private static String etag(byte[] data) {
        try {
            byte[] sha = MessageDigest.getInstance("SHA-1").digest(data);
            byte[] out = new byte[21];
            out[0] = 0x16;
            System.arraycopy(sha, 0, out, 1, 20);
            return b64(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
