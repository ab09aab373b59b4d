/*
 * Stand-in for the manager server ("hcvkm") that the broker calls over HTTPS. It is not the real
 * manager: it answers the calls the broker makes from the request's own values, from the small
 * world in stubs/manager-world.properties and from what earlier calls changed in memory.
 *
 * Run from the repository root: java stubs/ManagerStub.java [port] [world file]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ManagerStub {

    private static final Properties WORLD = new Properties();
    /** instanceId -> the desktop's state as the manager reports it */
    private static final Map<String, Map<String, Object>> DESKTOPS = new ConcurrentHashMap<>();
    /** tenantId/userId -> what the broker last reported of the user */
    private static final Map<String, Map<String, Object>> USERS = new ConcurrentHashMap<>();
    /** diskId -> desktopId it is attached to */
    private static final Map<String, String> ATTACHED_DISKS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        try (InputStream in = new FileInputStream(args.length > 1 ? args[1] : "stubs/manager-world.properties")) {
            WORLD.load(in);
        }
        for (String key : WORLD.stringPropertyNames()) {
            if (key.startsWith("desktop.")) {
                String instanceId = key.substring("desktop.".length());
                String[] desktop = WORLD.getProperty(key).split(",");
                DESKTOPS.put(instanceId, newDesktop(instanceId, desktop[0], desktop[1]));
            }
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", ManagerStub::handle);
        server.start();
        System.out.println("manager stand-in listening on https port " + port);
    }

    static SSLContext tls() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/stubs.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static Map<String, Object> newDesktop(String instanceId, String desktopId, String ip) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("desktopId", Integer.valueOf(desktopId));
        d.put("instanceId", instanceId);
        d.put("desktopCurrentState", "ready");
        d.put("status", "ACTIVE");
        d.put("powerState", "1");
        d.put("vmState", "active");
        d.put("taskState", "");
        d.put("agentState", "0");
        d.put("sessionConnected", false);
        d.put("sessionClientIP", "");
        d.put("sessionLastHeartbeatDt", 0);
        d.put("userId", "");
        d.put("ipAddress", ip);
        d.put("internalIpAddress", ip);
        d.put("macAddress", String.format("fa:16:3e:00:00:%02x", Integer.parseInt(desktopId) % 256));
        d.put("spiceEndpoint", "spice://" + ip + ":" + (5900 + Integer.parseInt(desktopId)));
        d.put("reportedDt", System.currentTimeMillis());
        return d;
    }

    static void handle(HttpExchange ex) {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            System.out.println(route + " " + body);
            Object[] answer = answer(route, body, query);
            reply(ex, (Integer) answer[0], answer[1]);
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 1, e.toString());
        }
    }

    /** Returns {resultCode, resultData}. */
    static Object[] answer(String route, String body, Map<String, String> query) {
        Matcher m;
        if ((m = match(route, "POST /broker/tenant/([^/]+)/pool/(\\d+)/desktop/([^/]+)")) != null) {
            Map<String, Object> desktop = DESKTOPS.get(m.group(3));
            return desktop == null ? fail("no desktop " + m.group(3)) : ok(desktop);
        }
        if ((m = match(route, "PUT /broker/tenant/([^/]+)/pool/(\\d+)/desktop/([^/]+)/controlPower")) != null) {
            return controlPower(DESKTOPS.get(m.group(3)), field(body, "powerAction"));
        }
        if ((m = match(route, "PUT /broker/tenant/([^/]+)/user/([^/]+)/password")) != null) {
            String password = field(body, "password");
            if (password == null || password.isEmpty()) {
                return fail("no password");
            }
            Map<String, Object> user = user(m.group(1), m.group(2));
            user.put("passwordChangedDt", System.currentTimeMillis());
            return ok(user);
        }
        if ((m = match(route, "PUT /broker/tenant/([^/]+)/user/([^/]+)(/login-result)?")) != null) {
            Map<String, Object> user = user(m.group(1), m.group(2));
            for (String key : new String[] {"invalidLoginCount", "invalidLoginFlag", "isFirstLogin", "ouName", "domainUserId"}) {
                if (field(body, key) != null) {
                    user.put(key, field(body, key));
                }
            }
            if (field(body, "newPassword") != null) {
                user.put("passwordChangedDt", System.currentTimeMillis());
            }
            return ok(user);
        }
        if ((m = match(route, "GET /broker/tenant/([^/]+)/user/([^/]+)")) != null) {
            List<Object> policies = new ArrayList<>();
            for (String name : WORLD.getProperty("policies", "").split(",")) {
                Map<String, Object> policy = new LinkedHashMap<>();
                policy.put("policyName", name);
                policy.put("tenantId", m.group(1));
                policy.put("userId", m.group(2));
                policy.put("ouName", query.getOrDefault("ouName", ""));
                if (query.containsKey("desktopId")) {
                    policy.put("desktopId", query.get("desktopId"));
                }
                policies.add(policy);
            }
            return ok(policies);
        }
        if (route.equals("GET /broker/flavor")) {
            List<Object> flavors = new ArrayList<>();
            for (String key : WORLD.stringPropertyNames()) {
                if (key.startsWith("flavor.")) {
                    String[] spec = WORLD.getProperty(key).split(",");
                    Map<String, Object> flavor = new LinkedHashMap<>();
                    flavor.put("id", key.substring("flavor.".length()));
                    flavor.put("name", spec[0]);
                    flavor.put("vcpus", Integer.valueOf(spec[1]));
                    flavor.put("ram", Integer.valueOf(spec[2]));
                    flavor.put("disk", Integer.valueOf(spec[3]));
                    flavors.add(flavor);
                }
            }
            return ok(flavors);
        }
        if ((m = match(route, "POST /broker/user/([^/]+)/desktops")) != null) {
            List<Object> states = new ArrayList<>();
            for (String pool : WORLD.getProperty("user." + m.group(1) + ".pools", "").split(",")) {
                if (pool.isEmpty()) {
                    continue;
                }
                String[] poolAndInstance = pool.split(":");
                Map<String, Object> desktop = poolAndInstance.length > 1 ? DESKTOPS.get(poolAndInstance[1]) : null;
                Map<String, Object> state = new LinkedHashMap<>();
                state.put("poolId", Integer.valueOf(poolAndInstance[0]));
                state.put("powerState", desktop == null ? "" : desktop.get("powerState"));
                state.put("agentState", desktop == null ? "" : desktop.get("agentState"));
                states.add(state);
            }
            return ok(states);
        }
        if ((m = match(route, "PUT /broker/user/([^/]+)/desktop/([^/]+)/controlPower")) != null) {
            return controlPower(desktopById(m.group(2)), field(body, "powerAction"));
        }
        if ((m = match(route, "PUT /broker/user/([^/]+)/disk/([^/]+)/(attach|detach)")) != null) {
            String diskId = m.group(2);
            if (m.group(3).equals("attach")) {
                String desktopId = field(body, "desktopId");
                if (desktopId == null || desktopById(desktopId) == null || ATTACHED_DISKS.containsKey(diskId)) {
                    return fail("disk " + diskId + " can not be attached");
                }
                ATTACHED_DISKS.put(diskId, desktopId);
            } else if (ATTACHED_DISKS.remove(diskId) == null) {
                return fail("disk " + diskId + " is not attached");
            }
            Map<String, Object> disk = new LinkedHashMap<>();
            disk.put("diskId", diskId);
            disk.put("attachedDesktopId", ATTACHED_DISKS.getOrDefault(diskId, ""));
            return ok(disk);
        }
        if ((m = match(route, "POST /broker/user/([^/]+)/desktops/([^/]+)/resource/([^/]+)/apply")) != null) {
            Map<String, Object> desktop = desktopById(m.group(2));
            if (desktop == null || WORLD.getProperty("flavor." + m.group(3)) == null) {
                return fail("no desktop " + m.group(2) + " or flavor " + m.group(3));
            }
            desktop.put("flavorId", m.group(3));
            return ok(desktop);
        }
        if ((m = match(route, "DELETE /broker/user/([^/]+)/(desktop|disk)Returning")) != null) {
            Map<String, Object> returned = new LinkedHashMap<>();
            returned.put("userId", m.group(1));
            if (m.group(2).equals("disk")) {
                String diskId = field(body, "diskId");
                returned.put("diskId", diskId);
                if (diskId != null) {
                    ATTACHED_DISKS.remove(diskId);
                }
            } else {
                returned.put("desktopPoolId", field(body, "desktopPoolId"));
                returned.put("requestDesktopId", field(body, "requestDesktopId"));
            }
            return ok(returned);
        }
        return fail("no route " + route);
    }

    static Object[] controlPower(Map<String, Object> desktop, String action) {
        if (desktop == null) {
            return fail("no desktop");
        }
        if ("start".equals(action) || "reboot".equals(action)) {
            desktop.put("status", "ACTIVE");
            desktop.put("powerState", "1");
            desktop.put("vmState", "active");
        } else if ("stop".equals(action)) {
            desktop.put("status", "SHUTOFF");
            desktop.put("powerState", "4");
            desktop.put("vmState", "stopped");
        } else {
            return fail("unknown powerAction " + action);
        }
        desktop.put("reportedDt", System.currentTimeMillis());
        return ok(desktop);
    }

    static Map<String, Object> desktopById(String desktopId) {
        for (Map<String, Object> desktop : DESKTOPS.values()) {
            if (String.valueOf(desktop.get("desktopId")).equals(desktopId)) {
                return desktop;
            }
        }
        return null;
    }

    static Map<String, Object> user(String tenantId, String userId) {
        return USERS.computeIfAbsent(tenantId + "/" + userId, k -> {
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("tenantId", tenantId);
            user.put("userId", userId);
            return user;
        });
    }

    static Matcher match(String route, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(route);
        return m.matches() ? m : null;
    }

    static Object[] ok(Object data) {
        return new Object[] {0, data};
    }

    static Object[] fail(String message) {
        return new Object[] {1, message};
    }

    /** The value of the first "name": value in a JSON text, a string without its quotes. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-\\w.]+))").matcher(json);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    static String json(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof String) {
            return "\"" + ((String) v).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        if (v instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            ((Map<?, ?>) v).forEach((k, value) -> j.add(json(k.toString()) + ":" + json(value)));
            return j.toString();
        }
        if (v instanceof List) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            ((List<?>) v).forEach(value -> j.add(json(value)));
            return j.toString();
        }
        return v.toString();
    }

    static void reply(HttpExchange ex, int resultCode, Object resultData) {
        try {
            byte[] out = ("{\"resultCode\":" + resultCode + ",\"resultData\":" + json(resultData) + "}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }
}
