/*
 * Stand-in for the payment gateway server (test and example scope only): a small HTTP server on
 * 127.0.0.1 and a free port, with the routes GatewayClient uses. It answers from each request: it
 * refuses a wrong API key and a missing or non-positive amount, makes tokens and charge ids from
 * the request's content, remembers charges so that capturing or voiding an unknown one fails and a
 * second void is refused, and decrypts card data masked as the reader stand-ins mask it. There is
 * no payment logic behind it.
 */
package hosts;

import com.a.a.AudioJackReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PaymentGateway {
    private final String apiKey;
    private final HttpServer server;
    private final Map<String, JSONObject> charges = new ConcurrentHashMap<>();

    public PaymentGateway(String apiKey) throws IOException {
        this.apiKey = apiKey;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        try {
            if (!("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                error(exchange, 401, "invalid API key");
            } else if (path.equals("/tokens")) {
                answer(exchange, 200, new JSONObject().put("token", "tok_" + digest(new JSONObject(body).getJSONObject("card").toString())));
            } else if (path.equals("/charges")) {
                charge(exchange, new JSONObject(body));
            } else if (path.matches("/charges/[^/]+/(capture|void)")) {
                change(exchange, path.split("/")[2], path.endsWith("void"));
            } else if (path.equals("/decrypt")) {
                JSONObject card = new JSONObject(body).getJSONObject("card");
                String pan = unmask(card, "encPan", "encPanRandomNumber");
                answer(exchange, 200, new JSONObject().put("track", unmask(card, "encCardData", "encCardRandomNumber"))
                        .put("pan", pan).put("expiryDate", card.getString("expiryDate")).put("panLength", pan.length()));
            } else {
                answer(exchange, 404, "no route " + path);
            }
        } catch (JSONException e) {
            error(exchange, 400, "bad request: " + e.getMessage());
        }
    }

    private void charge(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        double amount = request.optDouble("amount", 0);
        if (!(amount > 0)) {
            error(exchange, 400, "amount must be positive");
            return;
        }
        String source = request.has("token") ? request.getString("token") : request.getJSONObject("card").toString();
        String id = "ch_" + digest(source + amount + charges.size());
        JSONObject charge = new JSONObject().put("id", id).put("amount", amount)
                .put("status", request.optBoolean("capture", true) ? "captured" : "authorized");
        charges.put(id, charge);
        answer(exchange, 200, charge);
    }

    private void change(HttpExchange exchange, String id, boolean isVoid) throws IOException, JSONException {
        JSONObject charge = charges.get(id);
        if (charge == null) {
            error(exchange, 404, "no such charge " + id);
        } else if (charge.getString("status").equals("voided")) {
            error(exchange, 409, "charge already voided");
        } else if (isVoid) {
            answer(exchange, 200, charge.put("status", "voided").put("voided", true));
        } else if (!charge.getString("status").equals("authorized")) {
            error(exchange, 409, "charge is not authorized");
        } else {
            answer(exchange, 200, charge.put("status", "captured"));
        }
    }

    private static String unmask(JSONObject card, String data, String key) throws JSONException {
        return new String(AudioJackReader.mask(hex(card.getString(data)), hex(card.getString(key))), StandardCharsets.US_ASCII);
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                out.append(String.format("%02x", hash[i]));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        try {
            answer(exchange, status, new JSONObject().put("error", new JSONObject().put("message", message).put("code", status)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
