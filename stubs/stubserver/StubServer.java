/*
 * Stand-in for the update server (update-server.example) and the so server (hotfix.example): an
 * HTTP server on 127.0.0.1 that answers the SDK from the files in a data folder and records every
 * request it receives. Nothing is canned: md5s, sizes, names, digests and the bsdiff diff (jbsdiff)
 * are computed from the files on each query, so a test may change the folder between queries.
 *
 * Data folder:
 *   old/<name>.apk   the APK the diff starts from (the installed one)
 *   new/<name>.apk   the APK to update to; its file name is new_apk_name
 *   cert.der         the signing certificate; sign_md5 / sign_sha1 are the hex digests of its bytes
 *   so/<abi>/*.so    the native libraries of the so version offered
 *   settings.json    what the files cannot tell, merged over the computed answer:
 *                    old_apk_version_code/_name, new_apk_version_code/_name, any uniconfig flag
 *                    (forced_installation, overlay_installation, pre_download, diff_arithmetic,
 *                    fault_tolerance, prompt_after, ...; a key given here replaces the computed
 *                    one), "code" (uniconfig's answer code, 200 by default; 410 sends the SDK to
 *                    latest_version), "latest_version" {flags of that answer, e.g.
 *                    is_overlay_update} and "so" {flags of the so answer, e.g.
 *                    target_so_version_code/_name; without it there is no so update}.
 *   out/             computed diffs (written by the server)
 * Endpoints (POST, JSON body): /api/v1/project/{p}/channel/{c}/uniconfig | report | latest_version,
 * /api/v2/project/{p}/so, /api/v2/project/{p}/so/report; GET/HEAD /files/<path in the folder>.
 * Answers are HTTP 200 with {"code", "msg", "data"}.
 *
 * Java API: StubServer.start(port, dataDir), stop(), requests(), await(pathEnd, status, ms);
 * note that the pathEnd "/report" also matches "/so/report".
 * Command line: java stubserver.StubServer <port> <dataDir> (class path: the build's classes,
 * android-all for org.json, jbsdiff and commons-compress).
 */
package stubserver;

import com.ntes.tools.ZipPrint;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.sigpipe.jbsdiff.Diff;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class StubServer {
    private static final Pattern UPDATE = Pattern.compile("/api/v1/project/([^/]+)/channel/([^/]+)/(uniconfig|report|latest_version)");
    private static final Pattern SO = Pattern.compile("/api/v2/project/([^/]+)/so(/report)?");

    /** A request the server received: its path and its JSON body. */
    public static final class Request {
        public final String path;
        public final JSONObject body;

        Request(String path, JSONObject body) {
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return path + " " + body;
        }
    }

    private final File dataDir;
    private final String filesUrl;
    private final HttpServer server;
    private final ExecutorService executor;
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    private StubServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        filesUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static StubServer start(int port, File dataDir) throws IOException {
        StubServer stub = new StubServer(port, dataDir);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Every POST received so far, oldest first. */
    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /**
     * Waits for a request whose path ends with pathEnd and, unless status is -1, whose body's
     * unifix_status is status; null when none came within timeoutMs.
     */
    public Request await(String pathEnd, int status, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (Request request : requests) {
                if (request.path.endsWith(pathEnd) && (status == -1 || request.body.optInt("unifix_status", -1) == status)) {
                    return request;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("stub server on 127.0.0.1:" + args[0] + " serving " + args[1]);
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/")) {
                serveFile(exchange, path.substring("/files/".length()));
                return;
            }
            String text;
            try (InputStream in = exchange.getRequestBody()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            JSONObject body;
            try {
                body = new JSONObject(text);
            } catch (JSONException e) {
                body = new JSONObject();
            }
            requests.add(new Request(path, body));
            JSONObject answer;
            Matcher update = UPDATE.matcher(path);
            Matcher so = SO.matcher(path);
            if (path.endsWith("/report") && (update.matches() || so.matches())) {
                answer = answer(200, null);
            } else if (update.matches() && update.group(3).equals("uniconfig")) {
                answer = uniconfig(update.group(1), update.group(2), body);
            } else if (update.matches()) {
                answer = latestVersion();
            } else if (so.matches()) {
                answer = so(body);
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject uniconfig(String project, String channel, JSONObject request) throws Exception {
        JSONObject settings = settings();
        int code = settings.optInt("code", 200);
        File oldApk = apk("old");
        File newApk = apk("new");
        if (code != 200 || oldApk == null || newApk == null) {
            return answer(code != 200 ? code : 404, null);
        }
        byte[] oldBytes = Files.readAllBytes(oldApk.toPath());
        byte[] newBytes = Files.readAllBytes(newApk.toPath());
        String oldMd5 = md5(oldBytes);
        String newMd5 = md5(newBytes);
        File diff = new File(dataDir, "out/" + oldMd5.substring(0, 8) + "_" + newMd5.substring(0, 8) + ".patch");
        if (!diff.exists()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Diff.diff(oldBytes, newBytes, out);
            diff.getParentFile().mkdirs();
            Files.write(diff.toPath(), out.toByteArray());
        }
        byte[] diffBytes = Files.readAllBytes(diff.toPath());
        JSONObject data = new JSONObject()
                .put("allow_unifix", 1).put("is_unifix", 1).put("diff_arithmetic", 1).put("overlay_installation", 0)
                .put("pre_download", 0).put("is_cps_apk", 0)
                .put("project", project).put("channel_id", channel)
                .put("bundle_identifier", request.optString("bundle_identifier"))
                .put("appkey", request.optString("appkey")).put("server_name", request.optString("server_name"))
                .put("old_apk_md5", oldMd5).put("old_apk_digest", ZipPrint.getApkHash(oldApk.getPath(), false))
                .put("new_apk_md5", newMd5).put("new_apk_size", newBytes.length).put("new_apk_name", newApk.getName())
                .put("diff_name", diff.getName()).put("diff_md5", md5(diffBytes)).put("diff_size", diffBytes.length)
                .put("diff_address", filesUrl + "out/" + diff.getName());
        File cert = new File(dataDir, "cert.der");
        if (cert.exists()) {
            byte[] certBytes = Files.readAllBytes(cert.toPath());
            data.put("sign_md5", hex(MessageDigest.getInstance("MD5").digest(certBytes)))
                    .put("sign_sha1", hex(MessageDigest.getInstance("SHA-1").digest(certBytes)));
        }
        settings.remove("code");
        settings.remove("so");
        settings.remove("latest_version");
        return answer(200, merge(data, settings));
    }

    private JSONObject latestVersion() throws Exception {
        JSONObject settings = settings();
        File newApk = apk("new");
        if (newApk == null) {
            return answer(404, null);
        }
        byte[] bytes = Files.readAllBytes(newApk.toPath());
        JSONObject data = new JSONObject().put("is_overlay_update", 1)
                .put("apk_download_address", filesUrl + "new/" + newApk.getName())
                .put("apk_size", bytes.length).put("apk_md5", md5(bytes))
                .put("new_apk_version_code", settings.optInt("new_apk_version_code"))
                .put("new_apk_version_name", settings.optString("new_apk_version_name"));
        return answer(200, merge(data, settings.optJSONObject("latest_version")));
    }

    /** The so version's libraries for the requested ABI, against the old APK's ones. */
    private JSONObject so(JSONObject request) throws Exception {
        JSONObject soSettings = settings().optJSONObject("so");
        String abi = request.optString("platform");
        File[] libs = new File(dataDir, "so/" + abi).listFiles();
        if (soSettings == null || libs == null) {
            return answer(404, null);
        }
        Map<String, String> oldLibs = new HashMap<>();
        File oldApk = apk("old");
        if (oldApk != null) {
            try (ZipFile zip = new ZipFile(oldApk)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    if (entry.getName().startsWith("lib/" + abi + "/")) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            oldLibs.put(new File(entry.getName()).getName(), md5(in.readAllBytes()));
                        }
                    }
                }
            }
        }
        Arrays.sort(libs);
        JSONArray soList = new JSONArray();
        long downloadSize = 0;
        for (File lib : libs) {
            byte[] bytes = Files.readAllBytes(lib.toPath());
            String md5 = md5(bytes);
            soList.put(new JSONObject().put("name", lib.getName()).put("size", bytes.length).put("md5", md5)
                    .put("address", filesUrl + "so/" + abi + "/" + lib.getName()));
            if (!md5.equals(oldLibs.get(lib.getName()))) {
                downloadSize += bytes.length;
            }
        }
        JSONObject data = new JSONObject().put("allow_unifix", 1).put("compatible", true)
                .put("apk_exist", apk("new") != null).put("target_so_version_name", "")
                .put("so_list", soList).put("download_size", downloadSize);
        for (String flag : new String[]{"target_so_version_code", "forced_installation", "forced_wifi", "unforced_wifi",
                "prompt_network", "prompt_after", "fault_tolerance", "notification_prompt"}) {
            data.put(flag, 0);
        }
        data.put("network_limitation", 1);
        return answer(200, merge(data, soSettings));
    }

    private void serveFile(HttpExchange exchange, String relative) throws IOException {
        File file = new File(dataDir, relative);
        if (!file.getCanonicalPath().startsWith(dataDir.getCanonicalPath() + File.separator) || !file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private JSONObject settings() throws IOException, JSONException {
        File file = new File(dataDir, "settings.json");
        return file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
    }

    /** The one APK in old/ or new/, or null. */
    private File apk(String dir) {
        File[] files = new File(dataDir, dir).listFiles((parent, name) -> name.endsWith(".apk"));
        return files == null || files.length != 1 ? null : files[0];
    }

    private static JSONObject answer(int code, JSONObject data) throws JSONException {
        JSONObject answer = new JSONObject().put("code", code).put("msg", code == 200 ? "ok" : "error " + code);
        return data == null ? answer : answer.put("data", data);
    }

    private static JSONObject merge(JSONObject into, JSONObject from) throws JSONException {
        if (from != null) {
            for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
                String key = keys.next();
                into.put(key, from.get(key));
            }
        }
        return into;
    }

    private static String md5(byte[] bytes) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(bytes));
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
