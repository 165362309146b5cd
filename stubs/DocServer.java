/*
 * DocServer: a small working stand-in for the document web server the app talks to.
 * It serves real files from a local folder, answering as the client's net/WSCommands.java
 * asks and its xml/*.java read. JDK only, one file, run without compiling:
 *
 *   java stubs/DocServer.java <folder> [port] [user] [password] [<keystore.p12> <storepass>]
 *
 *   folder    every sub-folder whose name does not start with '.' is one share (created if missing)
 *   port      default 8088; 0 picks a free port
 *   user      default demo
 *   password  default demo
 *   keystore  optional PKCS12 keystore (e.g. made by: keytool -genkeypair -keyalg RSA
 *             -storetype PKCS12 -keystore k.p12 -storepass secret -dname CN=localhost);
 *             when given, the server speaks HTTPS instead of HTTP. The key password must equal
 *             the store password (keytool's default for PKCS12).
 *
 * It listens on 127.0.0.1 only and prints one line to stdout:
 *   DocServer listening on http://127.0.0.1:<port>      (https://... with a keystore)
 *
 * Files the server reads itself (never listed as items, never a share):
 *   <folder>/<share>/.synclist  one share-relative path a line (e.g. Reports/2024); sent as the
 *                               share's <sync> entries; hidden from list and search.
 *   <folder>/<share>/.share     the share's settings, one a line: "comment <text>" sends that
 *                               comment; no-download, no-preview, no-search and no-upload each
 *                               send that right switched off. Hidden like .synclist.
 *   <folder>/.expire            test hook: if this file exists, the next request deletes it and
 *                               drops every session, so old wosids answer 403 (client re-login).
 *   <folder>/.uploads/          staging area for partial uploads (created on demand).
 * The sync file: blank lines are skipped, outer '/' removed; entries are sent as written.
 * labelData answers a fixed set of seven colour labels; items carry label 0 (no label).
 * Sessions otherwise expire after 30 minutes idle (a loginData that is never used: 5 minutes).
 * File names are read and written as the JVM's file-name encoding: run it in a UTF-8 locale
 * (e.g. LANG=C.UTF-8) so that non-ASCII names work; otherwise it warns on stderr at start.
 *
 * Requests (GET .../app/webshare.woa/wa/WSDownloadManagerDirectAction/<cmd>?..., parameters hex
 * of UTF-8 as the client sends them; POST .../app/webshare.woa/WSMupload?wosid=...):
 *   loginData, login, sharepoints, labelData, list, stat, search, previewImage, download, upload.
 * Every non-200 answer carries <error>text</error>. 401 only for a failed login; 403 only for an
 * unknown or expired wosid.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * handle dispatches on the path suffix after honouring the expire hook, and turns a Fail or other
 * exception into an XML error only if no response has started. loginData stores a session holding
 * a fresh challenge; login consumes it once and accepts only an RSA-decrypted block equal to that
 * challenge followed by the password, after which auth refreshes its idle clock. Paths are
 * accepted only while their real path stays inside the share. Uploads write the ZIP entry to a
 * staging file keyed by share, path and uploadID, truncated to the sent offset, then move it into
 * place.
 */
public class DocServer {
    static final String CMD_PATH = "/webshare.woa/wa/WSDownloadManagerDirectAction/";
    static final String UPLOAD_PATH = "/webshare.woa/WSMupload";
    static final String SYNC_FILE = ".synclist", SHARE_FILE = ".share";
    static final long IDLE_MS = 30 * 60 * 1000L, PENDING_MS = 5 * 60 * 1000L;
    static final String[][] LABELS = { { "1", "Red", "#FF3B30" }, { "2", "Orange", "#FF9500" },
            { "3", "Yellow", "#FFCC00" }, { "4", "Green", "#34C759" }, { "5", "Blue", "#007AFF" },
            { "6", "Purple", "#AF52DE" }, { "7", "Gray", "#8E8E93" } };

    /** An answer other than 200: status plus the text of the error element. */
    static class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String text) {
            super(text);
            this.status = status;
        }
    }

    static class Session {
        final byte[] challenge;
        final long created = System.currentTimeMillis();
        volatile long last = created;
        volatile boolean auth;
        boolean used;

        Session(byte[] challenge) {
            this.challenge = challenge;
        }
    }

    final Path root;
    final String user;
    final byte[] password;
    final KeyPair keys;
    final SecureRandom rnd = new SecureRandom();
    final Map<String, Session> sessions = new ConcurrentHashMap<>();

    DocServer(Path root, String user, String password) throws Exception {
        this.root = root;
        this.user = user;
        this.password = password.getBytes(StandardCharsets.UTF_8);
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        keys = kpg.generateKeyPair();
    }

    public static void main(String[] a) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (a.length < 1 || a.length == 5 || a.length > 6) {
            System.err.println("usage: java DocServer.java <folder> [port] [user] [password] [<keystore.p12> <storepass>]");
            System.exit(2);
        }
        Path root = Paths.get(a[0]).toAbsolutePath().normalize();
        Files.createDirectories(root);
        int port = a.length > 1 ? Integer.parseInt(a[1]) : 8088;
        DocServer ds = new DocServer(root.toRealPath(), a.length > 2 ? a[2] : "demo", a.length > 3 ? a[3] : "demo");

        InetSocketAddress addr = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
        HttpServer server;
        String scheme = "http";
        if (a.length == 6) {
            char[] pw = a[5].toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Paths.get(a[4]))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer hs = HttpsServer.create(addr, 50);
            hs.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = hs;
            scheme = "https";
        } else {
            server = HttpServer.create(addr, 50);
        }
        server.createContext("/", ds::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        if (!"UTF-8".equalsIgnoreCase(System.getProperty("sun.jnu.encoding")))
            System.err.println("DocServer: warning: file names are not UTF-8 here, set LANG=C.UTF-8");
        System.out.println("DocServer listening on " + scheme + "://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    // ------------------------------------------------------------------ dispatch

    void handle(HttpExchange ex) {
        try {
            try {
                if (Files.deleteIfExists(root.resolve(".expire")))
                    sessions.clear();
                String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                int i = path.indexOf(CMD_PATH);
                if (path.endsWith(UPLOAD_PATH)) {
                    if (!"POST".equals(ex.getRequestMethod()))
                        throw new Fail(405, "upload needs POST");
                    upload(ex, q);
                } else if (i >= 0) {
                    switch (path.substring(i + CMD_PATH.length())) {
                        case "loginData": loginData(ex, q); break;
                        case "login": login(ex, q); break;
                        case "sharepoints": auth(q); sendXml(ex, 200, shareList()); break;
                        case "labelData": auth(q); sendXml(ex, 200, labels()); break;
                        case "list": list(ex, q); break;
                        case "stat": stat(ex, q); break;
                        case "search": search(ex, q); break;
                        case "previewImage": preview(ex, q); break;
                        case "download": download(ex, q); break;
                        default: throw new Fail(404, "unknown command");
                    }
                } else {
                    throw new Fail(404, "unknown request");
                }
            } catch (Fail f) {
                if (ex.getResponseCode() == -1) {
                    drain(ex);
                    sendXml(ex, f.status, "<error>" + esc(f.getMessage()) + "</error>");
                }
            } catch (Exception e) {
                if (ex.getResponseCode() == -1) {
                    System.err.println("DocServer: " + e);
                    drain(ex);
                    sendXml(ex, 500, "<error>" + esc(String.valueOf(e)) + "</error>");
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    static void drain(HttpExchange ex) {
        try {
            ex.getRequestBody().transferTo(OutputStream.nullOutputStream());
        } catch (IOException e) {
            // nothing to drain any more
        }
    }

    static void sendXml(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    // ------------------------------------------------------------------ parameters

    /** Splits the raw query on '&' and the first '='; values stay as sent (no URL decoding). */
    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                m.putIfAbsent(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        return m;
    }

    static byte[] unhex(String s, String name) throws Fail {
        if (s.length() % 2 != 0)
            throw new Fail(400, "bad parameter " + name);
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16), lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
                throw new Fail(400, "bad parameter " + name);
            b[i] = (byte) (hi << 4 | lo);
        }
        return b;
    }

    /** A hex(UTF-8) parameter as text, or null when absent. */
    static String hex(Map<String, String> q, String name) throws Fail {
        String v = q.get(name);
        if (v == null)
            return null;
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(unhex(v, name))).toString();
        } catch (CharacterCodingException e) {
            throw new Fail(400, "bad parameter " + name);
        }
    }

    /** A hex-encoded decimal parameter, or def when absent or empty. */
    static long num(Map<String, String> q, String name, long def) throws Fail {
        String v = hex(q, name);
        if (v == null || v.isEmpty())
            return def;
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "bad parameter " + name);
        }
    }

    // ------------------------------------------------------------------ sessions and login

    /** Client: WSCommands.java:94-98, 525-527; parsed by xml/LoginData.java:38-83. */
    void loginData(HttpExchange ex, Map<String, String> q) throws Exception {
        hex(q, "host"); // any file server name is accepted, but it must be well-formed
        long now = System.currentTimeMillis();
        sessions.values().removeIf(s -> expired(s, now));
        byte[] challenge = new byte[16];
        rnd.nextBytes(challenge);
        String wosid = randomId();
        sessions.put(wosid, new Session(challenge));
        RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
        sendXml(ex, 200, "<login-data><servertime>" + now / 1000 + "</servertime><key>"
                + pub.getModulus().toString(16) + "</key><exponent>" + pub.getPublicExponent()
                + "</exponent><wosid>" + wosid + "</wosid><challenge>" + toHex(challenge)
                + "</challenge></login-data>");
    }

    /** Client: WSCommands.java:100-111, 529-531, 663-721 (PKCS#1 v1.5 block of challenge+password);
     *  401 handling BaseRequest.java:232-241. */
    void login(HttpExchange ex, Map<String, String> q) throws Exception {
        String wosid = q.get("wosid");
        Session s = wosid == null ? null : sessions.get(wosid);
        String u = hex(q, "user");
        String passHex = q.get("pass");
        if (u == null || passHex == null)
            throw new Fail(400, "user and pass are required");
        byte[] block = unhex(passHex, "pass");
        if (s == null || expired(s, System.currentTimeMillis()))
            throw new Fail(403, "session expired");
        synchronized (s) { // the challenge is good for one try only
            if (s.used)
                throw new Fail(403, "session expired");
            s.used = true;
        }
        byte[] m = null;
        int k = (((RSAPublicKey) keys.getPublic()).getModulus().bitLength() + 7) / 8;
        if (block.length <= k) {
            byte[] c = new byte[k];
            System.arraycopy(block, 0, c, k - block.length, block.length);
            try {
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
                m = rsa.doFinal(c);
            } catch (GeneralSecurityException e) {
                m = null;
            }
        }
        byte[] ch = s.challenge;
        boolean ok = m != null && m.length >= ch.length
                && MessageDigest.isEqual(Arrays.copyOf(m, ch.length), ch)
                & MessageDigest.isEqual(Arrays.copyOfRange(m, Math.min(ch.length, m.length), m.length), password)
                & user.equals(u);
        if (!ok) {
            sessions.remove(wosid);
            throw new Fail(401, "wrong user or password");
        }
        s.last = System.currentTimeMillis();
        s.auth = true;
        sendXml(ex, 200, shareList());
    }

    static boolean expired(Session s, long now) {
        return s.auth ? now - s.last > IDLE_MS : now - s.created > PENDING_MS;
    }

    /** 403 makes the client drop the session and log in once more: BaseRequest.java:254-266. */
    void auth(Map<String, String> q) throws Fail {
        String wosid = q.get("wosid");
        Session s = wosid == null ? null : sessions.get(wosid);
        long now = System.currentTimeMillis();
        if (s == null || !s.auth || expired(s, now)) {
            if (s != null && s.auth)
                sessions.remove(wosid);
            throw new Fail(403, "session expired");
        }
        s.last = now;
    }

    String randomId() {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 24; i++)
            sb.append(abc.charAt(rnd.nextInt(abc.length())));
        return sb.toString();
    }

    // ------------------------------------------------------------------ shares and labels

    /** Answer of login and sharepoints (WSCommands.java:110, 119-121), read by xml/SharepointList.java
     *  (SyncTask.java:202 reads the sync list). */
    String shareList() throws IOException {
        StringBuilder x = new StringBuilder("<sharepoints>\n");
        List<String> names = new ArrayList<>();
        try (Stream<Path> s = Files.list(root)) {
            s.filter(Files::isDirectory).map(p -> p.getFileName().toString())
                    .filter(n -> !n.startsWith(".") && xmlOk(n)).forEach(names::add);
        }
        Collections.sort(names);
        for (String n : names) {
            Path dir = root.resolve(n), settings = dir.resolve(SHARE_FILE);
            List<String> set = Files.isRegularFile(settings)
                    ? Files.readAllLines(settings, StandardCharsets.UTF_8) : List.of();
            x.append("<sharepoint name=\"").append(esc(n)).append("\" volume=\"").append(esc(n))
                    .append("\" allow-download=\"").append(set.contains("no-download") ? 0 : 1)
                    .append("\" allow-rename=\"0\" allow-upload=\"")
                    .append(Files.isWritable(dir) && !set.contains("no-upload") ? 1 : 0)
                    .append("\" spotlight-search=\"").append(set.contains("no-search") ? 0 : 1)
                    .append("\" allow-preview=\"").append(set.contains("no-preview") ? 0 : 1)
                    .append("\" layouts-only=\"0\">");
            for (String line : set)
                if (line.startsWith("comment ") && xmlOk(line))
                    x.append("<comment>").append(esc(line.substring(8).strip())).append("</comment>");
            Path sync = dir.resolve(SYNC_FILE);
            if (Files.isRegularFile(sync))
                for (String line : Files.readAllLines(sync, StandardCharsets.UTF_8)) {
                    String e = line.strip().replaceAll("^/+|/+$", "");
                    if (!e.isEmpty() && xmlOk(e))
                        x.append("<sync>").append(esc(e)).append("</sync>");
                }
            x.append("</sharepoint>\n");
        }
        return x.append("</sharepoints>").toString();
    }

    /** Read by xml/LabelList.java:32-70 and xml/Label.java:41-58: a fixed set of colour labels. */
    static String labels() {
        StringBuilder x = new StringBuilder("<label-data>\n");
        for (String[] l : LABELS)
            x.append("<label id=\"").append(l[0]).append("\" name=\"").append(l[1]).append("\" color=\"")
                    .append(l[2]).append("\"/>\n");
        return x.append("</label-data>").toString();
    }

    // ------------------------------------------------------------------ paths

    /** The folder of a share; 404 when there is none of that name. */
    Path share(String name) throws Fail, IOException {
        if (name == null || name.isEmpty() || name.startsWith(".") || name.contains("/") || name.contains("\0")
                || !Files.isDirectory(root.resolve(name)))
            throw new Fail(404, "no such share");
        return root.resolve(name).toRealPath();
    }

    /** "", "/", null mean the share root; otherwise "a/b" without outer or double slashes. */
    static String norm(String path) throws Fail {
        StringBuilder sb = new StringBuilder();
        if (path != null)
            for (String c : path.split("/")) {
                if (c.isEmpty())
                    continue;
                if (!component(c))
                    throw new Fail(400, "bad path");
                if (sb.length() > 0)
                    sb.append('/');
                sb.append(c);
            }
        return sb.toString();
    }

    static boolean component(String c) {
        return c != null && !c.isEmpty() && !c.equals(".") && !c.equals("..") && !c.contains("/") && !c.contains("\0");
    }

    static String join(String rel, String name) {
        return rel.isEmpty() ? name : rel + "/" + name;
    }

    /** An existing entry of the share at the normalized relative path; 404 if missing or outside. */
    static Path under(Path share, String rel) throws Fail {
        Path p = share;
        for (String c : rel.split("/"))
            if (!c.isEmpty())
                p = p.resolve(c);
        try {
            if (Files.exists(p) && p.toRealPath().startsWith(share) && !hidden(share, p))
                return p;
        } catch (IOException e) {
            // treated as missing
        }
        throw new Fail(404, "not found: " + (rel.isEmpty() ? "/" : rel));
    }

    static boolean hidden(Path share, Path p) {
        String name = p.getFileName().toString();
        return p.getParent() != null && p.getParent().equals(share) && (name.equals(SYNC_FILE) || name.equals(SHARE_FILE));
    }

    /** The name can be written into XML 1.0 and is valid Unicode. */
    static boolean xmlOk(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == 0xFFFD || c == 0xFFFE || c == 0xFFFF)
                return false;
            if (Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1)))
                i++;
            else if (Character.isSurrogate(c))
                return false;
        }
        return true;
    }

    static String esc(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default:
                    if (c < 0x20 && c != '\t' && c != '\n' && c != '\r')
                        sb.append('?');
                    else
                        sb.append(c);
            }
        }
        return sb.toString();
    }

    static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(Character.forDigit(x >> 4 & 15, 16)).append(Character.forDigit(x & 15, 16));
        return sb.toString();
    }

    static long sec(long ms) {
        return Math.floorDiv(ms, 1000) * 1000;
    }

    // ------------------------------------------------------------------ items

    /** One item element with the attributes xml/FileItem.java:188-248 reads. */
    static void item(StringBuilder x, String id, Path p) throws IOException {
        PosixFileAttributes a = Files.readAttributes(p, PosixFileAttributes.class);
        boolean dir = a.isDirectory();
        int mode = Files.isReadable(p) ? (Files.isWritable(p) ? 2 : 1) : 0;
        long size = dir ? 0 : a.size();
        x.append("<item id=\"").append(esc(id)).append("\" file-id=\"").append(fileId(p, a))
                .append("\" size=\"").append(size).append("\" data-size=\"").append(size)
                .append("\" modified=\"").append(sec(a.lastModifiedTime().toMillis()))
                .append("\" created=\"").append(sec(a.creationTime().toMillis()))
                .append("\" file-mode=\"").append(dir ? 'd' : '-').append(PosixFilePermissions.toString(a.permissions()))
                .append("\" mode=\"").append(mode)
                .append("\" file-owner=\"").append(esc(a.owner().getName()))
                .append("\" file-group=\"").append(esc(a.group().getName()))
                .append("\" label=\"0\"/>\n");
    }

    static long fileId(Path p, BasicFileAttributes a) {
        try {
            return ((Number) Files.getAttribute(p, "unix:ino")).longValue();
        } catch (Exception e) {
            Object k = a.fileKey();
            return k == null ? 0 : k.hashCode() & 0x7fffffffL;
        }
    }

    /** Client: WSCommands.java:533-545; parsed by xml/Directory.java:51-110; 404 handled by
     *  DirectoryRequest.java:90-118. */
    void list(HttpExchange ex, Map<String, String> q) throws Exception {
        auth(q);
        String shareName = hex(q, "share");
        Path share = share(shareName);
        String rel = norm(hex(q, "path"));
        Path dir = under(share, rel);
        if (!Files.isDirectory(dir))
            throw new Fail(404, "not a folder: " + rel);
        StringBuilder x = new StringBuilder();
        x.append("<dir id=\"").append(rel.isEmpty() ? 0 : fileId(dir, Files.readAttributes(dir, BasicFileAttributes.class)))
                .append("\" sharepoint=\"").append(esc(shareName)).append("\" path=\"")
                .append(esc(rel.isEmpty() ? "/" : rel)).append("\">\n");
        List<Path> children = new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            s.forEach(children::add);
        } catch (IOException e) {
            throw new Fail(404, "folder not accessible: " + rel);
        }
        Collections.sort(children);
        for (Path c : children)
            if (visible(share, c))
                item(x, c.getFileName().toString(), c);
        sendXml(ex, 200, x.append("</dir>").toString());
    }

    /** Listed: a valid name, not the sync or share file, resolvable and inside the share. */
    static boolean visible(Path share, Path p) {
        try {
            return xmlOk(p.getFileName().toString()) && !hidden(share, p) && p.toRealPath().startsWith(share);
        } catch (IOException e) {
            return false;
        }
    }

    /** Client: WSCommands.java:555-565, used by DownloadRequest.java:198 and UploadRequest.java:132-143;
     *  read by xml/Stat.java; a staged partial upload when the item is an uploadID. */
    void stat(HttpExchange ex, Map<String, String> q) throws Exception {
        auth(q);
        String shareName = hex(q, "share");
        Path share = share(shareName);
        String rel = norm(hex(q, "path"));
        String item = hex(q, "item");
        if (!component(item))
            throw new Fail(400, "bad item");
        StringBuilder x = new StringBuilder();
        Path p;
        try {
            p = under(share, join(rel, item));
        } catch (Fail f) {
            p = staging(shareName, rel, item); // a partial upload
            if (!Files.isRegularFile(p))
                throw f;
        }
        item(x, item, p);
        sendXml(ex, 200, x.toString());
    }

    /** Client: WSCommands.java:593-621; parsed by xml/SearchResult.java:61-103. */
    void search(HttpExchange ex, Map<String, String> q) throws Exception {
        auth(q);
        Path share = share(hex(q, "share"));
        Path start = under(share, norm(hex(q, "path")));
        String text = hex(q, "q");
        long max = num(q, "max", 50), offset = num(q, "offset", 0);
        if (max <= 0)
            max = 50;
        if (offset < 0)
            offset = 0;
        String needle = text == null ? "" : text.toLowerCase(Locale.ROOT);
        TreeMap<String, Path> hits = new TreeMap<>();
        if (!needle.isEmpty() && Files.isDirectory(start)) {
            Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
                FileVisitResult visit(Path p) {
                    if (!visible(share, p))
                        return FileVisitResult.SKIP_SUBTREE;
                    if (p.getFileName().toString().toLowerCase(Locale.ROOT).contains(needle))
                        hits.put(share.relativize(p).toString(), p);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes a) {
                    return d.equals(start) ? FileVisitResult.CONTINUE : visit(d);
                }

                @Override
                public FileVisitResult visitFile(Path f, BasicFileAttributes a) {
                    visit(f);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path f, IOException e) {
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        StringBuilder items = new StringBuilder();
        long i = 0;
        for (Map.Entry<String, Path> h : hits.entrySet()) {
            if (i >= offset && i < offset + max) {
                try {
                    item(items, h.getKey(), h.getValue());
                } catch (IOException e) {
                    // vanished meanwhile
                }
            }
            i++;
        }
        sendXml(ex, 200, "<search-results status=\"" + (hits.size() > offset + max ? 1 : 0) + "\">\n" + items
                + "</search-results>");
    }

    // ------------------------------------------------------------------ preview and download

    /** Client: WSCommands.java:567-591, PreviewRequest.java:45-52; raw bytes read by
     *  xml/PreviewImage.java:165-174; "file is not an image" checked at WSCommands.java:451-454. */
    void preview(HttpExchange ex, Map<String, String> q) throws Exception {
        auth(q);
        Path share = share(hex(q, "share"));
        String rel = norm(hex(q, "path"));
        String item = hex(q, "item");
        if (item == null || item.isEmpty()) { // whole path sent as path: its last part is the item
            int cut = rel.lastIndexOf('/');
            item = rel.substring(cut + 1);
            rel = cut < 0 ? "" : rel.substring(0, cut);
        }
        if (!component(item))
            throw new Fail(404, "no item");
        Path f = under(share, join(rel, item));
        int h = (int) num(q, "res", 0), w = (int) num(q, "xres", 0);
        if (h <= 0)
            h = 1024;
        if (w <= 0)
            w = 1024;
        BufferedImage img = null;
        if (Files.isRegularFile(f)) {
            try {
                img = ImageIO.read(f.toFile());
            } catch (Exception e) {
                img = null;
            }
        }
        if (img == null || img.getWidth() <= 0 || img.getHeight() <= 0)
            throw new Fail(415, "file is not an image");
        double scale = Math.min(1.0, Math.min((double) w / img.getWidth(), (double) h / img.getHeight()));
        int nw = Math.max(1, (int) Math.round(img.getWidth() * scale));
        int nh = Math.max(1, (int) Math.round(img.getHeight() * scale));
        BufferedImage out = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, nw, nh);
        g.drawImage(img, 0, 0, nw, nh, null);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        if (!ImageIO.write(out, "jpg", jpeg))
            throw new Fail(500, "no JPEG writer");
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        ex.sendResponseHeaders(200, jpeg.size());
        try (OutputStream os = ex.getResponseBody()) {
            jpeg.writeTo(os);
        }
    }

    /** Client: WSCommands.java:627-649; ZIP read by xml/Download.java:52-119 (entry named as item,
     *  data from offset); 410 handled by DownloadRequest.java:191-221. */
    void download(HttpExchange ex, Map<String, String> q) throws Exception {
        auth(q);
        Path share = share(hex(q, "share"));
        String rel = norm(hex(q, "path"));
        String item = hex(q, "item");
        if (!component(item))
            throw new Fail(400, "bad item");
        Path f = under(share, join(rel, item));
        if (!Files.isRegularFile(f))
            throw new Fail(404, "not a file: " + item);
        long offset = Math.max(0, num(q, "offset", 0));
        long mtime = Files.getLastModifiedTime(f).toMillis();
        String mod = q.get("modified");
        if (mod != null) {
            long m;
            try {
                m = Long.parseLong(mod);
            } catch (NumberFormatException e) {
                throw new Fail(400, "bad parameter modified");
            }
            if (Math.floorDiv(m, 1000) != Math.floorDiv(mtime, 1000))
                throw new Fail(410, "file changed");
        }
        if (offset > Files.size(f))
            throw new Fail(410, "file changed");
        try (InputStream in = Files.newInputStream(f)) {
            in.skipNBytes(offset);
            ex.getResponseHeaders().set("Content-Type", "application/zip");
            ex.sendResponseHeaders(200, 0);
            try (ZipOutputStream zip = new ZipOutputStream(ex.getResponseBody(), StandardCharsets.UTF_8)) {
                zip.setLevel(Deflater.BEST_SPEED);
                ZipEntry e = new ZipEntry(item);
                e.setTime(mtime);
                zip.putNextEntry(e);
                in.transferTo(zip);
                zip.closeEntry();
            }
        }
    }

    // ------------------------------------------------------------------ upload

    Path staging(String share, String rel, String uploadId) throws Exception {
        byte[] key = (share + "\0" + rel + "\0" + uploadId).getBytes(StandardCharsets.UTF_8);
        return root.resolve(".uploads").resolve(toHex(MessageDigest.getInstance("SHA-256").digest(key)));
    }

    /** Client: WSCommands.java:192-402 and xml/Upload.java:80-185: multipart fields share, path, offset,
     *  uploadID, then one ZIP entry named with ^2f turned into ^3a. */
    void upload(HttpExchange ex, Map<String, String> q) throws Exception {
        auth(q);
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        int b = ct == null ? -1 : ct.indexOf("boundary=");
        if (b < 0)
            throw new Fail(400, "multipart boundary missing");
        String boundary = ct.substring(b + 9).split(";")[0].trim().replace("\"", "");
        Multipart mp = new Multipart(ex.getRequestBody(), boundary);
        Map<String, String> fields = new HashMap<>();
        while (mp.next()) {
            if ("uploadfile".equals(mp.name)) {
                receive(ex, fields, mp.part);
                return;
            }
            fields.put(mp.name, new String(mp.part.readNBytes(65536), StandardCharsets.UTF_8));
        }
        throw new Fail(400, "no uploadfile");
    }

    void receive(HttpExchange ex, Map<String, String> fields, InputStream part) throws Exception {
        String shareName = fields.get("share");
        Path share = share(shareName);
        String rel = norm(fields.get("path"));
        Path dir = under(share, rel);
        if (!Files.isDirectory(dir))
            throw new Fail(404, "not a folder: " + rel);
        String id = fields.get("uploadID");
        if (!component(id))
            throw new Fail(400, "bad uploadID");
        Long offset = null;
        if (fields.get("offset") != null) {
            try {
                offset = Long.parseLong(fields.get("offset").trim());
            } catch (NumberFormatException e) {
                throw new Fail(400, "bad offset");
            }
        }
        ZipInputStream zin = new ZipInputStream(part, StandardCharsets.UTF_8);
        ZipEntry entry = zin.getNextEntry();
        if (entry == null)
            throw new Fail(400, "no file in upload");
        String name = entry.getName().replace("^3a", "^2f").replace("^3A", "^2f");
        if (!component(name) || !xmlOk(name))
            throw new Fail(400, "bad file name");
        Path stage = staging(shareName, rel, id);
        Files.createDirectories(stage.getParent());
        if (offset != null && (offset < 0 || !Files.exists(stage) || Files.size(stage) < offset))
            throw new Fail(409, "upload offset does not match the received data");
        try (FileChannel ch = FileChannel.open(stage, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            ch.truncate(offset == null ? 0 : offset);
            ch.position(ch.size());
            byte[] buf = new byte[65536];
            int n;
            try {
                while ((n = zin.read(buf)) > 0) {
                    ByteBuffer bb = ByteBuffer.wrap(buf, 0, n);
                    while (bb.hasRemaining())
                        ch.write(bb);
                }
            } catch (IOException e) { // the client stopped: keep what came for a later resume
                throw new Fail(400, "upload incomplete, " + ch.size() + " bytes kept");
            }
        }
        Path target = dir.resolve(name);
        if (Files.isDirectory(target))
            throw new Fail(409, "a folder of that name exists");
        drain(ex);
        Files.move(stage, target, StandardCopyOption.REPLACE_EXISTING);
        sendXml(ex, 200, "<upload name=\"" + esc(name) + "\" size=\"" + Files.size(target) + "\"/>");
    }

    /** Streaming multipart/form-data reader: parts are delimited by CRLF "--" boundary. */
    static class Multipart {
        final InputStream in;
        final byte[] delim, buf = new byte[1 << 16];
        int pos, lim;
        boolean eof;
        String name;
        Part part = new Part();

        Multipart(InputStream in, String boundary) {
            this.in = in;
            delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            buf[0] = '\r'; // the first boundary has no CRLF before it
            buf[1] = '\n';
            lim = 2;
        }

        boolean fill() throws IOException {
            if (eof)
                return false;
            System.arraycopy(buf, pos, buf, 0, lim - pos);
            lim -= pos;
            pos = 0;
            int n = in.read(buf, lim, buf.length - lim);
            if (n < 0) {
                eof = true;
                return false;
            }
            lim += n;
            return true;
        }

        int find() {
            outer:
            for (int i = pos; i + delim.length <= lim; i++) {
                for (int j = 0; j < delim.length; j++)
                    if (buf[i + j] != delim[j])
                        continue outer;
                return i;
            }
            return -1;
        }

        String line() throws IOException, Fail {
            while (true) {
                for (int i = pos; i + 1 < lim; i++)
                    if (buf[i] == '\r' && buf[i + 1] == '\n') {
                        String s = new String(buf, pos, i - pos, StandardCharsets.UTF_8);
                        pos = i + 2;
                        return s;
                    }
                if (lim - pos >= buf.length)
                    throw new Fail(400, "multipart header too long");
                if (!fill())
                    throw new EOFException();
            }
        }

        /** Skips the rest of the current part; true and name set if another part follows. */
        boolean next() throws IOException, Fail {
            part.transferTo(OutputStream.nullOutputStream());
            if (!part.found)
                return false;
            while (lim - pos < 2)
                if (!fill())
                    return false;
            if (buf[pos] == '-' && buf[pos + 1] == '-')
                return false;
            line();
            name = null;
            for (String h; !(h = line()).isEmpty();) {
                if (h.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                    int i = h.indexOf("name=\"");
                    if (i >= 0)
                        name = h.substring(i + 6, h.indexOf('"', i + 6));
                }
            }
            part = new Part();
            return true;
        }

        /** The body of one part, ending before the next delimiter (or at a cut-off stream). */
        class Part extends InputStream {
            boolean done, found;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 255;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (done)
                    return -1;
                if (len == 0)
                    return 0;
                while (true) {
                    int i = find();
                    int avail = i >= 0 ? i - pos : eof ? lim - pos : lim - pos - (delim.length - 1);
                    if (i == pos) {
                        pos += delim.length;
                        done = found = true;
                        return -1;
                    }
                    if (avail > 0) {
                        int n = Math.min(avail, len);
                        System.arraycopy(buf, pos, b, off, n);
                        pos += n;
                        return n;
                    }
                    if (eof) {
                        done = true;
                        return -1;
                    }
                    fill();
                }
            }
        }
    }
}
