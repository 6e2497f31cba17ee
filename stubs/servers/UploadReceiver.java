/*
 * Stand-in for the upload server, http://timing-upload.example/app-upload-v2.php (stubs/hosts
 * points that name at 127.0.0.1). It takes the app's URL-encoded form body "Tool=AndroidApp&
 * Version=...&jsonData=<JSON>", decodes the jsonData field, parses the JSON, keeps each upload and
 * prints a one-line summary. Answers 200 for a parsed upload, 400 for a body without jsonData or
 * with a field or JSON that does not decode into an object.
 *
 * Run alone:   java stubs/servers/UploadReceiver.java [port (default 80)]
 * From a test: UploadReceiver receiver = new UploadReceiver(80); ... receiver.getUploads();
 *              receiver.getLastSplits(); receiver.close();
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Serves one POST context on a single-thread executor: handle reads the whole body, keeps the last
 * jsonData= field when several appear, URL-decodes it and runs the nested Json parser, which walks
 * the text with one cursor and must consume all of it. Only a top-level object is kept; it is
 * appended to a synchronized list shared by the server thread and the caller's thread, and the
 * getters copy that list while holding its lock, so the lists they return do not grow as later
 * uploads arrive. A missing field, a parse error or a value that is not an object raises the
 * rejected counter and answers 400, while any method other than POST answers 405 and is not
 * counted. Each exchange is closed in the finally block whichever path it took, and close stops
 * the server without waiting for open exchanges.
 */
public class UploadReceiver implements AutoCloseable {

    public static final String PATH = "/app-upload-v2.php";

    private final HttpServer server;
    private final List<Map<String, Object>> uploads = Collections.synchronizedList(new ArrayList<>());
    private volatile int rejected;

    /** Binds 127.0.0.1:port (0 for any free port) and serves on a daemon thread. */
    public UploadReceiver(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.setExecutor(Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "UploadReceiver");
            thread.setDaemon(true);
            return thread;
        }));
        // threads take their daemon status from the thread that makes them: start from a daemon
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Every upload parsed so far, oldest first: the JSON object, "Splits" a list of maps. */
    public List<Map<String, Object>> getUploads() {
        synchronized (uploads) {
            return new ArrayList<>(uploads);
        }
    }

    /** The "Splits" of the latest upload; empty when there is none. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getLastSplits() {
        synchronized (uploads) {
            if (uploads.isEmpty() || !(uploads.get(uploads.size() - 1).get("Splits") instanceof List)) {
                return new ArrayList<>();
            }
            return new ArrayList<>((List<Map<String, Object>>) uploads.get(uploads.size() - 1).get("Splits"));
        }
    }

    /** How many requests got 400. */
    public int getRejectedCount() {
        return rejected;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                respond(exchange, 405, "POST only\n");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String json = null;
            for (String field : body.split("&")) {
                if (field.startsWith("jsonData=")) {
                    json = field.substring("jsonData=".length());
                }
            }
            Map<String, Object> upload = null;
            if (null != json) {
                try {
                    Object parsed = new Json(URLDecoder.decode(json, StandardCharsets.UTF_8)).parseDocument();
                    if (parsed instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> map = (Map<String, Object>) parsed;
                        upload = map;
                    }
                } catch (IllegalArgumentException e) {
                    System.out.println("UploadReceiver: bad JSON: " + e.getMessage());
                }
            }
            if (null == upload) {
                rejected++;
                respond(exchange, 400, null == json ? "no jsonData\n" : "bad jsonData\n");
                return;
            }
            Object splits = upload.get("Splits");
            int splitCount = (splits instanceof List) ? ((List<?>) splits).size() : 0;
            uploads.add(upload);
            System.out.println("upload " + uploads.size() + ": EventCode=" + upload.get("EventCode")
                    + " Location=" + upload.get("Location") + " MAC=" + upload.get("MAC")
                    + " GPS=" + upload.get("GPSLat") + "," + upload.get("GPSLon")
                    + " splits=" + splitCount);
            respond(exchange, 200, "OK " + splitCount + " splits\n");
        } finally {
            exchange.close();
        }
    }

    private static void respond(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * A small JSON parser: objects (to LinkedHashMap), arrays (to ArrayList), strings, numbers
     * (Long, or Double with a fraction or exponent), true, false, null. Throws
     * IllegalArgumentException on anything else.
     */
    static class Json {
        private final String text;
        private int pos;

        Json(String text) {
            this.text = text;
        }

        Object parseDocument() {
            Object value = parseValue();
            skipWhitespace();
            if (pos != text.length()) {
                throw error("text after the end");
            }
            return value;
        }

        private Object parseValue() {
            skipWhitespace();
            if (pos >= text.length()) {
                throw error("unexpected end");
            }
            char c = text.charAt(pos);
            switch (c) {
                case '{': return parseObject();
                case '[': return parseArray();
                case '"': return parseString();
                case 't': return literal("true", Boolean.TRUE);
                case 'f': return literal("false", Boolean.FALSE);
                case 'n': return literal("null", null);
                default:
                    if (c == '-' || (c >= '0' && c <= '9')) {
                        return parseNumber();
                    }
                    throw error("unexpected '" + c + "'");
            }
        }

        private Map<String, Object> parseObject() {
            Map<String, Object> map = new LinkedHashMap<>();
            pos++; // '{'
            skipWhitespace();
            if (peek() == '}') {
                pos++;
                return map;
            }
            while (true) {
                skipWhitespace();
                if (peek() != '"') {
                    throw error("expected a name");
                }
                String name = parseString();
                skipWhitespace();
                expect(':');
                map.put(name, parseValue());
                skipWhitespace();
                if (peek() == ',') {
                    pos++;
                } else {
                    expect('}');
                    return map;
                }
            }
        }

        private List<Object> parseArray() {
            List<Object> list = new ArrayList<>();
            pos++; // '['
            skipWhitespace();
            if (peek() == ']') {
                pos++;
                return list;
            }
            while (true) {
                list.add(parseValue());
                skipWhitespace();
                if (peek() == ',') {
                    pos++;
                } else {
                    expect(']');
                    return list;
                }
            }
        }

        private String parseString() {
            StringBuilder sb = new StringBuilder();
            pos++; // opening quote
            while (true) {
                if (pos >= text.length()) {
                    throw error("unterminated string");
                }
                char c = text.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c < 0x20) {
                    throw error("control character in a string");
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                if (pos >= text.length()) {
                    throw error("unterminated escape");
                }
                char e = text.charAt(pos++);
                switch (e) {
                    case '"': sb.append('"'); break;
                    case '\\': sb.append('\\'); break;
                    case '/': sb.append('/'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (pos + 4 > text.length()) {
                            throw error("short \\u escape");
                        }
                        try {
                            sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException nfe) {
                            throw error("bad \\u escape");
                        }
                        pos += 4;
                        break;
                    default:
                        throw error("bad escape \\" + e);
                }
            }
        }

        private Object parseNumber() {
            int start = pos;
            if (peek() == '-') {
                pos++;
            }
            if (peek() == '0') {
                pos++;
            } else if (isDigit(peek())) {
                skipDigits();
            } else {
                throw error("bad number");
            }
            boolean integer = true;
            if (peek() == '.') {
                integer = false;
                pos++;
                if (!isDigit(peek())) {
                    throw error("bad fraction");
                }
                skipDigits();
            }
            if (peek() == 'e' || peek() == 'E') {
                integer = false;
                pos++;
                if (peek() == '+' || peek() == '-') {
                    pos++;
                }
                if (!isDigit(peek())) {
                    throw error("bad exponent");
                }
                skipDigits();
            }
            String number = text.substring(start, pos);
            if (integer) {
                try {
                    return Long.parseLong(number);
                } catch (NumberFormatException tooLong) {
                    return Double.parseDouble(number);
                }
            }
            return Double.parseDouble(number);
        }

        private Object literal(String word, Object value) {
            if (!text.startsWith(word, pos)) {
                throw error("unexpected word");
            }
            pos += word.length();
            return value;
        }

        private void skipDigits() {
            while (isDigit(peek())) {
                pos++;
            }
        }

        private static boolean isDigit(char c) {
            return c >= '0' && c <= '9';
        }

        private void skipWhitespace() {
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                    return;
                }
                pos++;
            }
        }

        // the next character, or 0 at the end
        private char peek() {
            return pos < text.length() ? text.charAt(pos) : 0;
        }

        private void expect(char c) {
            if (peek() != c) {
                throw error("expected '" + c + "'");
            }
            pos++;
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at " + pos);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        UploadReceiver receiver = new UploadReceiver(port);
        System.out.println("Upload server stand-in on http://127.0.0.1:" + receiver.getPort() + PATH);
        Thread.currentThread().join();
    }
}
