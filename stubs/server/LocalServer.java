// Stands in for the outside services the app talks to, on 127.0.0.1 (port 8765 unless told):
// the club's walks REST API (groups, led walks, route summaries, route paths behind HTTP digest
// authentication, group walkers, usage logs, walk register upload), the Contentful delivery API
// (CMS "messages" and "offers" with their assets), the Auth0 token endpoint (sign-in tokens),
// Amazon S3 (walk photo upload) and the image hosting. Every answer is worked out from the data
// folder it is given, read afresh on each request:
//   settings.json        accepted credentials, keys and switches (see the sample)
//   groups.json          GroupArea records          walks.json    walkDetails records
//   routes.json          Route_Summary records      walkers.json  WalkRegister records
//   routes/<id>.geojson  route paths                cms.json      content types, assets, entries
//   signin.json          the account that signs in, or the refusal it gets
//   images/              pictures served under /images/
//   styles/              map style JSON served under /styles/
// and it writes: uploads/register-NNN.json (each accepted register), usage_log.txt (usage logs),
// s3/<bucket>/<key> (each stored picture).
// Start: java -cp <classes> server.LocalServer <data dir> [port]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class LocalServer {
    private static final String CLAIMS = "http://tellalia.co.uk/";

    private final File data;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private volatile boolean verbose;

    private LocalServer(File dataDir, int port) throws IOException {
        data = dataDir.getAbsoluteFile();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    public static LocalServer start(File dataDir, int port) {
        try {
            LocalServer server = new LocalServer(dataDir, port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        File dir = new File(args.length > 0 ? args[0] : "stubs/server/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        start(dir, port).verbose = true;
        System.out.println("Local server on http://127.0.0.1:" + port + "/ serving " + dir.getAbsolutePath());
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            List<String> seg = new ArrayList<>();
            for (String s : ex.getRequestURI().getRawPath().substring(1).split("/", -1)) {
                seg.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
            String first = seg.get(0);
            if (first.equals("services")) services(ex, method, seg);
            else if (first.equals("routes") && method.equals("GET") && seg.size() == 2) routePath(ex, seg.get(1));
            else if (first.equals("dev") && method.equals("POST") && seg.size() == 2 && seg.get(1).equals("walks")) uploadRegister(ex);
            else if (first.equals("cms") && method.equals("GET")) cms(ex, seg.subList(1, seg.size()));
            else if (first.equals("oauth") && method.equals("POST") && seg.size() == 2 && seg.get(1).equals("token")) token(ex);
            else if (first.equals("s3") && method.equals("PUT") && seg.size() >= 3) s3Put(ex, seg.get(1), String.join("/", seg.subList(2, seg.size())));
            else if ((first.equals("images") || first.equals("styles")) && method.equals("GET")) staticFile(ex, first, String.join("/", seg.subList(1, seg.size())));
            else json(ex, 404, map("message", "no such endpoint: " + method + " " + ex.getRequestURI()));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---- the walks REST API ----

    private void services(HttpExchange ex, String method, List<String> seg) throws IOException {
        Map<String, Object> st = settings();
        String name = seg.size() > 1 ? seg.get(1) : "";
        if (method.equals("GET") && name.equals("GroupArea") && seg.size() == 2) {
            json(ex, 200, List.of(map("Tellalia", map("GroupArea", list("groups.json")))));
        } else if (method.equals("GET") && name.equals("RouteSummary") && seg.size() == 2) {
            json(ex, 200, map("Tellalia", map("Route_Summary", list("routes.json"))));
        } else if (method.equals("GET") && name.equals("walkDetails_v4") && seg.size() == 5) {
            if (!tapTokenOk(ex, st, seg.get(4))) return;
            // The walks of the whole area: the app's "My Area" search and the home page's other
            // upcoming walks are read from this feed.
            String area = seg.get(2);
            List<Object> walks = filter(list("walks.json"), w -> str(w.get("@Group_Code")).startsWith(area));
            json(ex, 200, List.of(map("Tellalia", map("walkDetails", walks))));
        } else if (method.equals("GET") && name.equals("GetWalkRegister_v2") && seg.size() == 6) {
            if (!tapTokenOk(ex, st, seg.get(5))) return;
            if (verifyJwt(st, seg.get(4)) == null) {
                json(ex, 401, map("message", "access token not valid"));
                return;
            }
            String group = seg.get(2);
            List<Object> walkers = filter(list("walkers.json"), w -> str(w.get("@GroupCode")).equals(group));
            json(ex, 200, List.of(map("Tellalia", map("WalkRegister", walkers))));
        } else if (method.equals("POST") && name.equals("usage_log") && seg.size() == 7 && seg.get(2).equals("session")) {
            if (!tapTokenOk(ex, st, seg.get(3))) return;
            usageLog("session user=" + seg.get(5) + " date=" + seg.get(6));
            send(ex, 200, "application/json", new byte[0]);
        } else if (method.equals("POST") && name.equals("usage_log") && seg.size() == 9 && seg.get(2).equals("download")) {
            if (!tapTokenOk(ex, st, seg.get(3))) return;
            usageLog("download user=" + seg.get(5) + " route=" + seg.get(7) + " date=" + seg.get(8));
            send(ex, 200, "application/json", new byte[0]);
        } else {
            json(ex, 404, map("message", "no such service: " + ex.getRequestURI()));
        }
    }

    private boolean tapTokenOk(HttpExchange ex, Map<String, Object> st, String token) throws IOException {
        if (token.equals(str(st.get("tapApiToken")))) return true;
        json(ex, 401, map("message", "api token not valid"));
        return false;
    }

    private synchronized void usageLog(String line) throws IOException {
        Files.writeString(new File(data, "usage_log.txt").toPath(), Instant.now() + " " + line + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** GET /routes/{routeId}.geojson behind HTTP Digest authentication (RFC 7616, qop=auth, MD5). */
    private void routePath(HttpExchange ex, String file) throws IOException {
        Map<String, Object> st = settings();
        String realm = str(st.get("digestRealm"));
        Map<String, String> p = digestParams(ex.getRequestHeaders().getFirst("Authorization"));
        if (p == null || !digestOk(ex, st, realm, p)) {
            if (nonces.size() > 1000) nonces.clear();
            String nonce = hex(randomBytes(16));
            nonces.add(nonce);
            boolean stale = p != null && !nonces.contains(p.get("nonce"));
            ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"" + realm + "\", qop=\"auth\", algorithm=MD5, nonce=\""
                    + nonce + "\", opaque=\"" + hex(md5(realm.getBytes(StandardCharsets.UTF_8))) + "\"" + (stale ? ", stale=true" : ""));
            json(ex, 401, map("message", "authentication required"));
            return;
        }
        File path = new File(new File(data, "routes"), file);
        if (!file.endsWith(".geojson") || file.contains("/") || !path.isFile()) {
            json(ex, 404, map("message", "no such route: " + file));
            return;
        }
        send(ex, 200, "application/geo+json", Files.readAllBytes(path.toPath()));
    }

    private static Map<String, String> digestParams(String header) {
        if (header == null || !header.regionMatches(true, 0, "Digest ", 0, 7)) return null;
        Map<String, String> p = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]+))").matcher(header.substring(7));
        while (m.find()) p.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
        return p;
    }

    private boolean digestOk(HttpExchange ex, Map<String, Object> st, String realm, Map<String, String> p) {
        String user = str(st.get("digestUser")), uri = ex.getRequestURI().toString();
        if (!user.equals(p.get("username")) || !realm.equals(p.get("realm")) || !nonces.contains(p.get("nonce"))
                || !uri.equals(p.get("uri")) || !"auth".equals(p.get("qop"))
                || (p.get("algorithm") != null && !p.get("algorithm").equalsIgnoreCase("MD5"))) return false;
        String ha1 = md5hex(user + ":" + realm + ":" + str(st.get("digestPassword")));
        String ha2 = md5hex(ex.getRequestMethod() + ":" + uri);
        String expected = md5hex(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2);
        return expected.equalsIgnoreCase(p.get("response"));
    }

    /** POST /dev/walks: the walk register upload. */
    private void uploadRegister(HttpExchange ex) throws IOException {
        Map<String, Object> st = settings();
        byte[] body = ex.getRequestBody().readAllBytes();
        if (!str(st.get("registerAuthorisation")).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            json(ex, 401, map("message", "Unauthorized"));
            return;
        }
        if (!str(st.get("registerApiKey")).equals(ex.getRequestHeaders().getFirst("x-api-key"))) {
            json(ex, 403, map("message", "Forbidden"));
            return;
        }
        if (Boolean.TRUE.equals(st.get("refuseUploads"))) {
            json(ex, 503, map("message", "uploads are refused by the server's settings"));
            return;
        }
        Object register;
        try {
            register = Json.parse(new String(body, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            register = null;
        }
        if (!(register instanceof Map) || ((Map<?, ?>) register).get("walkId") == null) {
            json(ex, 400, map("message", "body is not a walk register"));
            return;
        }
        String name;
        synchronized (this) {
            File dir = new File(data, "uploads");
            dir.mkdirs();
            String[] old = dir.list();
            name = String.format("register-%03d.json", (old == null ? 0 : old.length) + 1);
            Files.write(new File(dir, name).toPath(), body);
        }
        json(ex, 200, map("message", "stored as " + name));
    }

    // ---- Contentful delivery API: /cms/spaces/{space}[/content_types|/entries|/assets] ----

    @SuppressWarnings("unchecked")
    private void cms(HttpExchange ex, List<String> seg) throws IOException {
        Map<String, Object> st = settings();
        Map<String, String> q = query(ex);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : q.get("access_token");
        if (!str(st.get("cmsToken")).equals(token)) {
            json(ex, 401, cmsError("AccessTokenInvalid", "The access token you sent could not be found or is invalid."));
            return;
        }
        if (seg.size() < 2 || !seg.get(0).equals("spaces") || !seg.get(1).equals(str(st.get("cmsSpace")))) {
            json(ex, 404, cmsError("NotFound", "The resource could not be found."));
            return;
        }
        Map<String, Object> cms = (Map<String, Object>) load("cms.json");
        String locale = str(cms.get("locale"));
        Map<String, Object> space = map("sys", map("type", "Link", "linkType", "Space", "id", seg.get(1)));
        Map<String, Object> types = (Map<String, Object>) cms.get("contentTypes");
        Map<String, Object> assets = (Map<String, Object>) cms.get("assets");
        String what = seg.size() == 2 ? "" : String.join("/", seg.subList(2, seg.size()));
        int skip = q.containsKey("skip") ? Integer.parseInt(q.get("skip")) : 0;
        int limit = q.containsKey("limit") ? Math.min(1000, Integer.parseInt(q.get("limit"))) : 100;
        String host = "http://" + ex.getRequestHeaders().getFirst("Host");

        if (what.isEmpty()) {
            json(ex, 200, map("sys", map("type", "Space", "id", seg.get(1)), "name", seg.get(1),
                    "locales", List.of(map("code", locale, "default", true, "name", locale, "fallbackCode", null))));
        } else if (what.equals("content_types")) {
            List<Object> items = new ArrayList<>();
            for (Map.Entry<String, Object> t : types.entrySet()) items.add(contentType(t.getKey(), (Map<String, Object>) t.getValue(), space));
            // Every content type is returned whatever skip and limit ask for, and the two values
            // are only echoed back; Contentful returns just the requested page.
            json(ex, 200, cmsArray(items, skip, limit, null));
        } else if (what.equals("assets")) {
            List<Object> items = new ArrayList<>();
            for (String id : assets.keySet()) items.add(asset(id, (Map<String, Object>) assets.get(id), space, locale, host));
            // As with content types, all assets come back in one reply and skip and limit are only
            // echoed, unlike Contentful, which pages the list.
            json(ex, 200, cmsArray(items, skip, limit, null));
        } else if (what.equals("entries")) {
            List<Object> items = new ArrayList<>();
            List<Object> included = new ArrayList<>();
            List<Object> chosen = filter((List<Object>) cms.get("entries"), e -> !q.containsKey("content_type") || str(e.get("contentType")).equals(q.get("content_type")));
            for (Object o : chosen.subList(Math.min(skip, chosen.size()), Math.min(skip + limit, chosen.size()))) {
                Map<String, Object> e = (Map<String, Object>) o;
                String type = str(e.get("contentType"));
                Map<String, Object> fieldTypes = (Map<String, Object>) ((Map<String, Object>) types.get(type)).get("fields");
                Map<String, Object> fields = new LinkedHashMap<>();
                for (Map.Entry<String, Object> f : ((Map<String, Object>) e.get("fields")).entrySet()) {
                    Object value = f.getValue();
                    if ("Asset".equals(fieldTypes.get(f.getKey()))) {
                        String id = str(value);
                        Map<String, Object> a = asset(id, (Map<String, Object>) assets.get(id), space, locale, host);
                        if (!included.contains(a)) included.add(a);
                        value = map("sys", map("type", "Link", "linkType", "Asset", "id", id));
                    }
                    fields.put(f.getKey(), value);
                }
                Map<String, Object> sys = sys(str(e.get("id")), "Entry", str(e.get("createdAt")), space, locale);
                sys.put("contentType", map("sys", map("type", "Link", "linkType", "ContentType", "id", type)));
                items.add(map("sys", sys, "fields", fields));
            }
            Map<String, Object> array = cmsArray(items, skip, limit, chosen.size());
            array.put("includes", map("Asset", included));
            json(ex, 200, array);
        } else {
            json(ex, 404, cmsError("NotFound", "The resource could not be found."));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> contentType(String id, Map<String, Object> type, Map<String, Object> space) {
        List<Object> fields = new ArrayList<>();
        for (Map.Entry<String, Object> f : ((Map<String, Object>) type.get("fields")).entrySet()) {
            Map<String, Object> field = map("id", f.getKey(), "name", f.getKey(), "type", f.getValue(),
                    "localized", false, "required", false, "disabled", false, "omitted", false);
            if ("Asset".equals(f.getValue())) {
                field.put("type", "Link");
                field.put("linkType", "Asset");
            }
            fields.add(field);
        }
        Map<String, Object> sys = map("space", space, "id", id, "type", "ContentType", "revision", 1);
        return map("sys", sys, "displayField", "title", "name", type.get("name"), "description", "", "fields", fields);
    }

    private Map<String, Object> asset(String id, Map<String, Object> a, Map<String, Object> space, String locale, String host) {
        if (a == null) throw new IllegalStateException("cms.json names no asset " + id);
        String file = str(a.get("file"));
        long size = new File(new File(data, "images"), file).length();
        Map<String, Object> fileField = map("url", host + "/images/" + file, "details", map("size", size),
                "fileName", file.substring(file.lastIndexOf('/') + 1), "contentType", mimeType(file));
        return map("sys", sys(id, "Asset", str(a.get("createdAt")), space, locale),
                "fields", map("title", a.get("title"), "description", "", "file", fileField));
    }

    private static Map<String, Object> sys(String id, String type, String createdAt, Map<String, Object> space, String locale) {
        return map("space", space, "id", id, "type", type, "createdAt", createdAt, "updatedAt", createdAt, "revision", 1, "locale", locale);
    }

    private static Map<String, Object> cmsArray(List<Object> items, int skip, int limit, Integer total) {
        return map("sys", map("type", "Array"), "total", total == null ? items.size() : total, "skip", skip, "limit", limit, "items", items);
    }

    private static Map<String, Object> cmsError(String id, String message) {
        return map("sys", map("type", "Error", "id", id), "message", message);
    }

    // ---- sign-in: POST /oauth/token ----

    @SuppressWarnings("unchecked")
    private void token(HttpExchange ex) throws IOException {
        Map<String, Object> st = settings();
        Map<String, Object> signin = (Map<String, Object>) load("signin.json");
        Object body;
        try {
            body = Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            body = null;
        }
        Map<String, Object> request = body instanceof Map ? (Map<String, Object>) body : Map.of();
        // The body's grant type, client secret, username and password are never looked at: the
        // reply depends only on signin.json, while Auth0 refuses a request whose credentials do
        // not match an account.
        if (Boolean.TRUE.equals(signin.get("refuse"))) {
            json(ex, 401, map("error", str(signin.get("error")), "error_description", str(signin.get("error_description"))));
            return;
        }
        Map<String, Object> account = (Map<String, Object>) signin.get("account");
        long now = Instant.now().getEpochSecond();
        long lifetime = ((Number) st.get("tokenLifetimeSeconds")).longValue();
        String issuer = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";

        Map<String, Object> id = map("iss", issuer, "sub", account.get("sub"), "aud", str(request.get("client_id")), "iat", now, "exp", now + lifetime);
        for (Map.Entry<String, Object> claim : account.entrySet()) {
            if (!claim.getKey().equals("sub")) id.put(CLAIMS + claim.getKey(), claim.getValue());
        }
        String audience = request.get("audience") == null ? issuer + "api/" : str(request.get("audience"));
        Map<String, Object> access = map("iss", issuer, "sub", account.get("sub"), "aud", audience, "iat", now, "exp", now + lifetime,
                "scope", request.get("scope") == null ? "openid profile" : str(request.get("scope")));
        json(ex, 200, map("id_token", jwt(st, id), "access_token", jwt(st, access), "refresh_token", hex(randomBytes(24)),
                "token_type", "Bearer", "expires_in", lifetime));
    }

    private static String jwt(Map<String, Object> st, Map<String, Object> claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String signed = b64.encodeToString(Json.write(map("alg", "HS256", "typ", "JWT")).getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(Json.write(claims).getBytes(StandardCharsets.UTF_8));
        return signed + "." + b64.encodeToString(hmac(st, signed));
    }

    /** The claims of a token this server signed and that has not expired, else null. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> verifyJwt(Map<String, Object> st, String token) {
        String[] parts = token.split("\\.");
        if (parts.length != 3) return null;
        try {
            byte[] signature = Base64.getUrlDecoder().decode(parts[2]);
            if (!MessageDigest.isEqual(signature, hmac(st, parts[0] + "." + parts[1]))) return null;
            Map<String, Object> claims = (Map<String, Object>) Json.parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            return claims.get("exp") instanceof Number && ((Number) claims.get("exp")).longValue() > Instant.now().getEpochSecond() ? claims : null;
        } catch (IllegalArgumentException | ClassCastException e) {
            return null;
        }
    }

    private static byte[] hmac(Map<String, Object> st, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(str(st.get("jwtSecret")).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- S3: PUT /s3/{bucket}/{key} and PUT /s3/{bucket}/{key}?acl ----

    private void s3Put(HttpExchange ex, String bucket, String key) throws IOException {
        Map<String, Object> st = settings();
        byte[] body = ex.getRequestBody().readAllBytes();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any Authorization header that contains the configured access key passes, whatever its
        // signature; S3 itself also recomputes and checks the request's SigV4 signature.
        if (auth == null || !auth.contains(str(st.get("s3AccessKey")))) {
            s3Error(ex, 403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records.");
            return;
        }
        File root = new File(data, "s3");
        File object = new File(new File(root, bucket), key);
        if (!object.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            s3Error(ex, 400, "InvalidArgument", "Bad key");
            return;
        }
        // An ACL request changes nothing here and only answers whether the object exists, while S3
        // applies the ACL carried in the request.
        if (query(ex).containsKey("acl")) {
            if (object.isFile()) send(ex, 200, "application/xml", new byte[0]);
            else s3Error(ex, 404, "NoSuchKey", "The specified key does not exist.");
            return;
        }
        String encoding = String.valueOf(ex.getRequestHeaders().getFirst("Content-Encoding"));
        String sha = String.valueOf(ex.getRequestHeaders().getFirst("x-amz-content-sha256"));
        if (encoding.contains("aws-chunked") || sha.startsWith("STREAMING-")) body = decodeAwsChunked(body);
        String contentMd5 = ex.getRequestHeaders().getFirst("Content-MD5");
        if (contentMd5 != null && !Arrays.equals(Base64.getDecoder().decode(contentMd5.trim()), md5(body))) {
            s3Error(ex, 400, "BadDigest", "The Content-MD5 you specified did not match what we received.");
            return;
        }
        object.getParentFile().mkdirs();
        Files.write(object.toPath(), body);
        ex.getResponseHeaders().add("ETag", "\"" + hex(md5(body)) + "\"");
        send(ex, 200, "application/xml", new byte[0]);
    }

    /** Strips the "size;chunk-signature=...\r\n data \r\n" framing of a SigV4 streaming upload. */
    private static byte[] decodeAwsChunked(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int p = 0;
        while (p < in.length) {
            int eol = p;
            while (eol + 1 < in.length && !(in[eol] == '\r' && in[eol + 1] == '\n')) eol++;
            // Only the hexadecimal size before the first semicolon is read; the chunk signature is
            // dropped without being checked, whereas S3 verifies the signature of every chunk.
            int size = Integer.parseInt(new String(in, p, eol - p, StandardCharsets.US_ASCII).split(";")[0].trim(), 16);
            p = eol + 2;
            if (size == 0) break;
            out.write(in, p, size);
            p += size + 2;
        }
        return out.toByteArray();
    }

    private void s3Error(HttpExchange ex, int status, String code, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + hex(randomBytes(8)) + "</RequestId></Error>";
        send(ex, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    // ---- images and map styles: GET /images/{path}, GET /styles/{path} ----

    private void staticFile(HttpExchange ex, String folder, String path) throws IOException {
        File root = new File(data, folder);
        File file = new File(root, path);
        if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            json(ex, 404, map("message", "no such file: " + folder + "/" + path));
            return;
        }
        send(ex, 200, mimeType(path), Files.readAllBytes(file.toPath()));
    }

    private static String mimeType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }

    // ---- helpers ----

    @SuppressWarnings("unchecked")
    private Map<String, Object> settings() throws IOException {
        return (Map<String, Object>) load("settings.json");
    }

    private Object load(String name) throws IOException {
        return Json.parse(Files.readString(new File(data, name).toPath(), StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private List<Object> list(String name) throws IOException {
        return (List<Object>) load(name);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> filter(List<Object> records, Predicate<Map<String, Object>> keep) {
        List<Object> out = new ArrayList<>();
        for (Object r : records) if (keep.test((Map<String, Object>) r)) out.add(r);
        return out;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    private void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (verbose) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static byte[] md5(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5hex(String text) {
        return hex(md5(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(String.format("%02x", x));
        return b.toString();
    }
}
