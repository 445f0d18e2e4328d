/*
 * Stand-in for the SMS station's server, which can't be had here. It answers the two addresses
 * that the app's settings (src/main/res/values/strings.xml) point at this machine:
 * - /redirect.php (GET or POST): {"result":"success","ip":"http://127.0.0.1:<port>/"}, or
 *   {"result":"failed"} once refuseRedirect() is called;
 * - <any path>/SMSStationControl.php: JSON posts by "action", kept in memory:
 *   registerAutoLetturaFromSms, registerAnswerToDb, updateAnswer, checkLazySms, updateLazySms.
 * Every stored record (reading, answer, queued message) takes the next id of one counter.
 *
 * Run: java stubs/SmsStationServerStub.java [port] [queued-messages.json]
 * where the file holds an array of {"canale","testomessaggio","messaggio","iuteid"} objects.
 * Tests start it in-process (stubs/ is a test source root).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SmsStationServerStub {

    private final HttpServer server;
    private final String ip;
    private int lastId;
    private final List<Map<String, String>> readings = new ArrayList<>();
    private final List<Map<String, String>> answers = new ArrayList<>();
    private final List<Map<String, String>> queued = new ArrayList<>();
    private final Set<String> sentIds = new HashSet<>();
    private final List<Map<String, String>> requests = new ArrayList<>();
    private boolean redirectRefused;

    public SmsStationServerStub(int port) throws IOException {
        ip = "http://127.0.0.1:" + port + "/";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Queues a message for checkLazySms and returns its id. */
    public synchronized String queue(String canale, String testomessaggio, String messaggio, String iuteid) {
        Map<String, String> message = new LinkedHashMap<>();
        message.put("id", String.valueOf(++lastId));
        message.put("canale", canale);
        message.put("testomessaggio", testomessaggio);
        message.put("messaggio", messaggio);
        message.put("iuteid", iuteid);
        message.put("datamessaggio", new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date()));
        queued.add(message);
        return message.get("id");
    }

    /** From now on the redirect service answers that it has no server to point at. */
    public synchronized void refuseRedirect() {
        redirectRefused = true;
    }

    /** The bodies received for an action, in order. */
    public synchronized List<Map<String, String>> requests(String action) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> request : requests) {
            if (action.equals(request.get("action"))) {
                found.add(request);
            }
        }
        return found;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        Map<String, Object> answer = new LinkedHashMap<>();
        if (path.equals("/redirect.php") && redirectRefused) {
            answer.put("result", "failed");
        } else if (path.equals("/redirect.php")) {
            answer.put("result", "success");
            answer.put("ip", ip);
        } else if (path.endsWith("/SMSStationControl.php")) {
            Map<String, String> params = new LinkedHashMap<>();
            if (!body.isEmpty()) {
                ((Map<?, ?>) new Json(body).value()).forEach((k, v) -> params.put((String) k, (String) v));
            }
            requests.add(params);
            answer.put("result", control(params, answer));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] out = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Does the action's work, puts its fields in answer and returns its result. */
    private String control(Map<String, String> p, Map<String, Object> answer) {
        String action = String.valueOf(p.get("action"));
        switch (action) {
            case "registerAutoLetturaFromSms":
                return registerReading(p, answer);
            case "registerAnswerToDb":
                answer.put("idsmsanswerpb", store(answers, p));
                return "success";
            case "updateAnswer": {
                Map<String, String> stored = find(answers, p.get("idsmsanswerpb"));
                if (stored == null) {
                    return "failed";
                }
                stored.put("status", p.get("status"));
                return "success";
            }
            case "checkLazySms": {
                List<Map<String, String>> pending = new ArrayList<>();
                for (Map<String, String> message : queued) {
                    if (!sentIds.contains(message.get("id"))) {
                        pending.add(message);
                    }
                }
                if (pending.isEmpty()) {
                    return "nomessaggi";
                }
                answer.put("messaggi", pending);
                return "success";
            }
            case "updateLazySms":
                return find(queued, p.get("idsmsanswerpb")) != null && sentIds.add(p.get("idsmsanswerpb")) ? "success" : "failed";
            default:
                return "failed";
        }
    }

    /**
     * A reading that is not a number, or lower than the user's last accepted one, is wrong. Once
     * the user has two accepted readings, a consumption above their mean is out of range.
     */
    private String registerReading(Map<String, String> p, Map<String, Object> answer) {
        BigDecimal reading = number(p.get("newlettura"));
        List<BigDecimal> accepted = new ArrayList<>();
        for (Map<String, String> stored : readings) {
            if (stored.get("utposiz").equals(p.get("utposiz")) && stored.get("result").equals("success")) {
                accepted.add(number(stored.get("newlettura")));
            }
        }
        BigDecimal last = accepted.isEmpty() ? null : accepted.get(accepted.size() - 1);
        String result = "success";
        if (reading == null || (last != null && reading.compareTo(last) < 0)) {
            result = "wronglettura";
        } else if (accepted.size() >= 2) {
            BigDecimal media = last.subtract(accepted.get(0))
                    .divide(BigDecimal.valueOf(accepted.size() - 1), 2, RoundingMode.HALF_UP);
            BigDecimal consumo = reading.subtract(last);
            if (consumo.compareTo(media) > 0) {
                result = "letturafuorimedia";
                answer.put("consumo", consumo.stripTrailingZeros().toPlainString());
                answer.put("media", media.stripTrailingZeros().toPlainString());
            }
        }
        Map<String, String> stored = new LinkedHashMap<>(p);
        stored.put("result", result);
        answer.put("idsmsitempb", store(readings, stored));
        return result;
    }

    private String store(List<Map<String, String>> table, Map<String, String> record) {
        Map<String, String> stored = new LinkedHashMap<>(record);
        stored.put("id", String.valueOf(++lastId));
        table.add(stored);
        return stored.get("id");
    }

    private static Map<String, String> find(List<Map<String, String>> table, String id) {
        for (Map<String, String> record : table) {
            if (record.get("id").equals(id)) {
                return record;
            }
        }
        return null;
    }

    private static BigDecimal number(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Just enough JSON: objects, arrays, strings, and other values kept as their text. */
    private static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skip();
            char c = text.charAt(at);
            if (c == '{' || c == '[') {
                at++;
                Map<String, Object> object = new LinkedHashMap<>();
                List<Object> array = new ArrayList<>();
                char end = c == '{' ? '}' : ']';
                skip();
                if (text.charAt(at) == end) {
                    at++;
                } else {
                    do {
                        if (c == '{') {
                            String key = (String) value();
                            skip();
                            at++; // ':'
                            object.put(key, value());
                        } else {
                            array.add(value());
                        }
                        skip();
                    } while (text.charAt(at++) == ',');
                }
                return c == '{' ? object : array;
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    char ch = text.charAt(at);
                    if (ch == '\\') {
                        ch = text.charAt(++at);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16);
                            at += 4;
                        } else {
                            int i = "bfnrt".indexOf(ch);
                            ch = i < 0 ? ch : "\b\f\n\r\t".charAt(i);
                        }
                    }
                    out.append(ch);
                }
                at++;
                return out.toString();
            }
            int start = at;
            while (at < text.length() && ",}] \t\r\n".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            return text.substring(start, at);
        }

        private void skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        static String write(Object value) {
            if (value instanceof Map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    out.append(out.length() > 1 ? "," : "").append(write(e.getKey())).append(':').append(write(e.getValue()));
                }
                return out.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder out = new StringBuilder("[");
                for (Object item : (List<?>) value) {
                    out.append(out.length() > 1 ? "," : "").append(write(item));
                }
                return out.append(']').toString();
            }
            if (value == null) {
                return "null";
            }
            StringBuilder out = new StringBuilder("\"");
            for (char ch : value.toString().toCharArray()) {
                if (ch == '"' || ch == '\\') {
                    out.append('\\').append(ch);
                } else if (ch < 0x20) {
                    out.append(String.format("\\u%04x", (int) ch));
                } else {
                    out.append(ch);
                }
            }
            return out.append('"').toString();
        }
    }

    public static void main(String[] args) throws IOException {
        SmsStationServerStub stub = new SmsStationServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        if (args.length > 1) {
            String file = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
            for (Object item : (List<?>) new Json(file).value()) {
                Map<?, ?> m = (Map<?, ?>) item;
                stub.queue((String) m.get("canale"), (String) m.get("testomessaggio"), (String) m.get("messaggio"), (String) m.get("iuteid"));
            }
        }
        System.out.println("SMS station server stand-in on " + stub.ip);
    }
}
