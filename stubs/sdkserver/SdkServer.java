// Stand-in for the game's SDK server (https://sdkapi.studio.example/{gameId}/v1/...), which cannot be
// had here: HTTPS on 127.0.0.1:443 with the keystore that javax.net.ssl.trustStore names (stubs/hosts
// maps the host name here). Answers {"code":200,"data":{...}} or {"code":4xx,"message":...}, and
// prints one line a request.
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SdkServer {
    private static final List<String> PRODUCTS = Arrays.asList("gem_60", "gem_300", "month_card");
    private static HttpsServer server;
    private static final AtomicLong orders = new AtomicLong();

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", SdkServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            answer = answer(exchange.getRequestURI().getPath(), text.isEmpty() ? new JSONObject() : new JSONObject(text));
        } catch (JSONException e) {
            answer = refuse(400, "body is not JSON");
        }
        System.out.println("SDK server: " + exchange.getRequestURI().getPath() + " " + answer.optInt("code"));
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject answer(String path, JSONObject body) throws JSONException {
        String[] parts = path.split("/", 4);
        if (parts.length < 4 || !parts[2].equals("v1")) {
            return refuse(404, "no such path");
        }
        String gameId = parts[1];
        JSONObject data = new JSONObject();
        switch (parts[3]) {
            case "log/client":
            case "log/activation":
                break;
            case "login/mi":
                if (body.optString("session").isEmpty() || body.optString("uid").isEmpty()) {
                    return refuse(400, "session and uid are required");
                }
                data.put("uid", body.getString("uid"));
                data.put("token", UUID.randomUUID().toString());
                break;
            case "pay/mi":
                if (!PRODUCTS.contains(body.optString("sku"))) {
                    return refuse(400, "unknown sku: " + body.optString("sku"));
                }
                data.put("orderId", gameId + "-" + orders.incrementAndGet());
                data.put("sku", body.getString("sku"));
                break;
            case "config":
                data.put("qq_group_key", "qc" + gameId + "group");
                data.put("welcome_agree_svc_protocol_url", "https://sdkapi.studio.example/" + gameId + "/protocol/service.html");
                data.put("welcome_agree_privacy_url", "https://sdkapi.studio.example/" + gameId + "/protocol/privacy.html");
                data.put("welcome_agree_children_privacy_url", "https://sdkapi.studio.example/" + gameId + "/protocol/children.html");
                break;
            default:
                return refuse(404, "no such path");
        }
        return new JSONObject().put("code", 200).put("data", data);
    }

    private static JSONObject refuse(int code, String message) {
        return new JSONObject(Map.of("code", code, "message", message));
    }
}
