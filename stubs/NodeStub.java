/*
 * Stand-in for the node program that desktop agents and desktop clients run (HTTPS, port 4001).
 * It is not the real agent: it answers the /control/* calls the broker makes from the request's
 * own values and a small in-memory state (the registration the broker pushed, the joined domain).
 *
 * Run from the repository root: java stubs/NodeStub.java [port]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class NodeStub {

    /** what the broker last pushed to /control/registration */
    private static volatile String registration = "";
    private static volatile String joinedDomain = "";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4001;
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", NodeStub::handle);
        server.start();
        System.out.println("node stand-in listening on https port " + port);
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

    static void handle(HttpExchange ex) {
        int resultCode = 0;
        Object resultData;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath();
            System.out.println(ex.getRequestMethod() + " " + path + " " + body);
            Map<String, Object> data = new LinkedHashMap<>();
            switch (path) {
                case "/control/registration":
                    registration = body;
                    data.put("nodeName", field(body, "nodeName"));
                    data.put("brokerServerIP", field(body, "brokerServerIP"));
                    data.put("registered", field(body, "token") != null);
                    resultCode = field(body, "token") != null ? 0 : 1;
                    break;
                case "/control/health":
                    data.put("sessionConnected", false);
                    data.put("sessionClientIP", "");
                    data.put("userId", "");
                    data.put("sessionLastHeartbeatDt", System.currentTimeMillis());
                    data.put("agentState", registration.isEmpty() ? "1" : "0");
                    data.put("requestNodeName", field(body, "requestNodeName"));
                    break;
                case "/control/integrity":
                    CRC32 crc = new CRC32();
                    crc.update(Files.readAllBytes(Paths.get("stubs/NodeStub.java")));
                    Map<String, Object> integrity = new LinkedHashMap<>();
                    integrity.put("targetName", "NodeStub.java");
                    integrity.put("currentHash", String.valueOf(crc.getValue()));
                    integrity.put("expectedHash", String.valueOf(crc.getValue()));
                    integrity.put("isHomogeneous", "true");
                    data.put("integrityData", integrity);
                    data.put("requestNodeName", field(body, "requestNodeName"));
                    break;
                case "/control/domainJoin":
                    String domainName = field(body, "domainName");
                    String adminId = decode(field(body, "encodedDomainAdminId"));
                    String adminPassword = decode(field(body, "encodedDomainAdminPW"));
                    if (domainName == null || adminId.isEmpty() || adminPassword.isEmpty()) {
                        resultCode = 1;
                    } else {
                        joinedDomain = domainName;
                    }
                    data.put("domainName", joinedDomain);
                    data.put("domainAdminId", adminId);
                    break;
                default:
                    resultCode = 1;
                    data.put("message", "no route " + path);
            }
            resultData = data;
        } catch (Exception e) {
            e.printStackTrace();
            resultCode = 1;
            resultData = e.toString();
        }
        reply(ex, resultCode, resultData);
    }

    static String decode(String base64) {
        return base64 == null ? "" : new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    /** The value of the first "name": value in a JSON text, a string without its quotes. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-\\w.]+))").matcher(json);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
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
