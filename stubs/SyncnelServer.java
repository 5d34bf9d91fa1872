// Stand-in for the SYNCNEL file server (the Veltaria API), for development and tests only.
// It is NOT the real server: a small JDK-only HTTPS server that follows the wire contract the
// SYNCNEL Bridge client is written against. Contents, tokens and repository keys live in memory;
// file bodies are stored as files under DATA_DIR (a fresh temporary folder when none is given).
//
// Start from the repository root:  java stubs/SyncnelServer.java [DATA_DIR]
// Options: -Dsyncnel.port=443 (listening port), -Dstubs.dir=stubs (folder holding syncnel.properties
// and the key stores; the current folder is used when it holds syncnel.properties and stubs/ does not).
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
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class SyncnelServer {

    static final String STORE_PASSWORD = "changeit";
    static final String JSON = "application/json; charset=UTF-8";
    static final Pattern PARAM = Pattern.compile("(?i);\\s*([\\w*-]+)\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^;]*))");
    static final byte[] CRLF = {'\r', '\n'};
    static final byte[] CRLF2 = {'\r', '\n', '\r', '\n'};

    record Account(String userName, String password, boolean bridge, List<Syncpoint> syncpoints) {}

    record Token(String secret, Account account) {}

    record Upload(Account account, Path path, long size, String sha1) {}

    record Part(String name, String filename, String contentType, byte[] body) {
        String text() {
            return new String(body, UTF_8);
        }
    }

    record Reply(int status, String contentType, byte[] body) {}

    static class Syncpoint {
        long id, quota, used, order, created, updated;
        String type, name;
        Content root;

        long available() {
            return quota - used;
        }
    }

    static class Content {
        long id, length, order, created, updated, version;
        Syncpoint syncpoint;
        Content parent;
        String type, title, mimeType, sha1, resource;
        final List<Content> children = new ArrayList<>();

        String path() {
            return (parent == null ? "" : parent.path()) + "/" + title;
        }
    }

    static class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    // ---- state (guarded by "this") ----

    final Path dataDir;
    final long uploadLimit, repositoryLimit;
    final String bridgeVersion;
    final Map<String, Account> accounts = new LinkedHashMap<>();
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
        long now = System.currentTimeMillis();
        for (int n = 1; p.getProperty("account." + n + ".user_name") != null; n++) {
            String prefix = "account." + n + ".";
            Account account = new Account(p.getProperty(prefix + "user_name").trim(),
                    p.getProperty(prefix + "password", ""),
                    Boolean.parseBoolean(p.getProperty(prefix + "bridge", "false").trim()), new ArrayList<>());
            for (String spec : p.getProperty(prefix + "syncpoints", "").split(",")) {
                if (spec.isBlank()) {
                    continue;
                }
                // Name:TYPE:quota (the name may itself hold ':')
                int q = spec.lastIndexOf(':'), t = spec.lastIndexOf(':', q - 1);
                Syncpoint s = new Syncpoint();
                s.id = nextSyncpointId++;
                s.name = spec.substring(0, t).trim();
                s.type = spec.substring(t + 1, q).trim();
                s.quota = Long.parseLong(spec.substring(q + 1).trim());
                s.order = account.syncpoints().size() + 1;
                s.created = s.updated = now;
                Content root = new Content();
                root.id = nextContentId++;
                root.syncpoint = s;
                root.type = "SYNCPOINT";
                root.title = s.name;
                root.mimeType = "application/x-directory";
                root.order = 1;
                root.created = root.updated = now;
                s.root = root;
                contents.put(root.id, root);
                account.syncpoints().add(s);
            }
            accounts.put(account.userName(), account);
        }
    }

    public static void main(String[] args) throws Exception {
        Path stubsDir = Path.of(System.getProperty("stubs.dir", "stubs"));
        if (!Files.exists(stubsDir.resolve("syncnel.properties")) && Files.exists(Path.of("syncnel.properties"))) {
            stubsDir = Path.of(".");
        }
        int port = Integer.getInteger("syncnel.port", 443);
        Path dataDir;
        if (args.length > 0) {
            dataDir = Files.createDirectories(Path.of(args[0]));
        } else {
            Path tmp = dataDir = Files.createTempDirectory("syncnel-stub");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(tmp)));
        }
        SyncnelServer server = new SyncnelServer(stubsDir.resolve("syncnel.properties"), dataDir);
        // the key and trust stores are made before the port is opened, so that a client that finds
        // the port open also finds the trust store
        SSLContext ssl = sslContext(stubsDir);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", server::handle);
        https.setExecutor(Executors.newFixedThreadPool(16));
        https.start();
        System.out.println("File bodies are stored in " + dataDir.toAbsolutePath());
        System.out.println("SYNCNEL stand-in server listening on https://127.0.0.1:" + port);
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

    // ---- request handling ----

    void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = route(exchange, body);
            }
        } catch (HttpError e) {
            reply = json(e.status, map("error", e.getMessage()));
        } catch (IllegalArgumentException e) {
            reply = json(400, map("error", "bad request: " + e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            reply = json(500, map("error", String.valueOf(e)));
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
        if (method.equals("GET") && path.equals("/")) {
            String page = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>SYNCNEL</title></head>"
                    + "<body><p>SYNCNEL stand-in server</p></body></html>";
            return new Reply(200, "text/html; charset=UTF-8", page.getBytes(UTF_8));
        }
        if (method.equals("GET") && path.equals("/bridge/version")) {
            return new Reply(200, "text/plain; charset=UTF-8", bridgeVersion.getBytes(UTF_8));
        }
        if (!path.startsWith("/api/")) {
            throw new HttpError(404, "not found");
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
                return postFileRepository(account, multipart(exchange.getRequestHeaders(), body));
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
                return postBody(account, content, multipart(exchange.getRequestHeaders(), body));
            }
            if (method.equals("DELETE") && tail.isEmpty()) {
                return delete(content);
            }
        }
        throw new HttpError(404, "not found");
    }

    Account checkPassword(Map<String, String> form) {
        String userName = required(form, "user_name"), password = required(form, "password");
        Account account = accounts.get(userName);
        if (account == null || !account.password().equals(password)) {
            throw new HttpError(401, "wrong user name or password");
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
            throw new HttpError(403, "this account may not use SYNCNEL Bridge");
        }
        return ok(map("user_name", account.userName(), "bridge", true));
    }

    Account authenticate(Headers headers) {
        String access = headers.getFirst("X-Access-Token"), secret = headers.getFirst("X-Secret-Token");
        Token token = access == null ? null : tokens.get(access);
        if (token == null || !token.secret().equals(secret)) {
            throw new HttpError(401, "unauthorized");
        }
        return token.account();
    }

    /** The content {cid} of the account's syncpoint {sid}; 404 when either is unknown. */
    Content content(Account account, String sid, String cid) {
        Syncpoint syncpoint = account.syncpoints().stream()
                .filter(s -> String.valueOf(s.id).equals(sid)).findFirst()
                .orElseThrow(() -> new HttpError(404, "unknown syncpoint " + sid));
        Content content = cid.matches("\\d{1,18}") ? contents.get(Long.parseLong(cid)) : null;
        if (content == null || content.syncpoint != syncpoint) {
            throw new HttpError(404, "unknown content " + cid);
        }
        return content;
    }

    Reply getChildren(Content parent, Map<String, String> query) {
        long sinceId = query.getOrDefault("since_id", "").isBlank() ? 0 : Long.parseLong(query.get("since_id").trim());
        long limit = query.getOrDefault("limit", "").isBlank() ? Long.MAX_VALUE : Long.parseLong(query.get("limit").trim());
        if (limit < 0) {
            throw new HttpError(400, "bad limit");
        }
        List<Object> list = parent.children.stream()
                .filter(c -> c.id > sinceId)
                .sorted(Comparator.comparingLong(c -> c.id))
                .limit(limit)
                .map(c -> (Object) json(c, 0, false))
                .toList();
        return ok(map("contents", list));
    }

    Reply postFileRepository(Account account, Map<String, Part> parts) throws IOException {
        Part file = parts.get("file");
        if (file == null) {
            throw new HttpError(400, "part 'file' missing");
        }
        if (file.body().length > repositoryLimit) {
            throw new HttpError(413, "file larger than file_repository_filesize_limit");
        }
        String key = UUID.randomUUID().toString();
        Path path = dataDir.resolve("upload-" + key);
        Files.write(path, file.body());
        uploads.put(key, new Upload(account, path, file.body().length, sha1(file.body())));
        return ok(map("file", key));
    }

    Reply postBody(Account account, Content parent, Map<String, Part> parts) throws IOException {
        if (!parent.type.equals("FOLDER") && !parent.type.equals("SYNCPOINT")) {
            throw new HttpError(400, "the parent is not a folder");
        }
        String type = required(parts, "content_type"), title = required(parts, "title");
        if (title.isEmpty() || title.contains("/")) {
            throw new HttpError(400, "bad title");
        }
        Part file = parts.get("file");
        String fileKey = parts.containsKey("file_key") ? parts.get("file_key").text() : null;
        Upload upload = null;
        switch (type) {
            case "FOLDER":
                break;
            case "URL":
                if (!required(parts, "url_type").equals("LINK") || required(parts, "resource").isBlank()) {
                    throw new HttpError(400, "bad URL fields");
                }
                break;
            case "FILE":
                if ((file == null) == (fileKey == null)) {
                    throw new HttpError(400, "give either 'file' or 'file_key'");
                }
                if (fileKey != null) {
                    upload = uploads.get(fileKey);
                    if (upload == null || upload.account() != account) {
                        throw new HttpError(400, "unknown file_key");
                    }
                }
                break;
            default:
                throw new HttpError(400, "bad content_type " + type);
        }
        // a file posted over a file of the same title is its new version; any other clash is a conflict
        Content existing = parent.children.stream().filter(c -> c.title.equals(title)).findAny().orElse(null);
        if (existing != null && !(type.equals("FILE") && existing.type.equals("FILE"))) {
            throw new HttpError(409, "the folder already holds '" + title + "'");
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
            content.created = System.currentTimeMillis();
            content.order = parent.children.size() + 1;
        }
        if (type.equals("FOLDER")) {
            content.mimeType = "application/x-directory";
        } else if (type.equals("URL")) {
            content.mimeType = "text/uri-list";
            content.resource = parts.get("resource").text();
        } else {
            long size = file != null ? file.body().length : upload.size();
            if (file != null && size > uploadLimit) {
                throw new HttpError(413, "file larger than upload_filesize_limit");
            }
            if (size - previousLength > syncpoint.available()) {
                throw new HttpError(413, "the syncpoint's quota would be exceeded");
            }
            Path target = dataDir.resolve("content-" + content.id);
            if (file != null) {
                Files.write(target, file.body());
                content.sha1 = sha1(file.body());
            } else {
                Files.move(upload.path(), target, StandardCopyOption.REPLACE_EXISTING);
                uploads.remove(fileKey);
                content.sha1 = upload.sha1();
            }
            content.length = size;
            String guessed = URLConnection.guessContentTypeFromName(title);
            content.mimeType = guessed != null ? guessed
                    : file != null && file.contentType() != null ? file.contentType() : "application/octet-stream";
            syncpoint.used += size - previousLength;
            syncpoint.updated = System.currentTimeMillis();
        }
        content.version++;
        content.updated = System.currentTimeMillis();
        if (existing == null) {
            parent.children.add(content);
            contents.put(content.id, content);
        }
        return ok(map("contents", List.of(json(content, 0, false))));
    }

    Reply delete(Content content) throws IOException {
        if (content.parent == null) {
            throw new HttpError(400, "the syncpoint root cannot be deleted");
        }
        Map<String, Object> answer = json(content, 0, false);
        removeTree(content);
        content.parent.children.remove(content);
        content.syncpoint.updated = System.currentTimeMillis();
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
        return map("id", String.valueOf(s.id), "type", s.type, "name", s.name,
                "contents_root_id", String.valueOf(s.root.id), "storage_used_size", s.used,
                "storage_available_size", s.available(), "order_number", s.order,
                "created", s.created, "updated", s.updated);
    }

    /** A content; depth 0 leaves out "children", depth 1 lists one level, and so on. */
    static Map<String, Object> json(Content c, int depth, boolean folderOnly) {
        Map<String, Object> m = map("id", String.valueOf(c.id), "syncpoint_id", String.valueOf(c.syncpoint.id),
                "syncpoint_type", c.syncpoint.type, "content_type", c.type);
        if (c.parent != null) {
            m.put("parent_id", String.valueOf(c.parent.id));
        }
        m.put("title", c.title);
        m.put("content_path", c.path());
        m.put("mime_type", c.mimeType);
        m.put("content_length", c.type.equals("SYNCPOINT") ? c.syncpoint.used : c.length);
        if (c.sha1 != null) {
            m.put("body_sha1", c.sha1);
        }
        if (c.resource != null) {
            m.put("resource", c.resource);
        }
        m.put("version", c.version);
        m.put("order_number", c.order);
        m.put("created", c.created);
        m.put("updated", c.updated);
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
        return json(200, map("body", body));
    }

    static Reply json(int status, Object value) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, value);
        return new Reply(status, JSON, sb.toString().getBytes(UTF_8));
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
        } else if (value instanceof Collection<?> c) {
            sb.append('[');
            String separator = "";
            for (Object o : c) {
                sb.append(separator);
                writeJson(sb, o);
                separator = ",";
            }
            sb.append(']');
        } else {
            throw new IllegalStateException("no JSON for " + value.getClass());
        }
    }

    static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                case '\b' -> sb.append("\\b");
                case '\f' -> sb.append("\\f");
                default -> {
                    if (ch < 0x20 || ch == '\u2028' || ch == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) ch));
                    } else {
                        sb.append(ch);
                    }
                }
            }
        }
        sb.append('"');
    }

    // ---- forms, multipart and helpers ----

    static Map<String, String> urlEncoded(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null) {
            return m;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
        }
        return m;
    }

    static String required(Map<String, ?> fields, String name) {
        Object value = fields.get(name);
        if (value == null) {
            throw new HttpError(400, "field '" + name + "' missing");
        }
        return value instanceof Part part ? part.text() : value.toString();
    }

    /** Parameters of a header value such as {@code form-data; name="file"; filename="a.txt"}. */
    static Map<String, String> headerParams(String value) {
        Map<String, String> params = new HashMap<>();
        Matcher m = PARAM.matcher(value);
        while (m.find()) {
            String v = m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3).trim();
            params.put(m.group(1).toLowerCase(), v);
        }
        return params;
    }

    static Map<String, Part> multipart(Headers headers, byte[] body) {
        String contentType = headers.getFirst("Content-Type");
        String boundary = contentType == null ? null : headerParams(contentType).get("boundary");
        if (boundary == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
            throw new HttpError(400, "multipart/form-data expected");
        }
        byte[] delimiter = ("\r\n--" + boundary).getBytes(ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        if (pos < 0) {
            throw new HttpError(400, "no multipart boundary in the body");
        }
        pos += delimiter.length - 2;
        while (true) {
            if (pos + 2 > body.length) {
                throw new HttpError(400, "truncated multipart body");
            }
            if (body[pos] == '-' && body[pos + 1] == '-') {
                return parts;
            }
            int lineEnd = indexOf(body, CRLF, pos);
            int headersEnd = lineEnd < 0 ? -1 : indexOf(body, CRLF2, lineEnd);
            int dataEnd = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (dataEnd < 0) {
                throw new HttpError(400, "malformed multipart body");
            }
            String name = null, filename = null, partType = null;
            String headerText = new String(body, lineEnd + 2, Math.max(0, headersEnd - lineEnd - 2), UTF_8);
            for (String line : headerText.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String key = line.substring(0, colon).trim().toLowerCase(), value = line.substring(colon + 1).trim();
                if (key.equals("content-disposition")) {
                    Map<String, String> params = headerParams(value);
                    name = params.get("name");
                    filename = params.get("filename");
                } else if (key.equals("content-type")) {
                    partType = value;
                }
            }
            if (name != null) {
                parts.put(name, new Part(name, filename, partType, Arrays.copyOfRange(body, headersEnd + 4, dataEnd)));
            }
            pos = dataEnd + delimiter.length;
        }
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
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
