// Stand-in for the SYNCNEL file server (the Veltaria API), for development and tests only.
// It is NOT the real server: a small JDK-only HTTPS server that follows the wire contract the
// SYNCNEL Bridge client is written against. Contents, tokens and repository keys live in memory;
// file bodies are stored as files in a temporary folder that is deleted on exit.
//
// Start from the repository root:  java stubs/SyncnelServer.java
// On first start it makes stubs/syncnel-server.p12 (key), syncnel-server.cer (PEM) and
// syncnel-truststore.p12 (for the client: -Djavax.net.ssl.trustStore=..., password changeit).

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class SyncnelServer {

    static final String STORE_PASSWORD = "changeit";
    static final String JSON = "application/json; charset=UTF-8";
    static final Pattern PART_NAME = Pattern.compile("; name=\"([^\"]*)\"");
    static final byte[] CRLF2 = {'\r', '\n', '\r', '\n'};

    record Account(String userName, String password, boolean bridge, List<Syncpoint> syncpoints) {}

    record Token(String secret, Account account) {}

    record Upload(Path path, long size, String sha1) {}

    record Reply(int status, String contentType, byte[] body) {}

    static class Syncpoint {
        long id, quota, used;
        String name;
        Content root;

        long available() {
            return quota - used;
        }
    }

    static class Content {
        long id, length, updated;
        Syncpoint syncpoint;
        Content parent;
        String type, title, sha1, resource;
        final List<Content> children = new ArrayList<>();

        String path() {
            return (parent == null ? "" : parent.path()) + "/" + title;
        }
    }

    static class HttpError extends RuntimeException {
        final int status;

        HttpError(int status) {
            this.status = status;
        }
    }

    // ---- state ----

    final Path dataDir;
    final long uploadLimit, repositoryLimit;
    final String bridgeVersion;
    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    final Map<Long, Content> contents = new HashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    long nextSyncpointId = 1, nextContentId = 100;

    SyncnelServer(Path propertiesFile, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(propertiesFile, UTF_8)) {
            p.load(r);
        }
        uploadLimit = Long.parseLong(p.getProperty("upload_filesize_limit").trim());
        repositoryLimit = Long.parseLong(p.getProperty("file_repository_filesize_limit").trim());
        bridgeVersion = p.getProperty("bridge_version").trim();
        for (int n = 1; p.getProperty("account." + n + ".user_name") != null; n++) {
            String prefix = "account." + n + ".";
            Account account = new Account(p.getProperty(prefix + "user_name").trim(),
                    p.getProperty(prefix + "password", ""),
                    Boolean.parseBoolean(p.getProperty(prefix + "bridge", "false").trim()), new ArrayList<>());
            for (String spec : p.getProperty(prefix + "syncpoints", "").split(",")) {
                if (spec.isBlank()) {
                    continue;
                }
                // Name:quota (the name may itself hold ':')
                int q = spec.lastIndexOf(':');
                Syncpoint s = new Syncpoint();
                s.id = nextSyncpointId++;
                s.name = spec.substring(0, q).trim();
                s.quota = Long.parseLong(spec.substring(q + 1).trim());
                Content root = new Content();
                root.id = nextContentId++;
                root.syncpoint = s;
                root.type = "SYNCPOINT";
                root.title = s.name;
                root.updated = System.currentTimeMillis();
                s.root = root;
                contents.put(root.id, root);
                account.syncpoints().add(s);
            }
            accounts.put(account.userName(), account);
        }
    }

    public static void main(String[] args) throws Exception {
        Path dataDir = Files.createTempDirectory("syncnel-stub");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(dataDir)));
        SyncnelServer server = new SyncnelServer(Path.of("stubs", "syncnel.properties"), dataDir);
        // the key and trust stores are made before the port is opened, so that a client that finds
        // the port open also finds the trust store
        SSLContext ssl = sslContext(Path.of("stubs"));
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", server::handle);
        https.start();
        System.out.println("SYNCNEL stand-in server listening on https://127.0.0.1:443");
    }

    // ---- TLS ----

    static SSLContext sslContext(Path dir) throws Exception {
        Path keyStore = dir.resolve("syncnel-server.p12");
        Path cert = dir.resolve("syncnel-server.cer");
        Path trustStore = dir.resolve("syncnel-truststore.p12");
        if (!Files.exists(keyStore)) {
            Files.deleteIfExists(trustStore);
            keytool("-genkeypair", "-alias", "syncnel", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=syncnel.biz",
                    "-ext", "SAN=dns:syncnel.biz,dns:*.syncnel.biz,dns:www.syncnel.biz,dns:demo.syncnel.biz,dns:localhost",
                    "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", STORE_PASSWORD);
        }
        if (!Files.exists(trustStore)) {
            Files.deleteIfExists(cert);
            keytool("-exportcert", "-rfc", "-alias", "syncnel", "-keystore", keyStore.toString(),
                    "-storepass", STORE_PASSWORD, "-file", cert.toString());
            keytool("-importcert", "-noprompt", "-alias", "syncnel", "-file", cert.toString(),
                    "-storetype", "PKCS12", "-keystore", trustStore.toString(), "-storepass", STORE_PASSWORD);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(List.of(args));
        int rc = new ProcessBuilder(command).inheritIO().start().waitFor();
        if (rc != 0) {
            throw new IOException("keytool failed (" + rc + "): " + command);
        }
    }

    // ---- request handling (one request at a time, on the server's own thread) ----

    void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange, exchange.getRequestBody().readAllBytes());
        } catch (HttpError e) {
            reply = new Reply(e.status, JSON, new byte[0]);
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, JSON, new byte[0]);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType());
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() + " " + reply.status());
    }

    Reply route(HttpExchange exchange, byte[] body) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = urlEncoded(exchange.getRequestURI().getRawQuery());
        if (method.equals("GET") && path.equals("/bridge/version")) {
            return new Reply(200, "text/plain; charset=UTF-8", bridgeVersion.getBytes(UTF_8));
        }
        if (!path.startsWith("/api/")) {
            throw new HttpError(404);
        }
        if (method.equals("POST") && path.equals("/api/users/session")) {
            return postSession(urlEncoded(new String(body, UTF_8)));
        }
        if (method.equals("POST") && path.equals("/api/users/login")) {
            return postLogin(urlEncoded(new String(body, UTF_8)));
        }
        Account account = authenticate(exchange.getRequestHeaders());
        switch (method + " " + path) {
            case "GET /api/users/session":
                return ok(map("user_name", account.userName()));
            case "GET /api/service/parameters":
                return ok(map("upload_filesize_limit", uploadLimit, "file_repository_filesize_limit", repositoryLimit));
            case "GET /api/users/syncpoints":
                return ok(map("syncpoints", account.syncpoints().stream().map(SyncnelServer::json).toList()));
            case "POST /api/file_repository":
                return postFileRepository(multipart(exchange.getRequestHeaders(), body));
            default:
                break;
        }
        // /api/syncpoints/{sid}/contents/{cid}[/children|/body]
        String[] seg = path.substring(1).split("/");
        if (seg.length >= 5 && seg.length <= 6 && seg[1].equals("syncpoints") && seg[3].equals("contents")) {
            Content content = content(account, seg[2], seg[4]);
            String tail = seg.length == 6 ? seg[5] : "";
            if (method.equals("GET") && tail.isEmpty()) {
                int depth = Boolean.parseBoolean(query.get("recursive")) ? Integer.MAX_VALUE : 1;
                return ok(map("contents", List.of(json(content, depth, Boolean.parseBoolean(query.get("folder_only"))))));
            }
            if (method.equals("GET") && tail.equals("children")) {
                return getChildren(content, query);
            }
            if (method.equals("POST") && tail.equals("body")) {
                return postBody(content, multipart(exchange.getRequestHeaders(), body));
            }
            if (method.equals("DELETE") && tail.isEmpty()) {
                return delete(content);
            }
        }
        throw new HttpError(404);
    }

    Account checkPassword(Map<String, String> form) {
        Account account = accounts.get(form.get("user_name"));
        if (account == null || !account.password().equals(form.get("password"))) {
            throw new HttpError(401);
        }
        return account;
    }

    Reply postSession(Map<String, String> form) {
        Account account = checkPassword(form);
        String access = UUID.randomUUID().toString(), secret = UUID.randomUUID().toString();
        tokens.put(access, new Token(secret, account));
        return ok(map("tokens", map("access_token", access, "secret_token", secret)));
    }

    Reply postLogin(Map<String, String> form) {
        Account account = checkPassword(form);
        if (!account.bridge()) {
            throw new HttpError(403);
        }
        return ok(map("user_name", account.userName(), "bridge", true));
    }

    Account authenticate(Headers headers) {
        String access = headers.getFirst("X-Access-Token"), secret = headers.getFirst("X-Secret-Token");
        Token token = access == null ? null : tokens.get(access);
        if (token == null || !token.secret().equals(secret)) {
            throw new HttpError(401);
        }
        return token.account();
    }

    /** The content {cid} of the account's syncpoint {sid}; 404 when either is unknown. */
    Content content(Account account, String sid, String cid) {
        Syncpoint syncpoint = account.syncpoints().stream()
                .filter(s -> String.valueOf(s.id).equals(sid)).findFirst()
                .orElseThrow(() -> new HttpError(404));
        Content content = cid.matches("\\d{1,18}") ? contents.get(Long.parseLong(cid)) : null;
        if (content == null || content.syncpoint != syncpoint) {
            throw new HttpError(404);
        }
        return content;
    }

    Reply getChildren(Content parent, Map<String, String> query) {
        long sinceId = Long.parseLong(query.get("since_id")), limit = Long.parseLong(query.get("limit"));
        List<Object> list = parent.children.stream()
                .filter(c -> c.id > sinceId)
                .sorted(Comparator.comparingLong(c -> c.id))
                .limit(limit)
                .map(c -> (Object) json(c, 0, false))
                .toList();
        return ok(map("contents", list));
    }

    Reply postFileRepository(Map<String, byte[]> parts) throws IOException {
        byte[] file = parts.get("file");
        String key = UUID.randomUUID().toString();
        Path path = dataDir.resolve("upload-" + key);
        Files.write(path, file);
        uploads.put(key, new Upload(path, file.length, sha1(file)));
        return ok(map("file", key));
    }

    Reply postBody(Content parent, Map<String, byte[]> parts) throws IOException {
        String type = text(parts, "content_type"), title = text(parts, "title");
        byte[] file = parts.get("file");
        String fileKey = text(parts, "file_key");
        // a file posted over a file of the same title is its new version; any other clash is a conflict
        Content existing = parent.children.stream().filter(c -> c.title.equals(title)).findAny().orElse(null);
        if (existing != null && !(type.equals("FILE") && existing.type.equals("FILE"))) {
            throw new HttpError(409);
        }
        Syncpoint syncpoint = parent.syncpoint;
        Content content = existing != null ? existing : new Content();
        long previousLength = content.length;
        if (existing == null) {
            content.id = nextContentId++;
            content.syncpoint = syncpoint;
            content.parent = parent;
            content.type = type;
            content.title = title;
        }
        if (type.equals("URL")) {
            content.resource = text(parts, "resource");
        } else if (type.equals("FILE")) {
            Upload upload = fileKey != null ? uploads.get(fileKey) : null;
            long size = file != null ? file.length : upload.size();
            if (size - previousLength > syncpoint.available()) {
                throw new HttpError(413);
            }
            Path target = dataDir.resolve("content-" + content.id);
            if (file != null) {
                Files.write(target, file);
                content.sha1 = sha1(file);
            } else {
                Files.move(upload.path(), target, StandardCopyOption.REPLACE_EXISTING);
                uploads.remove(fileKey);
                content.sha1 = upload.sha1();
            }
            content.length = size;
            syncpoint.used += size - previousLength;
        }
        content.updated = System.currentTimeMillis();
        if (existing == null) {
            parent.children.add(content);
            contents.put(content.id, content);
        }
        return ok(map("contents", List.of(json(content, 0, false))));
    }

    Reply delete(Content content) throws IOException {
        Map<String, Object> answer = json(content, 0, false);
        removeTree(content);
        content.parent.children.remove(content);
        return ok(map("contents", List.of(answer)));
    }

    void removeTree(Content content) throws IOException {
        for (Content child : content.children) {
            removeTree(child);
        }
        if (content.type.equals("FILE")) {
            content.syncpoint.used -= content.length;
            Files.deleteIfExists(dataDir.resolve("content-" + content.id));
        }
        contents.remove(content.id);
    }

    // ---- JSON ----

    static Map<String, Object> json(Syncpoint s) {
        return map("id", String.valueOf(s.id), "name", s.name,
                "contents_root_id", String.valueOf(s.root.id), "storage_available_size", s.available());
    }

    /** A content; depth 0 leaves out "children", depth 1 lists one level, and so on. */
    static Map<String, Object> json(Content c, int depth, boolean folderOnly) {
        Map<String, Object> m = map("id", String.valueOf(c.id), "syncpoint_id", String.valueOf(c.syncpoint.id),
                "content_type", c.type, "title", c.title, "content_path", c.path(),
                "body_sha1", c.sha1, "resource", c.resource, "updated", c.updated);
        if (depth > 0) {
            m.put("children", c.children.stream()
                    .filter(child -> !folderOnly || child.type.equals("FOLDER"))
                    .map(child -> (Object) json(child, depth - 1, folderOnly))
                    .toList());
        }
        return m;
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    static Reply ok(Map<String, Object> body) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, map("body", body));
        return new Reply(200, JSON, sb.toString().getBytes(UTF_8));
    }

    static void writeJson(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof String s) {
            quote(sb, s);
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof Map<?, ?> m) {
            sb.append('{');
            String separator = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                sb.append(separator);
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
                separator = ",";
            }
            sb.append('}');
        } else {
            sb.append('[');
            String separator = "";
            for (Object o : (Collection<?>) value) {
                sb.append(separator);
                writeJson(sb, o);
                separator = ",";
            }
            sb.append(']');
        }
    }

    static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch < 0x20) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        sb.append('"');
    }

    // ---- forms, multipart and helpers ----

    static Map<String, String> urlEncoded(String s) {
        Map<String, String> m = new HashMap<>();
        for (String pair : s == null ? new String[0] : s.split("&")) {
            String[] keyAndValue = pair.split("=", 2);
            m.put(URLDecoder.decode(keyAndValue[0], UTF_8), URLDecoder.decode(keyAndValue[1], UTF_8));
        }
        return m;
    }

    static String text(Map<String, byte[]> parts, String name) {
        return parts.containsKey(name) ? new String(parts.get(name), UTF_8) : null;
    }

    /** The parts of a multipart/form-data body by name: each is "--boundary", headers, a blank line and the data. */
    static Map<String, byte[]> multipart(Headers headers, byte[] body) {
        String contentType = headers.getFirst("Content-Type");
        byte[] delimiter = ("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        // the body starts with the delimiter less its CRLF; "--" after a delimiter ends the body
        for (int pos = delimiter.length - 2; body[pos] != '-'; ) {
            int headersEnd = indexOf(body, CRLF2, pos);
            int dataEnd = indexOf(body, delimiter, headersEnd + 4);
            Matcher name = PART_NAME.matcher(new String(body, pos, headersEnd - pos, UTF_8));
            name.find();
            parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, dataEnd));
            pos = dataEnd + delimiter.length;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void deleteTree(Path root) {
        try (Stream<Path> paths = Files.walk(root)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // best effort on exit
        }
    }
}
