// Device stand-in: the device's HTTPS side (login and application installer) for the device stand-in program.
package device;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.alrarix.bbt.deploy.PwCrypto;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/** /cgi-bin/login.cgi and /cgi-bin/appInstaller.cgi, answered from the apps and files the device was sent. */
class DeviceHttps implements HttpHandler {
    private static final int MAX_ATTEMPTS = 10;
    private static final int ICOUNT = 10;
    private static final String EXIT_CODE_FILE = "logs/devmode_exitcode.txt";

    private final File apps;
    private final File sandboxes;
    private final String password;
    private final int algorithm;
    private final SecureRandom random = new SecureRandom();
    private final String salt = hex(8);
    private final String pin = Integer.toHexString(random.nextInt() | 0x10000000);
    private final Set<String> sessions = new HashSet<>();
    private final Set<String> running = new HashSet<>();
    private String challenge;
    private int failed;
    private boolean debugToken;

    DeviceHttps(File root, String password, int algorithm) {
        this.apps = new File(root, "apps");
        this.sandboxes = new File(root, "accounts/1000/appdata");
        this.password = password;
        this.algorithm = algorithm;
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/cgi-bin/login.cgi")) {
                login(ex);
            } else if (path.equals("/cgi-bin/appInstaller.cgi")) {
                reply(ex, installer(ex));
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            reply(ex, ("Error: " + e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void login(HttpExchange ex) throws Exception {
        String query = ex.getRequestURI().getRawQuery();
        Matcher answer = Pattern.compile("challenge_data=([0-9A-Fa-f]*)").matcher(query == null ? "" : query);
        String cookie = cookie(ex);
        if (failed >= MAX_ATTEMPTS) {
            denied(ex);
        } else if (ex.getRequestMethod().equals("POST")) {
            byte[] passwd = multipart(ex).get("passwd");
            loggedIn(ex, passwd != null && new String(passwd, StandardCharsets.UTF_8).equals(password));
        } else if (answer.find()) {
            loggedIn(ex, challenge != null && answer.group(1).equalsIgnoreCase(
                    PwCrypto.hashAndEncode(password, algorithm, salt, ICOUNT, challenge)));
            challenge = null;
        } else if (sessions.contains(cookie)) {
            ex.getResponseHeaders().add("Set-Cookie", "dtmauth=" + cookie + "; path=/");
            xml(ex, "<Status>Success</Status>");
        } else {
            challenge = hex(16);
            xml(ex, "<Status>PasswdChallenge</Status><Challenge>" + challenge + "</Challenge><Algorithm>" + algorithm
                    + "</Algorithm><Salt>" + salt + "</Salt><ICount>" + ICOUNT + "</ICount>");
        }
    }

    private void loggedIn(HttpExchange ex, boolean ok) throws IOException {
        if (!ok) {
            failed++;
            denied(ex);
            return;
        }
        failed = 0;
        String cookie = hex(16);
        sessions.add(cookie);
        ex.getResponseHeaders().add("Set-Cookie", "dtmauth=" + cookie + "; path=/");
        xml(ex, "<Status>Success</Status>");
    }

    private void denied(HttpExchange ex) throws IOException {
        xml(ex, "<Status>Denied</Status><FailedAttempts>" + failed + "</FailedAttempts><RetriesRemaining>"
                + (MAX_ATTEMPTS - failed) + "</RetriesRemaining>");
    }

    private byte[] installer(HttpExchange ex) throws Exception {
        Map<String, byte[]> parts = multipart(ex);
        if (!sessions.contains(cookie(ex))) {
            return "Error: User authentication failed\n".getBytes(StandardCharsets.UTF_8);
        }
        String command = text(parts, "command");
        String app = text(parts, "package_name") + "." + text(parts, "package_id").replace('-', '.');
        StringBuilder out = new StringBuilder();
        if (command.equals("Install") || command.equals("Install and Launch")) {
            app = install(parts.get("file"), out);
            if (command.equals("Install")) {
                return done(out);
            }
        } else if (command.equals("List")) {
            for (String name : names()) {
                Map<String, String> manifest = manifest(Files.readAllBytes(manifestFile(name).toPath()));
                out.append(name).append(',').append(manifest.get("Application-Name")).append(',')
                        .append(manifest.get("Package-Version")).append('\n');
            }
            return done(out);
        } else if (command.equals("List Device Info")) {
            out.append("devicepin::0x").append(pin).append("\ninstalled_apps::").append(names().size())
                    .append("\nrunning_apps::").append(running.size()).append("\ndebug_token_installed::")
                    .append(debugToken).append('\n');
            return done(out);
        } else if (command.equals("Install Debug Token")) {
            String ids = manifest(entries(parts.get("file")).get("META-INF/MANIFEST.MF")).get("Debug-Token-Device-Id");
            if (ids == null || !Arrays.asList(ids.split(",")).contains(String.valueOf(Long.parseLong(pin, 16)))) {
                return error("The debug token is not for this device (devicepin 0x" + pin + ")");
            }
            debugToken = true;
            return done(out);
        } else if (!parts.containsKey("package_name")) {
            app = null;
            for (String name : names()) {
                if (name.endsWith("." + text(parts, "package_id").replace('-', '.'))) {
                    app = name;
                }
            }
        }
        if (app == null || !manifestFile(app).isFile()) {
            return error("Application " + app + " is not installed");
        }
        File sandbox = new File(sandboxes, app);
        if (command.equals("Launch") || command.equals("Install and Launch")) {
            new File(sandbox, EXIT_CODE_FILE).delete();
            // This only marks the app as running and runs none of its code, unlike a device, where
            // Launch starts the app.
            running.add(app);
            out.append("Info: Launched ").append(app).append('\n');
        } else if (command.equals("Is Running")) {
            out.append("result::").append(running.contains(app)).append('\n');
            return out.toString().getBytes(StandardCharsets.UTF_8);
        } else if (command.equals("Terminate")) {
            if (!running.remove(app)) {
                return error("Application " + app + " is not running");
            }
            File exitCode = new File(sandbox, EXIT_CODE_FILE);
            exitCode.getParentFile().mkdirs();
            Files.write(exitCode.toPath(), "143\n".getBytes(StandardCharsets.UTF_8));
        } else if (command.equals("Uninstall")) {
            running.remove(app);
            delete(new File(apps, app));
            delete(sandbox);
        } else if (command.equals("Verify")) {
            return verify(app);
        } else if (command.equals("Get File") || command.equals("Put File")) {
            File file = new File(sandbox, text(parts, "asset_path")).getCanonicalFile();
            if (!file.toPath().startsWith(sandbox.getCanonicalFile().toPath())) {
                return error("The path is outside the application's sandbox: " + text(parts, "asset_path"));
            }
            if (command.equals("Put File")) {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), parts.get("file"));
                out.append("Info: File saved: ").append(text(parts, "asset_path")).append('\n');
            } else if (!file.isFile()) {
                return error("File not found: " + text(parts, "asset_path"));
            } else {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bytes.write(("Info: Sending File: " + text(parts, "asset_path") + "\n").getBytes(StandardCharsets.UTF_8));
                bytes.write(Files.readAllBytes(file.toPath()));
                return bytes.toByteArray();
            }
        } else {
            return error("Unknown command: " + command);
        }
        return done(out);
    }

    /** Keeps the bar's files as the app's (a reinstall keeps the sandbox); returns the app's name. */
    private String install(byte[] bar, StringBuilder out) throws IOException {
        Map<String, byte[]> entries = entries(bar);
        byte[] manifestBytes = entries.get("META-INF/MANIFEST.MF");
        if (manifestBytes == null) {
            throw new IOException("The package has no META-INF/MANIFEST.MF");
        }
        Map<String, String> manifest = manifest(manifestBytes);
        String app = manifest.get("Package-Name") + "." + manifest.get("Package-Id").replace('-', '.');
        File dir = new File(apps, app);
        running.remove(app);
        delete(dir);
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            File file = new File(dir, entry.getKey());
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), entry.getValue());
        }
        new File(sandboxes, app).mkdirs();
        out.append("Info: Installed ").append(entries.size()).append(" files\npackage-name::")
                .append(manifest.get("Package-Name")).append("\npackage-id::").append(manifest.get("Package-Id"))
                .append("\npackage-version::").append(manifest.get("Package-Version")).append('\n');
        return app;
    }

    /** Checks the app's files against the SHA-512 digests of its manifest. */
    private byte[] verify(String app) throws Exception {
        String asset = null;
        int checked = 0;
        for (String line : lines(Files.readAllBytes(manifestFile(app).toPath()))) {
            if (line.startsWith("Archive-Asset-Name: ")) {
                asset = line.substring(20);
            } else if (line.startsWith("Archive-Asset-SHA-512-Digest: ") && asset != null) {
                File file = new File(new File(apps, app), asset);
                byte[] digest = Base64.getDecoder().decode(line.substring(30).trim().replace('-', '+').replace('_', '/'));
                if (!file.isFile() || !Arrays.equals(digest,
                        MessageDigest.getInstance("SHA-512").digest(Files.readAllBytes(file.toPath())))) {
                    return error("Verification failed: " + asset + " does not match the manifest");
                }
                checked++;
            }
        }
        return done(new StringBuilder("Info: Verified " + checked + " files of " + app + "\n"));
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        String[] list = apps.list();
        for (String name : list == null ? new String[0] : list) {
            if (manifestFile(name).isFile()) {
                names.add(name);
            }
        }
        names.sort(Comparator.naturalOrder());
        return names;
    }

    private File manifestFile(String app) {
        return new File(new File(apps, app), "META-INF/MANIFEST.MF");
    }

    private static byte[] done(StringBuilder out) {
        return out.append("result::success\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] error(String message) {
        return ("Error: " + message + "\n").getBytes(StandardCharsets.UTF_8);
    }

    private static void delete(File dir) throws IOException {
        if (dir.exists()) {
            Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    private static Map<String, byte[]> entries(byte[] zip) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip == null ? new byte[0] : zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                if (!entry.isDirectory()) {
                    entries.put(entry.getName(), in.readAllBytes());
                }
            }
        }
        return entries;
    }

    /** Manifest lines, continuation lines joined. */
    private static List<String> lines(byte[] manifest) {
        List<String> lines = new ArrayList<>();
        for (String line : new String(manifest == null ? new byte[0] : manifest, StandardCharsets.UTF_8).split("\r?\n")) {
            if (line.startsWith(" ") && !lines.isEmpty()) {
                lines.set(lines.size() - 1, lines.get(lines.size() - 1) + line.substring(1));
            } else {
                lines.add(line);
            }
        }
        return lines;
    }

    /** The first value of each manifest attribute. */
    private static Map<String, String> manifest(byte[] manifest) {
        Map<String, String> attributes = new HashMap<>();
        for (String line : lines(manifest)) {
            int colon = line.indexOf(": ");
            if (colon > 0) {
                attributes.putIfAbsent(line.substring(0, colon), line.substring(colon + 2).trim());
            }
        }
        return attributes;
    }

    private static String text(Map<String, byte[]> parts, String name) {
        byte[] value = parts.get(name);
        return value == null ? "null" : new String(value, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data request body by name. */
    private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        if (type == null || !type.contains("boundary=")) {
            return parts;
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (int at = indexOf(data, delimiter, 0); at >= 0 && at + delimiter.length + 2 <= data.length
                && data[at + delimiter.length] != '-';) {
            int headers = at + delimiter.length + 2;
            int content = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headers) + 4;
            int next = indexOf(data, delimiter, content);
            Matcher m = name.matcher(new String(data, headers, content - headers, StandardCharsets.ISO_8859_1));
            if (content < 4 || next < 0) {
                break;
            }
            if (m.find()) {
                parts.put(m.group(1), Arrays.copyOfRange(data, content, next));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer: for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String cookie(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile("dtmauth=([0-9A-Fa-f]+)").matcher(header == null ? "" : header);
        return m.find() ? m.group(1) : null;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    private static void xml(HttpExchange ex, String body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "text/xml");
        reply(ex, ("<?xml version=\"1.0\"?><Response>" + body + "</Response>").getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
