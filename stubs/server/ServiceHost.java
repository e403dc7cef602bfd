// Stand-in, not the real service: a small local server in place of the game platform's backend (the sign-in
// and billing service host) and of the login SDK's account server. State is kept in memory while it runs.
// Run from the project root: java stubs/server/ServiceHost.java <port> [data-file] (defaults 18089, stubs/server/apps.json)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ServiceHost {
    static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, UTF_8);
    static final SecureRandom RANDOM = new SecureRandom();
    static Map<String, Object> data;
    static final Map<String, Map<?, ?>> apps = new HashMap<>();
    static final Map<String, String> loginKeys = new HashMap<>();
    static final Map<String, Long> openIds = new HashMap<>();
    static final Map<String, String> sessions = new HashMap<>(); // openId -> last session
    static final Map<String, Boolean> orders = new HashMap<>(); // orderId -> delivered
    static final Map<String, Map<String, Object>> accounts = new HashMap<>(); // username -> account
    static final List<Object> tickets = new ArrayList<>(), gameData = new ArrayList<>(), events = new ArrayList<>();
    static long nextOpenId = 100001, nextOrderId = 1000001;
    static int nextUid = 1;

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        data = (Map<String, Object>) Json.parse(Files.readString(Path.of(args.length > 1 ? args[1] : "stubs/server/apps.json")));
        for (Object o : (List<?>) data.get("apps")) apps.put(str(((Map<?, ?>) o).get("appId")), (Map<?, ?>) o);
        for (Object o : (List<?>) data.get("loginApps")) loginKeys.put(str(((Map<?, ?>) o).get("gid")), str(((Map<?, ?>) o).get("key")));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ServiceHost::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        log("listening on http://127.0.0.1:" + port);
    }

    static void log(String line) {
        OUT.println("[server] " + line);
        OUT.flush();
    }

    static void handle(HttpExchange ex) {
        String type = "application/json; charset=utf-8", out;
        int status = 200;
        try {
            String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            String input = ex.getRequestMethod().equals("POST") ? body : query == null ? "" : query;
            log(path + " " + input.replaceAll("(?i)(password=)[^&]*", "$1***")
                    .replaceAll("(?i)(password\"\\s*:\\s*)(\"(\\\\.|[^\"\\\\])*\"|[^,}\\s]*)", "$1\"***\""));
            synchronized (ServiceHost.class) {
                if (path.equals("/help")) {
                    type = "text/html; charset=utf-8";
                    out = help(query(query).getOrDefault("lang", "en"));
                } else if (path.equals("/jlsdk/api")) {
                    out = Json.write(account(query(query)));
                } else {
                    out = Json.write(service(path, body));
                }
            }
        } catch (Exception e) {
            status = 500;
            out = Json.write(result(-1, String.valueOf(e)));
        }
        try (OutputStream os = ex.getResponseBody()) {
            byte[] b = out.getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, b.length);
            os.write(b);
        } catch (Exception e) {
            log("reply failed: " + e);
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> result(int code, String message, Object... data) {
        return map("resultCode", code, "message", message, "data", map(data));
    }

    static String str(Object o) {
        return o == null ? null : o.toString();
    }

    static String md5(String s) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)));
    }

    static String randomHex() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static Map<String, String> query(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        if (q != null && !q.isEmpty()) for (String p : q.split("&")) {
            int i = p.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), UTF_8));
        }
        return m;
    }

    static Map<String, Object> service(String path, String body) throws Exception {
        Map<?, ?> m;
        try {
            m = Objects.requireNonNull((Map<?, ?>) Json.parse(body));
        } catch (RuntimeException e) {
            return result(2, "unreadable body");
        }
        String appId = str(m.get("appId")), openId = str(m.get("openId"));
        Map<?, ?> app = apps.get(appId);
        switch (path) {
            case "/app/info":
                if (app == null) return result(1, "unknown appId " + appId);
                return result(0, "ok", "appId", app.get("appId"), "rechargeRate", app.get("rechargeRate"));
            case "/user/exchange": {
                if (app == null) return result(1, "unknown appId " + appId);
                Map<?, ?> d = m.get("data") instanceof Map ? (Map<?, ?>) m.get("data") : Map.of();
                String userId = str(d.get("userId")), loginType = str(d.get("loginType"));
                if (userId == null || userId.isEmpty()) return result(2, "missing userId");
                long id = openIds.computeIfAbsent(appId + "|" + m.get("sdkType") + "|" + userId + "|" + loginType, k -> nextOpenId++);
                String session = randomHex();
                long time = System.currentTimeMillis() / 1000;
                sessions.put(String.valueOf(id), session);
                return result(0, "ok", "openId", id, "session", session, "timestamp", time,
                        "sign", md5(appId + id + session + time + app.get("appKey")), "loginType", loginType);
            }
            case "/order/create": {
                String session = sessions.get(openId);
                if (session == null || !session.equals(str(m.get("session")))) return result(3, "bad session");
                long orderId = nextOrderId++;
                orders.put(String.valueOf(orderId), false);
                log("order " + orderId + " created for openId " + openId + ", product " + m.get("productId"));
                return result(0, "ok", "orderId", orderId);
            }
            case "/google/callback": {
                String payload;
                try {
                    Object p = m.get("mOriginalJson");
                    payload = str(((Map<?, ?>) (p instanceof Map ? p : Json.parse((String) p))).get("developerPayload"));
                } catch (RuntimeException e) {
                    payload = null;
                }
                if (payload == null) return result(2, "unreadable purchase");
                Boolean delivered = orders.get(payload);
                if (delivered == null) return result(4, "unknown order " + payload);
                if (delivered) return result(5, "order " + payload + " already delivered");
                orders.put(payload, true);
                log("order " + payload + " delivered");
                return result(0, "ok", "orderId", Long.valueOf(payload));
            }
            case "/ticket/create":
                tickets.add(m);
                log("ticket " + tickets.size() + " kept");
                return result(0, "ok", "ticketId", tickets.size());
            case "/track/gamedata":
                gameData.add(m);
                log("game data " + gameData.size() + " kept");
                return result(0, "ok");
            case "/track/event":
                events.add(m);
                log("event " + events.size() + " kept: " + m.get("name"));
                return result(0, "ok");
            default:
                return result(-1, "unknown path " + path);
        }
    }

    static String help(String lang) {
        Map<?, ?> pages = (Map<?, ?>) data.get("help");
        lang = pages.containsKey(lang) ? lang : "en";
        Map<?, ?> page = (Map<?, ?>) pages.get(lang);
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html lang=\"" + lang + "\"><head><meta charset=\"utf-8\"><title>"
                + page.get("title") + "</title></head><body><h1>" + page.get("title") + "</h1>");
        for (Object item : (List<?>) page.get("items")) b.append("<p>").append(item).append("</p>");
        return b.append("</body></html>").toString();
    }

    static Map<String, Object> answer(int code, String exception) {
        return map("HResult", code, "Exception", exception);
    }

    static Map<String, Object> account(Map<String, String> q) throws Exception {
        String key = loginKeys.get(q.get("gid"));
        if (key == null) return answer(-1, "unknown gid");
        StringJoiner signed = new StringJoiner("&");
        new TreeMap<>(q).forEach((k, v) -> {
            if (!k.equals("sign")) signed.add(k + "=" + v);
        });
        if (!md5(signed + key).equalsIgnoreCase(q.getOrDefault("sign", ""))) return answer(-1, "bad sign");
        String name = q.getOrDefault("username", ""), password = q.getOrDefault("password", "");
        Map<String, Object> user = accounts.get(name);
        switch (q.getOrDefault("cmd", "")) {
            case "BI.SDKApi.SendCode": {
                String typeId = q.getOrDefault("typeid", "");
                boolean phone = typeId.equals("1");
                if (!(phone ? name.matches("\\+?[0-9]{5,15}") : typeId.equals("3") && name.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")))
                    return answer(2, "bad username format");
                if (user != null) return answer(phone ? -12 : -13, "username already registered");
                log("verification code sent to " + name);
                return answer(0, "");
            }
            case "BI.SDKApi.Regist":
                if (!name.matches("[A-Za-z0-9_.@+-]{3,32}") || password.length() < 6)
                    return answer(2, "bad username or password");
                if (user != null) return answer(name.contains("@") ? -13 : -12, "username already registered");
                user = map("Uid", String.valueOf(nextUid++), "UserName", name, "password", password);
                accounts.put(name, user);
                log("account " + user.get("Uid") + " created for " + name);
                return signedIn(user);
            case "BI.SDKApi.Login":
                if (user == null) return answer(-10, "unknown username");
                if (!user.get("password").equals(password)) return answer(-11, "wrong password");
                return signedIn(user);
            default:
                return answer(-1, "unknown cmd");
        }
    }

    static Map<String, Object> signedIn(Map<String, Object> user) {
        String name = (String) user.get("UserName");
        return map("HResult", 0, "Exception", "", "Content", map("Uid", user.get("Uid"), "UserName", name,
                "NickName", name, "Birth", "", "Phone", name.matches("[0-9]+") ? name : "",
                "Email", name.contains("@") ? name : "", "PartnerUid", "", "PartnerToken", "", "ImageUrl", "",
                "Token", randomHex(), "IsBind", "0", "IsUpdate", "0", "Sex", "0", "PartnerId", "Account"));
    }

    /** A tiny JSON reader (objects, arrays, strings, numbers, true/false/null) and writer; bad input throws. */
    static final class Json {
        String s;
        int i;

        static Object parse(String text) {
            Json j = new Json();
            j.s = text;
            Object v = j.value();
            if (j.skip() != text.length()) throw j.error();
            return v;
        }

        IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at " + i);
        }

        int skip() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
            return i;
        }

        char next(int want) {
            skip();
            char c = s.charAt(i++);
            if (want != 0 && c != want) throw error();
            return c;
        }

        boolean more(char end) {
            char c = next(0);
            if (c != ',' && c != end) throw error();
            return c == ',';
        }

        Object value() {
            char c = next(0);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                if (next(0) == '}') return m;
                i--;
                do {
                    String k = string();
                    next(':');
                    m.put(k, value());
                } while (more('}'));
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                if (next(0) == ']') return l;
                i--;
                do l.add(value()); while (more(']'));
                return l;
            }
            i--;
            if (c == '"') return string();
            for (String w : new String[] {"true", "false", "null"}) {
                if (s.startsWith(w, i)) {
                    i += w.length();
                    return w.equals("null") ? null : Boolean.valueOf(w);
                }
            }
            int b = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(b, i);
            return n.matches("-?(0|[1-9][0-9]{0,17})") ? (Object) Long.valueOf(n) : Double.valueOf(n);
        }

        String string() {
            next('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                int k = c == '\\' ? "\"\\/bfnrtu".indexOf(s.charAt(i++)) : -2;
                if (k == -1) throw error();
                b.append(k == -2 ? c : k < 8 ? "\"\\/\b\f\n\r\t".charAt(k) : (char) Integer.parseInt(s.substring(i, i += 4), 16));
            }
            return b.toString();
        }

        static String write(Object o) {
            if (o == null || o instanceof Number || o instanceof Boolean) return String.valueOf(o);
            if (!(o instanceof Map || o instanceof Collection)) return quote(o.toString());
            StringJoiner j = new StringJoiner(",", o instanceof Map ? "{" : "[", o instanceof Map ? "}" : "]");
            if (o instanceof Map) ((Map<?, ?>) o).forEach((k, v) -> j.add(quote(str(k)) + ":" + write(v)));
            else for (Object e : (Collection<?>) o) j.add(write(e));
            return j.toString();
        }

        static String quote(String s) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            return b.append('"').toString();
        }
    }
}
