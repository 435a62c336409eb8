// Stand-in for the update server (https://updates.example) and the diagnostics server
// (https://diagnostics.example/api/diagnostics), which can't be had here. One small program on
// loopback; run it with `java stubs/StubServer.java [options]`:
//   --port N                                   port to listen on (0, the default, picks a free one)
//   --runtime <apk> <versionName> <versionCode> <minLoaderVersion>   publish a runtime
//   --loader <apk> <versionName> <versionCode>                        publish a loader update
//   --refuse-logs                              GET /api/diagnostics answers receiveLogs false
// Replies are signed with the private half of the key pair whose public half AppTrust holds
// (stubs/update-server.key). It prints its address first, then what it received.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    static PrivateKey key;
    static final Map<String, Path> files = new HashMap<>();
    static String runtime, loader;
    static boolean receiveLogs = true;

    public static void main(String[] args) throws Exception {
        key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder()
                .decode(Files.readString(Path.of(System.getProperty("stubs", "stubs"), "update-server.key")).trim())));
        int port = 0;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--runtime":
                    runtime = release("runtime", Path.of(args[++i]), args[++i], args[++i], args[++i]); break;
                case "--loader": loader = release("loader", Path.of(args[++i]), args[++i], args[++i], "1"); break;
                case "--refuse-logs": receiveLogs = false; break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.createContext("/api/app/current", StubServer::current);
        server.createContext("/api/app/download/", StubServer::download);
        server.createContext("/api/diagnostics", StubServer::diagnostics);
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /* A release's signed proof, with sha256 and size computed from the APK that is served. */
    static String release(String kind, Path apk, String versionName, String versionCode, String minLoader)
            throws Exception {
        byte[] bytes = Files.readAllBytes(apk);
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", b));
        files.put(sha.toString(), apk);
        return "{\"proof\":\"" + sign("{\"format\":1,\"kind\":\"" + kind + "\",\"packageName\":\"com.norvovex."
                + kind + "\",\"sha256\":\"" + sha + "\",\"versionName\":\"" + versionName + "\",\"versionCode\":"
                + versionCode + ",\"size\":" + bytes.length + ",\"minLoaderVersion\":" + minLoader + "}") + "\"}";
    }

    /* KS2.<payload>.<signature>, both unpadded URL-safe base64, signed over "Kuro/1.8/2\n" + payload. */
    static String sign(String json) throws Exception {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String payload = encoder.encodeToString(json.getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key);
        signer.update(("Kuro/1.8/2\n" + payload).getBytes(StandardCharsets.US_ASCII));
        return "KS2." + payload + "." + encoder.encodeToString(signer.sign());
    }

    static void current(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String nonce = query != null && query.startsWith("nonce=") ? query.substring(6) : "";
        System.out.println("update check, nonce " + nonce);
        try {
            send(exchange, 200, "{\"signed\":\"" + sign("{\"nonce\":\"" + nonce + "\",\"loader\":" + loader
                    + ",\"runtime\":" + runtime + "}") + "\"}");
        } catch (Exception e) {
            send(exchange, 500, e.toString());
        }
    }

    static void download(HttpExchange exchange) throws IOException {
        String sha = exchange.getRequestURI().getPath().substring("/api/app/download/".length());
        Path file = files.get(sha);
        System.out.println("download " + sha + (file == null ? ": not found" : ""));
        if (file == null) {
            send(exchange, 404, "not found");
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    static void diagnostics(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("GET")) {
            System.out.println("diagnostics policy, receiveLogs " + receiveLogs);
            send(exchange, 200, "{\"receiveLogs\":" + receiveLogs + "}");
            return;
        }
        byte[] body;
        try (InputStream input = exchange.getRequestBody()) {
            body = input.readAllBytes();
        }
        String text = new String(body, StandardCharsets.UTF_8);
        int end = text.indexOf('\n');
        String metadata = end < 0 ? text : text.substring(0, end);
        // The first id is the upload's, the others are its failures'.
        Matcher ids = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(metadata);
        List<String> found = new ArrayList<>();
        while (ids.find()) found.add(ids.group(1));
        if (found.isEmpty()) {
            send(exchange, 400, "{}");
            return;
        }
        List<String> accepted = found.subList(1, found.size());
        System.out.println("diagnostics upload " + found.get(0) + ", " + body.length + " bytes, failures "
                + accepted + ", logs " + (text.length() - metadata.length() - 1) + " chars");
        System.out.println("  metadata " + metadata);
        StringBuilder reply = new StringBuilder("{\"id\":\"" + found.get(0) + "\",\"accepted\":[");
        for (int i = 0; i < accepted.size(); i++) reply.append(i == 0 ? "\"" : ",\"").append(accepted.get(i)).append('"');
        send(exchange, 200, reply.append("]}").toString());
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
        System.out.flush();
    }
}
