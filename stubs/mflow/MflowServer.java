// Stand-in for the company's MFLOW server, which can't be had here: the two calls that the log-in
// screen makes. JDK only; listens on 127.0.0.1 and serves no web pages.
//   java stubs/mflow/MflowServer.java PORT ACCOUNTS
// ACCOUNTS holds one account a line: its e-mail and its FCM topic. The mail that would carry a
// code is printed on standard output.
package mflow;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class MflowServer {

    // Lang 0, 1, 2: Traditional Chinese, Simplified Chinese, English.
    static final String[] NO_ACCOUNT = {"查無此帳號", "查无此帐号", "No such account"};
    static final String[] WRONG_CODE = {"驗證碼錯誤", "验证码错误", "Wrong verification code"};

    final Map<String, String> topics = new HashMap<>();
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    final Map<String, String> langs = new ConcurrentHashMap<>();
    final Random random = new SecureRandom();
    final HttpServer http;

    public MflowServer(int port, String accounts) throws IOException {
        for (String line : Files.readAllLines(Paths.get(accounts))) {
            String[] account = line.trim().split("\\s+");
            if (account.length == 2) topics.put(account[0].toLowerCase(), account[1]);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/MFLOWAPI/API/Mobile/Apply", e -> answer(e, apply(e, form(e))));
        http.createContext("/MFLOWAPI/API/Mobile/Register", e -> answer(e, register(form(e))));
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    String apply(HttpExchange e, Map<String, String> f) {
        String token = f.getOrDefault("devicetoken", "");
        langs.put(token, f.getOrDefault("Lang", "0"));
        String topic = topics.get(f.getOrDefault("Email", "").toLowerCase());
        if (topic == null) return fail(token, NO_ACCOUNT);
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(token, code);
        System.out.println("Mail to " + f.get("Email") + ": your verification code is " + code);
        String menu = "http://" + e.getRequestHeaders().getFirst("Host") + "/BPM/Menu";
        return "{\"Result\":true,\"Code\":" + q(code) + ",\"TopicToken\":" + q(topic) + ",\"Url_WebView\":" + q(menu) + "}";
    }

    String register(Map<String, String> f) {
        String token = f.getOrDefault("devicetoken", "");
        String code = codes.get(token);
        if (code == null || !code.equals(f.get("validatecode"))) return fail(token, WRONG_CODE);
        return "{\"Result\":true}";
    }

    String fail(String token, String[] msg) {
        int lang = Math.max(0, List.of("0", "1", "2").indexOf(langs.getOrDefault(token, "0")));
        return "{\"Result\":false,\"Msg\":" + q(msg[lang]) + "}";
    }

    static Map<String, String> form(HttpExchange e) throws IOException {
        Map<String, String> f = new HashMap<>();
        String body = new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            String[] kv = field.split("=", 2);
            if (kv.length == 2) f.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return f;
    }

    static void answer(HttpExchange e, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        e.sendResponseHeaders(200, body.length);
        try (OutputStream os = e.getResponseBody()) {
            os.write(body);
        }
    }

    static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        MflowServer server = new MflowServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("MFLOW stand-in on http://127.0.0.1:" + server.port());
    }
}
