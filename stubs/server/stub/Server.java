/*
 * Stand-in for the agency's HTTP API (the backend the app talks to, which can't be had here).
 * HTTP on :80 and HTTPS on :443 of the loopback address stubs/hosts gives, for every host name in it; it routes on the path.
 * An in-memory store seeded from stubs/server/data.json; one client, one signed-in user.
 * Start: Server.start() (once per JVM) or `java stub.Server`.
 */
package stub;

import com.sun.net.httpserver.*;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;

@SuppressWarnings("unchecked")
public class Server {
    /** A JSON object of the store. */
    public static class R extends LinkedHashMap<String, Object> {
        public String s(String k) { Object v = get(k); return v == null ? "" : v.toString(); }
        public double d(String k) { try { return Double.parseDouble(s(k)); } catch (NumberFormatException e) { return 0; } }
    }

    static final SimpleDateFormat DF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static final List<String> ROLES = Arrays.asList("CJGLY", "GLY", "WXRY", "LCY", "YY", "GCZ", "BA", "GJWXRY");
    static final Set<String> OPEN = new HashSet<>(Arrays.asList("open/version.json", "open/getConfig.json", "open/getBatteryTypes.json",
            "user/login.json", "user/quickLogin.json", "user/sendSMS.json", "user/smsLogin.json"));
    static R store, cur;
    static String smsPhone, smsCode;
    static int seq = 10000;
    static HttpServer http, https;
    static final Random RND = new Random();

    public static void main(String[] args) { start(); }

    /** Starts both servers once per JVM. */
    public static synchronized void start() {
        if (http != null) return;
        try { serve(); } catch (Exception e) { throw new IllegalStateException("backend stand-in failed to start", e); }
    }

    static void serve() throws Exception {
        reset();
        List<String> hosts = new ArrayList<>();
        String ip = "127.0.0.1";
        for (String l : Files.readAllLines(root().resolve("stubs/hosts"))) if (l.trim().startsWith("127.")) {
            ip = l.trim().split("\\s+")[0];
            hosts.add(l.trim().split("\\s+")[1]);
        }
        http = HttpServer.create(new InetSocketAddress(ip, 80), 50);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(ip, 443), 50);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl(hosts)));
        https = s;
        for (HttpServer h : new HttpServer[]{http, https}) { h.createContext("/", Server::handle); h.start(); }
        System.out.println("[stub] serving on " + ip + ":80 and :443");
    }

    /** Stops both servers; the lock is let go first, as a request being answered needs it to finish. */
    public static void stop() {
        HttpServer a, b;
        synchronized (Server.class) {
            if (http == null) return;
            a = http; b = https; http = https = null;
        }
        a.stop(0); b.stop(0);
    }

    /** Reloads the seed and signs out. */
    public static synchronized void reset() {
        try {
            store = (R) new Json(new String(Files.readAllBytes(root().resolve("stubs/server/data.json")), StandardCharsets.UTF_8)).val();
        } catch (IOException e) { throw new UncheckedIOException(e); }
        dates(store);
        for (R u : t("users")) u.putIfAbsent("custid", u.s("home"));
        for (R b : t("bikes")) b.put("rented", "0");
        for (R o : t("orders")) if (o.s("orderstatus").equals("RENTING")) find("bikes", "bikeid", o.s("bikeid")).put("rented", "1");
        cur = null; smsCode = smsPhone = null;
    }

    // ---- accessors for tests ----
    public static R store() { return store; }
    public static List<R> table(String name) { return t(name); }
    public static R user() { return cur; }
    public static String lastSmsCode() { return smsCode; }
    /** Ends the session; the token stays good for quickLogin unless dropToken. */
    public static synchronized void signOut(boolean dropToken) {
        if (cur != null && dropToken) cur.put("token", "");
        cur = null;
    }

    static Path root() {
        List<Path> starts = new ArrayList<>();
        if (System.getProperty("stub.root") != null) starts.add(Paths.get(System.getProperty("stub.root")));
        starts.add(Paths.get("").toAbsolutePath());
        try { starts.add(Paths.get(Server.class.getProtectionDomain().getCodeSource().getLocation().toURI())); } catch (Exception ignored) { }
        for (Path p : starts) for (; p != null; p = p.getParent()) if (Files.exists(p.resolve("stubs/server/data.json"))) return p;
        throw new IllegalStateException("stubs/server/data.json not found");
    }

    static SSLContext ssl(List<String> hosts) throws Exception {
        StringBuilder san = new StringBuilder();
        for (String h : hosts) san.append(san.length() == 0 ? "SAN=" : ",").append("dns:").append(h);
        File ks = new File(System.getProperty("java.io.tmpdir"), "stub-server-" + Integer.toHexString(san.toString().hashCode()) + ".p12");
        if (!ks.exists()) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=stub", "-ext", san.toString(), "-storetype", "PKCS12",
                    "-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) { k.load(in, "changeit".toCharArray()); }
        KeyManagerFactory f = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        f.init(k, "changeit".toCharArray());
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(f.getKeyManagers(), null, null);
        return c;
    }

    // ---- HTTP ----
    static void handle(HttpExchange ex) throws IOException {
        String target = ex.getRequestURI().toString(), path = target.replaceAll("\\?.*", "").replaceAll("/+", "/"); // the app writes "//android/..." once
        int code = 200;
        Object r;
        try {
            Map<String, String> p = new HashMap<>();
            path = URLDecoder.decode(path, "UTF-8");
            form(target.contains("?") ? target.substring(target.indexOf('?') + 1) : null, p);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int k; (k = ex.getRequestBody().read(buf)) > 0; ) body.write(buf, 0, k);
            form(body.toString("UTF-8"), p);
            synchronized (Server.class) { r = route(path, p); }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500; r = "error " + e;
        }
        if (r == null) { code = 404; r = "not found"; }
        byte[] out = r instanceof byte[] ? (byte[]) r : (r instanceof Map ? Json.write(r) : r.toString()).getBytes(StandardCharsets.UTF_8);
        String type = r instanceof Map ? "application/json;charset=utf-8" : path.endsWith(".html") ? "text/html;charset=utf-8"
                : path.endsWith(".apk") ? "application/vnd.android.package-archive" : r instanceof byte[] ? (path.endsWith(".bin") ? "application/octet-stream" : "image/png")
                : "text/plain;charset=utf-8";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    static void form(String s, Map<String, String> p) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    static Object route(String path, Map<String, String> p) throws Exception {
        String a = "/android/appcustomer/";
        if (path.startsWith(a)) {
            String n = path.substring(a.length());
            if (cur == null && !OPEN.contains(n)) return M("status", "0", "errorcode", "60001", "msg", "登录已过期，请重新登录");
            return api(n, p);
        }
        if (path.startsWith("/bcoadbin/")) return firmware(path.substring(10));
        if (path.startsWith("/upload/")) return image(path);
        switch (path) {
            case "/static/help/agreement.html": return page("用户协议", "<p>欢迎使用本应用。使用车辆前请阅读并遵守本协议，按时归还车辆，文明骑行。</p>");
            case "/static/other/privacy.html": return page("隐私政策", "<p>我们仅为提供租车服务收集您的手机号、位置信息和设备信息，不会向第三方出售。</p>");
            case "/public/download.html": return page("下载应用", "<p>车辆编号：" + p.getOrDefault("id", "") + "</p><p><a href=\"/public/download/android/customer.apk\">下载安卓客户端</a></p>");
            case "/public/download/android/customer.apk": return new byte[]{0x50, 0x4b, 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        }
        if (path.matches("/index.php/\\w+/AppCustomer/download/.*")) return route("/public/download.html", Collections.singletonMap("id", path.replaceAll(".*/", "")));
        return codeApi(path.substring(1), p);
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
    }

    static Object firmware(String name) {
        if (name.isEmpty()) {
            StringBuilder b = new StringBuilder();
            for (R f : t("firmware")) b.append(b.length() == 0 ? "" : "\r\n").append(f.s("file"));
            return b.toString();
        }
        List<R> fw = t("firmware");
        for (R f : fw) {
            if (f.s("file").equals(name)) return f.s("text");
            if (f.s("text").split(",")[0].split("=")[1].equals(name)) {
                byte[] b = new byte[4096];
                new Random(name.hashCode()).nextBytes(b);
                String[] v = f.s("text").split("=")[0].split("\\."); // image header: version (major, minor<<4|patch), length in words
                b[4] = (byte) (num(v[1], 0) << 4 | num(v[2], 0)); b[5] = (byte) num(v[0], 0); b[6] = 0; b[7] = 4;
                return b;
            }
        }
        return name.endsWith(".txt") ? fw.get(fw.size() - 1).s("text") : null; // the newest firmware for an unlisted module version
    }

    static byte[] image(String path) throws IOException {
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(new Color(path.hashCode() & 0xffffff));
        g.fillRect(0, 0, 160, 120);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        return o.toByteArray();
    }

    // ---- the /android/appcustomer/ API: status, msg, errorcode, result ----
    static Object api(String n, Map<String, String> p) throws Exception {
        String q = p.getOrDefault("bikecode", "");
        switch (n) {
            case "user/login.json": {
                R u = find("users", "username", p.get("username"));
                if (u == null || !u.s("password").equals(p.get("password"))) return err("用户名或密码错误");
                return signIn(u, "登录成功");
            }
            case "user/quickLogin.json": {
                R u = find("users", "username", p.get("username"));
                if (u == null || u.s("token").isEmpty() || !u.s("token").equals(p.get("token"))) return err("登录信息已失效");
                return signIn(u, "登录成功");
            }
            case "user/sendSMS.json": {
                if (find("users", "tel", p.get("telephone")) == null) return err("该手机号未注册");
                sms(p.get("telephone"));
                return ok(null, "验证码已发送");
            }
            case "user/smsLogin.json": {
                R u = find("users", "tel", smsPhone);
                if (smsCode == null || u == null || !smsCode.equals(p.get("code"))) return err("验证码错误");
                smsCode = null;
                return signIn(u, "登录成功");
            }
            case "user/logout.json": signOut(true); return ok(null, "已退出登录");
            case "user/getUser.json": {
                List<Object> rel = new ArrayList<>();
                for (Object c : (List<Object>) cur.get("rel")) rel.add(cust((String) c));
                return ok(M("user", userOut(cur), "customer", cust(cur.s("home")), "relations", rel, "districts", cust(custid()).get("districts")));
            }
            case "user/changeCustomer.json": {
                String c = p.getOrDefault("custid", "");
                if (!c.equals(cur.s("home")) && !((List<Object>) cur.get("rel")).contains(c)) return err("无权切换到该加盟商");
                cur.put("custid", c);
                return ok(null, "切换成功");
            }
            case "user/queryUser.json": {
                R res = query(mine("users", "home"), p, null);
                List<Object> rows = new ArrayList<>();
                for (R u : (List<R>) res.get("rows")) rows.add(M("user", userOut(u), "role", M("rolecode", u.s("rolecode"))));
                res.put("rows", rows);
                return ok(res);
            }
            case "user/addUser.json": {
                String un = p.getOrDefault("username", "").trim();
                if (un.isEmpty()) return err("请输入账号");
                if (find("users", "username", un) != null) return err("该账号已存在");
                if (!ROLES.contains(p.get("rolecode"))) return err("角色不正确");
                t("users").add(M("userid", id(), "username", un, "password", p.getOrDefault("password", "123456"), "truename", p.getOrDefault("truename", ""),
                        "tel", p.getOrDefault("tel", un), "rolecode", p.get("rolecode"), "home", custid(), "rel", new ArrayList<>(), "token", "", "custid", custid()));
                return ok(null, "添加成功");
            }
            case "user/editUser.json": {
                R u = find("users", "userid", p.get("userid"));
                if (u == null) return err("用户不存在");
                if (!ROLES.contains(p.get("rolecode"))) return err("角色不正确");
                u.put("rolecode", p.get("rolecode"));
                u.put("truename", p.getOrDefault("truename", ""));
                return ok(null, "修改成功");
            }
            case "user/deleteUser.json": {
                R u = find("users", "userid", p.get("userid"));
                if (u == null) return err("用户不存在");
                if (u == cur) return err("不能删除当前登录的账号");
                t("users").remove(u);
                return ok(null, "删除成功");
            }
            case "customer/editServicetel.json": cust(cur.s("home")).put("servicetel", p.getOrDefault("servicetel", "")); return ok(null, "修改成功");
            case "customernotice/queryNotice.json": return ok(query(mine("notices", "custid"), p, "createtime DESC"));
            case "customernotice/addNotice.json": {
                String e = p.getOrDefault("effecttime", ""), x = p.getOrDefault("expiredtime", "");
                if (p.getOrDefault("title", "").trim().isEmpty()) return err("请输入标题");
                if (x.compareTo(e) <= 0) return err("失效时间须晚于生效时间");
                t("notices").add(M("noticeid", id(), "custid", custid(), "title", p.get("title"), "content", p.getOrDefault("content", ""),
                        "effecttime", e, "expiredtime", x, "createtime", now()));
                return ok(null, "添加成功");
            }
            case "customernotice/deleteNotice.json": return t("notices").remove(find("notices", "noticeid", p.get("noticeid"))) ? ok(null, "删除成功") : err("公告不存在");

            case "open/version.json": return ok(M("version", store.get("version")));
            case "open/getBatteryTypes.json": return ok(M("batterytypes", store.get("batterytypes")));
            case "open/getConfig.json": return ok(M("bikeErrorRepairTypes", ((R) store.get("config")).s("bikeErrorRepairTypes")));
            case "open/logUserOperation.json": {
                R b = find("bikes", "bikeid", p.get("bikeid"));
                if (b == null) return err("车辆不存在");
                log(b, p.getOrDefault("operatetype", ""));
                return ok(null, "记录成功");
            }
            case "open/dashboard.json": return ok(dashboard());

            case "bike/queryBike.json": {
                List<R> bikes = mine("bikes", "custid"), exact = new ArrayList<>();
                for (R b : bikes) if (b.s("bikecode").equals(q)) exact.add(b);
                if (!p.containsKey("page")) return exact.isEmpty() ? err("车辆不存在") : ok(M("bike", exact.get(0))); // the guard's look-up by serial
                if (exact.isEmpty()) bikes.removeIf(b -> !b.s("bikecode").contains(q)); else bikes = exact;
                return ok(query(bikes, p, null));
            }
            case "bike/addBike.json": {
                if (q.trim().isEmpty()) return err("请输入车牌号");
                if (find("bikes", "bikecode", q) != null) return err("车牌号已存在");
                List<Object> ds = (List<Object>) cust(custid()).get("districts");
                R at = ds.isEmpty() ? M("lat", 30.27, "lng", 120.155) : (R) ((List<Object>) ds.get(0)).get(0); // not yet located: the area's corner
                R b = M("bikeid", id(), "custid", custid(), "bikecode", q, "vin", "", "imei", "", "bluetooth", "", "client", "", "locktype", "0",
                        "electricity", "0", "rented", "0", "disabled", "0", "status", "0", "terminalstatus", "0", "locationtime", "",
                        "lat", at.get("lat"), "lng", at.get("lng"), "batterytype", "", "longrent", "0");
                t("bikes").add(b);
                editBike(b, p);
                return ok(null, "添加成功");
            }
            case "bike/editBike.json": {
                R b = bike(p);
                if (b == null) return err("车辆不存在");
                R o = find("bikes", "bikecode", q);
                if (q.trim().isEmpty()) return err("请输入车牌号");
                if (o != null && o != b) return err("车牌号已存在");
                editBike(b, p);
                return ok(null, "修改成功");
            }
            case "bike/getBike.json": { R b = bike(p); return b == null ? err("车辆不存在") : ok(M("bike", b)); }
            case "bike/enableBike.json": case "bike/disableBike.json": {
                R b = bike(p);
                if (b == null) return err("车辆不存在");
                b.put("disabled", n.startsWith("bike/dis") ? "1" : "0");
                return ok(null, "操作成功");
            }
            case "bike/lockBike.json": case "bike/unlockBike.json": case "bike/unlockBattery.json": case "bike/restartBluetooth.json": {
                R b = bike(p);
                if (b == null) return err("车辆不存在");
                if (b.s("status").matches("|0|3")) return err("车辆离线");
                log(b, n.substring(5, n.length() - 5).replace("Bike", "").toUpperCase());
                return ok(null, "指令已发送");
            }
            case "bike/setLongrent.json": {
                R b = bike(p);
                if (b == null) return err("车辆不存在");
                b.put("longrent", "1".equals(p.get("longrent")) ? "1" : "0");
                return ok(null, "设置成功");
            }
            case "bike/updateBikeInfo.json": {
                R b = bike(p);
                if (b == null) return err("车辆不存在");
                if (p.getOrDefault("electricity", "").matches("\\d+")) b.put("electricity", p.get("electricity"));
                if (!p.getOrDefault("lat", "").isEmpty() && !p.getOrDefault("lng", "").isEmpty()) {
                    b.put("lat", Double.parseDouble(p.get("lat")));
                    b.put("lng", Double.parseDouble(p.get("lng")));
                }
                b.put("locationtime", now());
                return ok(null, "上传成功");
            }
            case "bike/changeBattery.json": {
                R b = bike(p);
                if (b == null) return err("车辆不存在");
                t("batterychanges").add(M("changeid", id(), "custid", b.s("custid"), "bikeid", b.s("bikeid"), "bikecode", b.s("bikecode"), "username", cur.s("username"),
                        "truename", cur.s("truename"), "electricity", p.getOrDefault("electricity", ""), "createtime", now()));
                return ok(null, "换电成功");
            }
            case "bike/changeBatteryHistory.json": return ok(query(mine("batterychanges", "custid"), p, "createtime DESC"));
            case "bike/queryUserOperation.json": return ok(query(mine("operations", "custid"), p, "createtime DESC"));
            case "bike/queryBikeUsage.json": {
                R res = query(mine("bikes", "custid"), p, "bikecode ASC");
                List<R> rows = new ArrayList<>();
                for (R b : (List<R>) res.get("rows")) {
                    R r = copy(b), o = null;
                    for (R x : t("orders")) if (x.s("bikeid").equals(b.s("bikeid")) && x.s("orderstatus").equals("RENTING")) o = x;
                    for (String k : new String[]{"orderid", "renttype", "membername", "truename", "starttime", "endtime"}) r.put(k, o == null ? "" : o.s(k));
                    rows.add(r);
                }
                res.put("rows", rows);
                return ok(res);
            }
            case "bike/locationHistory.json": return track(p);
            case "bike/queryBikeErrorReport.json": case "bike/queryBikeErrorRepair.json": {
                for (int i = 0; i < 10; i++) if ("LT".equals(p.get("filters[" + i + "].opr"))) p.put("page", "1"); // a createtime cursor replaces the page number
                return ok(query(mine(n.endsWith("Report.json") ? "reports" : "repairs", "custid"), p, "createtime DESC"));
            }
            case "bike/rejectBikeErrorReport.json": case "bike/processBikeErrorReport.json": case "bike/rejectBikeErrorRepair.json": case "bike/processBikeErrorRepair.json": {
                boolean rep = n.endsWith("Report.json");
                R r = find(rep ? "reports" : "repairs", rep ? "reportid" : "repairid", p.get(rep ? "reportid" : "repairid"));
                if (r == null) return err("记录不存在");
                if (!r.s("status").equals("WAIT")) return err("该记录已处理");
                r.put("status", n.startsWith("bike/reject") ? "REJECTED" : "PROCESSED");
                r.put("remark", p.getOrDefault("remark", ""));
                r.put("processtime", now());
                r.put(rep ? "truename" : "truename2", cur.s("truename"));
                return ok(null, "操作成功");
            }
            case "bike/addBikeErrorRepair.json": {
                R b = bike(p);
                if (b == null) return err("车辆不存在");
                String types = p.getOrDefault("errortype", "");
                if (types.isEmpty()) return err("请选择故障类型");
                Map<String, String> names = new HashMap<>();
                for (String kv : ((R) store.get("config")).s("bikeErrorRepairTypes").split(",")) names.put(kv.split(":")[0], kv.split(":")[1]);
                StringBuilder tn = new StringBuilder();
                for (String k : types.split(",")) tn.append(tn.length() == 0 ? "" : ",").append(names.getOrDefault(k, k));
                t("repairs").add(M("repairid", id(), "custid", b.s("custid"), "bikeid", b.s("bikeid"), "bikecode", b.s("bikecode"), "createtime", now(),
                        "description", p.getOrDefault("description", ""), "errortype", types, "errortypename", tn.toString(), "status", "WAIT",
                        "truename1", cur.s("truename"), "truename2", "", "remark", "", "processtime", "", "tel1", cur.s("tel")));
                return ok(null, "上报成功");
            }

            case "order/queryRent.json": {
                List<R> l = mine("orders", "custid");
                l.removeIf(o -> !o.s("orderstatus").equals("RENTING"));
                return ok(query(l, p, null));
            }
            case "order/queryByBike.json": {
                String day = p.getOrDefault("date", "").length() >= 10 ? p.get("date").substring(0, 10) : now().substring(0, 10);
                String next = addDays(day + " 00:00:00", 1);
                List<R> l = new ArrayList<>();
                for (R o : t("orders"))
                    if (o.s("bikeid").equals(p.get("bikeid")) && o.s("starttime").compareTo(next) < 0
                            && (o.s("orderstatus").equals("RENTING") || o.s("endtime").compareTo(day) >= 0)) l.add(o);
                return ok(l);
            }
            case "order/readyReturnBike.json": {
                R o = order(p);
                if (o == null) return err("订单不存在");
                if (!o.s("orderstatus").equals("RENTING")) return err("订单已结束");
                R acc = (R) member(o).get("account");
                return ok(M("account", M("cashbalance", acc.d("cashbalance"), "voucher", acc.d("voucher")),
                        "order", M("orderid", o.s("orderid"), "totalamount", fee(o), "discount", o.d("discount"))));
            }
            case "order/returnBike.json": case "longrent/returnBike.json": {
                R o = order(p);
                if (o == null) return err("订单不存在");
                if (!o.s("orderstatus").equals("RENTING")) return err("订单已结束");
                R b = find("bikes", "bikeid", o.s("bikeid"));
                double tot = fee(o), pay = Math.max(0, tot - o.d("discount"));
                o.put("orderstatus", "FINISH");
                o.put("endtime", now());
                o.put("endlat", b.get("lat"));
                o.put("endlng", b.get("lng"));
                o.put("totalamount", money(tot));
                if (o.s("renttype").equals("0")) {
                    o.put("actualpayment", money(pay));
                    R acc = (R) member(o).get("account");
                    acc.put("cashbalance", money(acc.d("cashbalance") - pay));
                }
                b.put("rented", "0");
                return ok(null, "还车成功");
            }
            case "order/summary.json": {
                String today = now().substring(0, 10) + " 00:00:00";
                return ok(M("today", stat(today, addDays(today, 1)), "yestoday", stat(addDays(today, -1), today), "lastweek", stat(addDays(today, -7), today)));
            }
            case "order/statistic.json": {
                String f = p.getOrDefault("from", ""), to = p.getOrDefault("to", "");
                return ok(M("statistic", stat(f.isEmpty() ? "" : f.substring(0, 10) + " 00:00:00", to.isEmpty() ? "9" : addDays(to.substring(0, 10) + " 00:00:00", 1))));
            }

            case "longrent/queryLongrent.json": return ok(query(mine("applies", "custid"), p, null));
            case "longrent/confirmLongrent.json": case "longrent/readyLongrent.json": case "longrent/cancelLongrent.json": {
                R a = find("applies", "applyid", p.get("applyid"));
                if (a == null) return err("申请不存在");
                String st = a.s("applystatus");
                if (n.contains("confirm")) {
                    if (!st.equals("WAIT")) return err("该申请不能确认");
                    a.put("applystatus", "CONFIRM");
                } else if (n.contains("ready")) {
                    if (!st.equals("CONFIRM") && !st.equals("READY")) return err("该申请不能备车");
                    String bad = free(q);
                    if (bad != null) return err(bad);
                    a.put("applystatus", "READY");
                    a.put("bikecode", q);
                } else {
                    if (!st.matches("WAIT|CONFIRM|READY")) return err("该申请不能取消");
                    a.put("applystatus", "CANCELLED");
                }
                if (!p.getOrDefault("remark", "").isEmpty()) a.put("remark", p.get("remark"));
                return ok(null, "操作成功");
            }
            case "longrent/changeBike.json": {
                R o = order(p);
                if (o == null || !o.s("orderstatus").equals("RENTING")) return err("订单不存在或已结束");
                String bad = free(q);
                if (bad != null) return err(bad);
                R nb = find("bikes", "bikecode", q);
                find("bikes", "bikeid", o.s("bikeid")).put("rented", "0");
                nb.put("rented", "1");
                o.put("bikeid", nb.s("bikeid"));
                o.put("bikecode", q);
                return ok(null, "更换成功");
            }

            case "member/queryMember.json": {
                List<R> l = mine("members", "custid");
                String mn = p.getOrDefault("membername", "");
                l.removeIf(m -> !m.s("membername").contains(mn));
                R res = query(l, p, "memberid ASC");
                List<Object> rows = new ArrayList<>();
                for (R m : (List<R>) res.get("rows")) {
                    R mo = copy(m), v = new R(); // the member's latest verification record, in the fields the profile reads
                    mo.remove("account");
                    for (R x : t("verifies")) if (x.s("memberid").equals(m.s("memberid"))) { v = copy(x); v.put("idcardphotopath", x.s("memberidcardphotopath")); }
                    rows.add(M("member", mo, "account", m.get("account"), "verify", v));
                }
                res.put("rows", rows);
                return ok(res);
            }
            case "member/recharge.json": {
                R m = find("members", "memberid", p.get("memberid"));
                if (m == null) return err("用户不存在");
                return credit(m, p.getOrDefault("amount", "")) ? ok(null, "充值成功") : err("请输入正确的金额");
            }
            case "member/verify/newQueryVerify.json": {
                List<R> l = mine("verifies", "custid");
                l.removeIf(v -> !v.s("verifystatus").equals("WAIT"));
                R res = query(l, p, "createtime ASC");
                List<Object> rows = new ArrayList<>();
                for (R v : (List<R>) res.get("rows")) { R m = copy(find("members", "memberid", v.s("memberid"))); m.remove("account"); rows.add(M("verify", v, "member", m)); }
                res.put("rows", rows);
                return ok(res);
            }
            case "member/verify/doStudentVerify.json": case "member/verify/doSocietyVerify.json":
            case "member/verify/doStudentRejected.json": case "member/verify/doSocietyRejected.json": {
                R v = null;
                for (R x : t("verifies")) if (x.s("memberid").equals(p.get("memberid")) && x.s("verifystatus").equals("WAIT")) v = x;
                if (v == null) return err("该认证已处理");
                R m = find("members", "memberid", v.s("memberid"));
                boolean pass = n.endsWith("Verify.json");
                v.put("verifystatus", pass ? "VERIFIED" : "REJECTED");
                v.put("verifymsg", p.getOrDefault("verifymsg", ""));
                m.put("verifystatus", pass ? "1" : "2");
                if (pass) {
                    m.put("truename", v.s("truename"));
                    m.put("studentid", v.s("studentid"));
                    m.put("sex", p.getOrDefault("sex", m.s("sex")));
                }
                return ok(null, "操作成功");
            }
            case "monthcard/queryMemberMonthCard.json": {
                R res = query(mine("monthcards", "custid"), p, null);
                double sum = 0;
                for (R c : matched) sum += c.d("totalamount");
                res.put("extra", M("statistic", M("sumpayment", sum)));
                return ok(res);
            }
            case "settlement/order/querySettlement.json": return ok(M("settlements", query(mine("settlements", "custid"), p, "totime DESC")));
            case "settlement/order/doSettlement.json": {
                String to = p.getOrDefault("totime", "").isEmpty() ? now().substring(0, 10) + " 00:00:00" : p.get("totime");
                String from = "";
                for (R s : mine("settlements", "custid")) if (s.s("totime").compareTo(from) > 0) from = s.s("totime");
                if (to.compareTo(from) <= 0) return err("该时间段已结算");
                int cnt = 0;
                double tot = 0, pay = 0, disc = 0;
                String first = to;
                for (R o : mine("orders", "custid"))
                    if (o.s("orderstatus").equals("FINISH") && o.s("endtime").compareTo(from) >= 0 && o.s("endtime").compareTo(to) < 0) {
                        cnt++; tot += o.d("totalamount"); pay += o.d("actualpayment"); disc += o.d("discount");
                        if (o.s("endtime").compareTo(first) < 0) first = o.s("endtime");
                    }
                if (cnt == 0) return err("没有可结算的订单");
                t("settlements").add(M("settlementid", id(), "custid", custid(), "fromtime", from.isEmpty() ? first : from, "totime", to, "ordernums", "" + cnt,
                        "status", "WAIT", "totalamount", money(tot), "payment", money(pay), "amount", money(pay), "voucher", money(disc)));
                return ok(null, "已提交结算");
            }
        }
        return null;
    }

    // ---- the bare paths: code_id, msg ----
    static Object codeApi(String n, Map<String, String> p) {
        switch (n) {
            case "sendSMS": {
                if (find("users", "tel", p.get("telephone")) == null) return M("code_id", "ee", "msg", "该手机号未注册");
                return M("code_id", "ss", "msg", "验证码已发送", "identifying_code", sms(p.get("telephone")));
            }
            case "modifyPassword": {
                R u = find("users", "username", p.get("username"));
                if (u == null) return M("code_id", "ee", "msg", "用户不存在");
                if (p.getOrDefault("password", "").length() < 6) return M("code_id", "ee", "msg", "密码至少六位");
                u.put("password", p.get("password"));
                return M("code_id", "ss", "msg", "修改成功", "id", u.s("userid"));
            }
            case "setGeTuiCid": {
                R u = find("users", "userid", p.get("id"));
                if (u == null) return M("code_id", "e1", "msg", "用户不存在");
                u.put("cid", p.getOrDefault("cid", ""));
                return M("code_id", "ss", "msg", "设置成功");
            }
            case "agencyPayOrder": {
                R m = null;
                for (R x : t("members")) if (x.s("membername").equals(p.get("username")) && inCust(x)) m = x;
                if (m == null) return M("code_id", "ee", "msg", "用户不存在");
                if (!credit(m, p.getOrDefault("money", ""))) return M("code_id", "ee", "msg", "充值金额不正确");
                t("payorders").add(M("username", m.s("membername"), "agencyId", p.getOrDefault("agencyId", ""), "money", p.get("money"), "createtime", now()));
                return M("code_id", "ss", "msg", "充值成功");
            }
            case "getSuggestion": {
                List<R> l = new ArrayList<>();
                for (R s : t("suggestions")) if (inCust(s)) l.add(s);
                l.sort((x, y) -> y.s("create_time").compareTo(x.s("create_time")));
                return M("code_id", "ss", "msg", "ok", "list", l);
            }
            case "getRechargeRecordByDate": {
                String f = p.getOrDefault("startDate", ""), to = p.getOrDefault("endDate", "");
                double ad = 0, aa = 0, dd = 0, da = 0;
                List<R> l = new ArrayList<>();
                for (R r : t("recharges")) {
                    if (!inCust(r)) continue;
                    boolean dep = r.s("state").equals("1"), in = r.s("createtime").compareTo(f) >= 0 && (to.isEmpty() || r.s("createtime").compareTo(to) < 0);
                    if (dep) ad += r.d("money"); else aa += r.d("money");
                    if (!in) continue;
                    if (dep) dd += r.d("money"); else da += r.d("money");
                    l.add(r);
                }
                return M("code_id", "ss", "msg", "ok", "all_deposit_money", money(ad), "all_account_money", money(aa), "deposit_money", money(dd), "account_money", money(da), "list", l);
            }
            case "getVerifyInfo": {
                List<R> l = new ArrayList<>();
                for (R s : t("priorities")) if (inCust(s) && s.s("state").equals("0")) l.add(s);
                return M("code_id", "ss", "msg", "ok", "list", l);
            }
            case "confirmPriority": case "rejectPriority": {
                R r = find("priorities", "id", p.get("customerId"));
                if (r == null || !r.s("state").equals("0")) return M("code_id", "ee", "msg", "该申请不存在或已处理");
                boolean ok = n.equals("confirmPriority");
                r.put("state", ok ? "1" : "2");
                r.put("agencyId", p.getOrDefault("agencyId", ""));
                r.put("info", p.getOrDefault("info", ""));
                if (ok) r.put("name", p.getOrDefault("name", r.s("name")));
                return M("code_id", "ss", "msg", ok ? "已确认" : "已拒绝");
            }
        }
        return null;
    }

    // ---- rules ----
    static R signIn(R u, String msg) {
        cur = u;
        u.put("token", UUID.randomUUID().toString().replace("-", ""));
        R uo = userOut(u);
        uo.put("token", u.s("token"));
        return ok(M("user", uo, "customer", cust(u.s("home"))), msg);
    }

    static String sms(String tel) {
        smsPhone = tel;
        smsCode = String.format("%06d", RND.nextInt(1000000));
        System.out.println("[stub] SMS to " + tel + ": code " + smsCode);
        return smsCode;
    }

    static R userOut(R u) {
        R o = copy(u);
        for (String k : new String[]{"password", "rel", "home", "token", "cid"}) o.remove(k);
        return o;
    }

    static String custid() { return cur.s("custid"); }
    static boolean inCust(R r) { return cur == null || r.s("custid").equals(custid()); }
    static R cust(String id) { return find("customers", "custid", id); }
    static R bike(Map<String, String> p) { return find("bikes", "bikeid", p.get("bikeid")); }
    static R order(Map<String, String> p) { return find("orders", "orderid", p.get("orderid")); }
    static R member(R o) { return find("members", "memberid", o.s("memberid")); }

    /** Why a bike can't be handed out, or null. */
    static String free(String code) {
        if (code.trim().isEmpty()) return "请输入车牌号";
        R b = find("bikes", "bikecode", code);
        if (b == null || !b.s("custid").equals(custid())) return "车辆不存在";
        if (b.s("rented").equals("1")) return "该车辆已出租";
        if (b.s("disabled").equals("1")) return "该车辆未启用";
        return null;
    }

    static void editBike(R b, Map<String, String> p) {
        for (String k : new String[]{"bikecode", "vin", "bluetooth", "imei", "locktype", "batterytype"}) if (p.containsKey(k)) b.put(k, p.get(k));
        b.put("bluetooth", b.s("bluetooth").replace(":", "").toUpperCase());
    }

    static void log(R b, String type) {
        t("operations").add(M("custid", b.s("custid"), "bikeid", b.s("bikeid"), "bikecode", b.s("bikecode"), "username", cur.s("username"),
                "truename", cur.s("truename"), "operatetype", type, "createtime", now()));
    }

    static boolean credit(R m, String amount) {
        double a;
        try { a = Double.parseDouble(amount.trim()); } catch (NumberFormatException e) { return false; }
        if (a <= 0) return false;
        R acc = (R) m.get("account");
        acc.put("cashbalance", money(acc.d("cashbalance") + a));
        t("recharges").add(M("order_number", "R" + id(), "custid", m.s("custid"), "username", m.s("membername"), "name", m.s("truename"),
                "type", "3", "state", "2", "pay_money", money(a), "money", money(a), "createtime", now()));
        return true;
    }

    /** Short rent: the hourly price for each started hour; long rent: the prepaid amount. */
    static double fee(R o) throws ParseException {
        if (!o.s("renttype").equals("0")) return o.d("totalamount");
        long ms = System.currentTimeMillis() - DF.parse(o.s("starttime")).getTime();
        return Math.max(1, (ms + 3599999) / 3600000) * ((R) store.get("config")).d("hourprice");
    }

    static R stat(String from, String to) {
        int n = 0;
        double sum = 0, pay = 0;
        for (R o : mine("orders", "custid"))
            if (o.s("starttime").compareTo(from) >= 0 && o.s("starttime").compareTo(to) < 0) { n++; sum += o.d("totalamount"); pay += o.d("actualpayment"); }
        return M("sumamount", money(sum), "countorder", "" + n, "sumactualpayment", money(pay));
    }

    static R dashboard() {
        String nw = now(), today = nw.substring(0, 10) + " 00:00:00", day = addDays(nw, -1), soon = addDays(nw, 3);
        int[] c = new int[15];
        for (R o : mine("orders", "custid")) {
            if (o.s("starttime").compareTo(today) >= 0) c[0]++;
            if (!o.s("orderstatus").equals("RENTING")) continue;
            if (o.s("renttype").equals("0")) { c[5]++; if (o.s("starttime").compareTo(day) < 0) c[6]++; }
            else { c[7]++; if (o.s("endtime").compareTo(nw) < 0) c[9]++; else if (o.s("endtime").compareTo(soon) < 0) c[8]++; }
        }
        for (R r : mine("reports", "custid")) if (r.s("status").equals("WAIT")) c[1]++;
        for (R r : mine("repairs", "custid")) if (r.s("status").equals("WAIT")) c[2]++;
        for (R r : mine("verifies", "custid")) if (r.s("verifystatus").equals("WAIT")) c[3]++;
        for (R r : mine("applies", "custid")) if (r.s("applystatus").matches("WAIT|CONFIRM")) c[4]++;
        for (R m : mine("members", "custid")) { c[10]++; if (m.s("createtime").compareTo(today) >= 0) c[11]++; }
        for (R b : mine("bikes", "custid")) { c[12]++; if (b.s("rented").equals("1")) c[13]++; else if (b.s("disabled").equals("0")) c[14]++; }
        return M("todayStatistic", M("countorder", "" + c[0]), "bikeErrorReports", c[1], "bikeErrorRepairs", c[2], "verifyNums", c[3], "longrentApplys", c[4],
                "rentNums", c[5], "overRentNums", c[6], "longrentNums", c[7], "soonlongrentNums", c[8], "overlongrentNums", c[9],
                "memberNums", c[10], "newMemberNums", c[11], "bikeNums", c[12], "rentedBikeNums", c[13], "unrentedBikeNums", c[14]);
    }

    /** The bike's reported positions: one point every 5 minutes over the last 3 days, around where it stands. */
    static R track(Map<String, String> p) throws ParseException {
        R b = bike(p);
        if (b == null) return err("车辆不存在");
        long step = 300000, nowMs = System.currentTimeMillis();
        long from = Math.max(DF.parse(p.get("from")).getTime(), nowMs - 3 * 86400000L), to = Math.min(DF.parse(p.get("to")).getTime(), nowMs);
        long t0 = (from + step - 1) / step * step;
        int size = Integer.parseInt(p.getOrDefault("pageSize", "50")), total = to < t0 ? 0 : (int) ((to - t0) / step + 1);
        List<R> rows = new ArrayList<>();
        for (long t = t0; t <= to && rows.size() < size; t += step) {
            double a = t / step * 0.07;
            rows.add(M("lat", Math.round((b.d("lat") + 0.004 * Math.sin(a)) * 1e6) / 1e6, "lng", Math.round((b.d("lng") + 0.005 * Math.cos(a * 0.6)) * 1e6) / 1e6,
                    "locationtime", DF.format(new Date(t))));
        }
        return ok(M("total", total, "rows", rows));
    }

    static List<R> matched;

    /** filters[i].key/opr/values[j], sorts[0].key/value, page, pageSize (-1 or none: all); every match is left in matched. */
    static R query(List<R> rows, Map<String, String> p, String defSort) {
        List<R> l = new ArrayList<>();
        next:
        for (R r : rows) {
            for (int i = 0; i < 10; i++) {
                String f = "filters[" + i + "].", key = p.get(f + "key");
                if (key == null) continue;
                List<String> vals = new ArrayList<>();
                for (int j = 0; p.containsKey(f + "values[" + j + "]"); j++) vals.add(p.get(f + "values[" + j + "]"));
                if (vals.isEmpty()) vals.add("");
                String v = r.s(key), w = vals.get(0);
                int c = cmp(v, w);
                boolean ok;
                switch (p.getOrDefault(f + "opr", "EQ")) {
                    case "LIKE": ok = v.contains(w); break;
                    case "IN": ok = vals.contains(v); break;
                    case "GT": ok = c > 0; break;
                    case "GTEQ": ok = c >= 0; break;
                    case "LT": ok = c < 0; break;
                    case "LTEQ": ok = c <= 0; break;
                    default: ok = c == 0;
                }
                if (!ok) continue next;
            }
            l.add(r);
        }
        String sk = p.containsKey("sorts[0].key") ? p.get("sorts[0].key") + " " + p.getOrDefault("sorts[0].value", "ASC") : defSort;
        if (sk != null) {
            String[] s = sk.split(" ");
            int dir = s[1].equalsIgnoreCase("DESC") ? -1 : 1;
            l.sort((x, y) -> dir * cmp(x.s(s[0]), y.s(s[0])));
        }
        int page = Math.max(1, num(p.get("page"), 1)), size = num(p.get("pageSize"), -1);
        List<R> rs = size <= 0 ? l : l.subList(Math.min(l.size(), (page - 1) * size), Math.min(l.size(), page * size));
        matched = l;
        return M("total", l.size(), "rows", new ArrayList<>(rs));
    }

    static int cmp(String a, String b) {
        try { return Double.compare(Double.parseDouble(a.replace("%", "")), Double.parseDouble(b.replace("%", ""))); }
        catch (NumberFormatException e) { return a.compareTo(b); }
    }

    static int num(String s, int d) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return d; } }

    // ---- store helpers ----
    static List<R> t(String name) { return (List<R>) (List<?>) store.get(name); }

    static R find(String table, String key, String val) {
        for (R r : t(table)) if (r.s(key).equals(val)) return r;
        return null;
    }

    /** The rows of the current franchise (a copy of the list). */
    static List<R> mine(String table, String key) {
        List<R> l = new ArrayList<>();
        for (R r : t(table)) if (r.s(key).equals(custid())) l.add(r);
        return l;
    }

    static R copy(R r) { R o = new R(); o.putAll(r); return o; }

    static R M(Object... kv) {
        R m = new R();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static R ok(Object result) { return ok(result, "操作成功"); }

    static R ok(Object result, String msg) {
        return M("status", "1", "msg", msg, "errorcode", "", "result", result == null ? new R() : result);
    }

    static R err(String msg) { return M("status", "0", "errorcode", "10001", "msg", msg); }

    static String id() { return String.valueOf(++seq); }
    static String money(double d) { return String.format("%.2f", d); }
    static String now() { return DF.format(new Date()); }

    static String addDays(String date, int days) {
        try { return DF.format(new Date(DF.parse(date).getTime() + days * 86400000L)); } catch (ParseException e) { return date; }
    }

    /** Seed dates relative to now: "@D" (D days from now), "@D HH:mm" (that time, D days from today), "@Nh" / "@Nm" (hours / minutes from now). */
    static Object dates(Object o) {
        if (o instanceof Map) for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) e.setValue(dates(e.getValue()));
        if (o instanceof List) ((List<Object>) o).replaceAll(Server::dates);
        if (!(o instanceof String) || !((String) o).matches("@-?\\d+(h|m| \\d\\d:\\d\\d)?")) return o;
        String s = ((String) o).substring(1);
        long n = System.currentTimeMillis();
        if (s.endsWith("h")) return DF.format(new Date(n + Long.parseLong(s.replace("h", "")) * 3600000L));
        if (s.endsWith("m")) return DF.format(new Date(n + Long.parseLong(s.replace("m", "")) * 60000L));
        String[] d = s.split(" ");
        String day = addDays(DF.format(new Date(n)), Integer.parseInt(d[0]));
        return d.length == 1 ? day : day.substring(0, 11) + d[1] + ":00";
    }

    /** A tiny JSON reader and writer: objects are R, arrays ArrayList, numbers Long or Double. */
    static class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        Object val() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                R m = new R();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                do { String k = (String) val(); ws(); i++; m.put(k, val()); ws(); } while (s.charAt(i++) == ',');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                do { l.add(val()); ws(); } while (s.charAt(i++) == ',');
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; (c = s.charAt(i++)) != '"'; b.append(c)) {
                    if (c != '\\') continue;
                    c = s.charAt(i++);
                    if (c == 'u') { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
                    else c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                }
                return b.toString();
            }
            int st = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String t = s.substring(st, i);
            if (t.equals("null")) return null;
            if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
            return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : Double.valueOf(t);
        }

        void ws() { while (Character.isWhitespace(s.charAt(i))) i++; }

        static String write(Object o) { StringBuilder b = new StringBuilder(); w(b, o); return b.toString(); }

        static void w(StringBuilder b, Object o) {
            if (o instanceof Map) {
                b.append('{');
                for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                    if (b.charAt(b.length() - 1) != '{') b.append(',');
                    w(b, e.getKey());
                    b.append(':');
                    w(b, e.getValue());
                }
                b.append('}');
            } else if (o instanceof List) {
                b.append('[');
                for (Object x : (List<Object>) o) { if (b.charAt(b.length() - 1) != '[') b.append(','); w(b, x); }
                b.append(']');
            } else if (o == null || o instanceof Number || o instanceof Boolean) b.append(o);
            else {
                b.append('"');
                for (char c : o.toString().toCharArray())
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                b.append('"');
            }
        }
    }
}
