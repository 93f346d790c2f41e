/*
 * Runs one HTTPS server per process on a fixed loopback port that serves a signed model manifest,
 * three generated model files, a module catalog, a module manifest and a ZIP package built once in
 * the constructor. Each JSON document is serialized, signed with SHA256withRSA under the PKCS#8
 * key read at construction, and wrapped beside its payload in unpadded base64url with a
 * standard-base64 signature. Model downloads carry a strong ETag of the file's SHA-256 and honor
 * only open-ended ranges of the form bytes=N-, and only while If-Range is absent or equals that
 * ETag; bodies go out in 16 KiB chunks with a pause after each. The public volatile fields are
 * read on every request, so a run can switch on 503 answers, flipped signature bits, a corrupted
 * package byte or another manifest version between calls, and start() restores their first values.
 */
package com.dorbedor.stubs;

import static com.dorbedor.stubs.LoopbackTls.send;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the model and module distribution servers: HTTPS on loopback, signing every
 * manifest and catalog with stubs/keys/signing.pem (public half in capacitor.config.json) in
 * envelopes {@code {"payload": base64url-no-padding, "signature": base64 SHA256withRSA over the
 * payload}}. It serves the model manifest and small generated model files (strong ETag,
 * Range/If-Range), and the module catalog, manifests and a ZIP package built from a small module.
 */
public final class DistributionServer {
    public static final int PORT = 18443;
    public static final String BASE = "https://localhost:" + PORT;
    private static final String[] VARIANTS = {"ligera", "equilibrada", "grande"};
    private static final int CHUNK = 16 * 1024;
    private static DistributionServer running;

    private final PrivateKey signingKey;
    private final Map<String, byte[]> models = new LinkedHashMap<>();
    private final byte[] modulePackage;
    /** Settings a run may change: what is published, and faults to serve. */
    public volatile int manifestVersion = 1;
    public volatile long catalogSequence = 1;
    public volatile boolean badSignatures;
    public volatile boolean tamperedPackage;
    /** Answers 503 to everything, as an unreachable server would fail. */
    public volatile boolean unavailable;
    /** Pause between body chunks, so a transfer lasts long enough to pause or cancel. */
    public volatile long chunkPauseMs = 5;

    private DistributionServer() throws Exception {
        signingKey = readPrivateKey("stubs/keys/signing.pem");
        for (int i = 0; i < VARIANTS.length; i++) {
            byte[] model = new byte[(i + 1) * 256 * 1024];
            byte[] word = ("stand-in model " + VARIANTS[i] + "\n").getBytes(StandardCharsets.US_ASCII);
            for (int at = 0; at < model.length; at++) model[at] = word[at % word.length];
            models.put(VARIANTS[i], model);
        }
        byte[] data = new byte[192 * 1024];
        new Random(7).nextBytes(data);
        modulePackage = zip(Map.of(
                "index.html", "<!doctype html><html><head><script src=\"main.js\"></script></head><body>Demo</body></html>"
                        .getBytes(StandardCharsets.UTF_8),
                "main.js", "document.body.dataset.ready = 'yes';\n".getBytes(StandardCharsets.UTF_8),
                "data.bin", data));
        HttpsServer server = LoopbackTls.server(PORT, "/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts the server once per process, or resets the running one to its first settings. */
    public static synchronized DistributionServer start() throws Exception {
        if (running == null) running = new DistributionServer();
        running.manifestVersion = 1;
        running.catalogSequence = 1;
        running.badSignatures = false;
        running.tamperedPackage = false;
        running.unavailable = false;
        running.chunkPauseMs = 5;
        return running;
    }

    public byte[] model(String variant) {
        return models.get(variant);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (unavailable) {
                send(exchange, 503, new byte[0]);
            } else if (path.equals("/models/manifest.json")) {
                send(exchange, 200, envelope(modelManifest()));
            } else if (path.startsWith("/models/") && path.endsWith(".gguf")) {
                serveModel(exchange, models.get(path.substring(8, path.length() - 5)));
            } else if (path.equals("/modules/catalog.json")) {
                send(exchange, 200, envelope(catalog()));
            } else if (path.equals("/modules/demo/stable/manifest.json")) {
                send(exchange, 200, envelope(moduleManifest()));
            } else if (path.equals("/modules/demo/stable/package.zip")) {
                byte[] body = modulePackage.clone();
                if (tamperedPackage) body[body.length / 2] ^= 1;
                sendSlowly(exchange, 200, body, 0, body.length);
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 500, new byte[0]);
        }
    }

    private JSONObject modelManifest() throws Exception {
        JSONArray variants = new JSONArray();
        for (Map.Entry<String, byte[]> model : models.entrySet()) {
            variants.put(new JSONObject()
                    .put("id", model.getKey())
                    .put("model_version", "stand-in-1")
                    .put("url", BASE + "/models/" + model.getKey() + ".gguf")
                    .put("size_bytes", model.getValue().length)
                    .put("sha256", sha256(model.getValue()))
                    .put("min_sdk", 26)
                    .put("min_avail_mem", 1024 * 1024)
                    .put("abis", new JSONArray().put("arm64-v8a").put("armeabi-v7a").put("x86_64")));
        }
        return new JSONObject().put("manifest_version", manifestVersion)
                .put("issued_at", "2026-12-01T00:00:00Z").put("variants", variants);
    }

    private JSONObject catalog() throws Exception {
        JSONObject channel = new JSONObject().put("channel", "stable")
                .put("manifest_url", BASE + "/modules/demo/stable/manifest.json")
                .put("module_semver", "1.0.0").put("estimated_size_bytes", modulePackage.length)
                .put("manifest_release_sequence", catalogSequence);
        JSONObject module = new JSONObject().put("slug", "demo").put("display_name", "Demo")
                .put("icon", "demo.png").put("description", "A small module")
                .put("channels", new JSONArray().put(channel));
        return new JSONObject().put("release_sequence", catalogSequence).put("modules", new JSONArray().put(module));
    }

    private JSONObject moduleManifest() throws Exception {
        return new JSONObject().put("release_sequence", catalogSequence).put("module_slug", "demo")
                .put("channel", "stable").put("module_semver", "1.0.0")
                .put("host_api_range", new JSONObject().put("min", "1.0.0").put("max", "1.9.0"))
                .put("package_hash_sha256", sha256(modulePackage))
                .put("package_size_bytes", modulePackage.length)
                .put("package_url", BASE + "/modules/demo/stable/package.zip")
                .put("entry_point", "index.html")
                .put("capabilities", new JSONArray())
                .put("assets", new JSONArray().put("main.js").put("data.bin"));
    }

    /** Full body, or the range asked for while If-Range still names the current ETag. */
    private void serveModel(HttpExchange exchange, byte[] model) throws IOException {
        if (model == null) {
            send(exchange, 404, new byte[0]);
            return;
        }
        String etag = "\"" + sha256(model) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        String range = exchange.getRequestHeaders().getFirst("Range");
        String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
        if (range != null && range.matches("bytes=\\d+-") && (ifRange == null || ifRange.equals(etag))) {
            int first = Integer.parseInt(range.substring(6, range.length() - 1));
            if (first >= model.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + model.length);
                send(exchange, 416, new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + first + "-" + (model.length - 1) + "/" + model.length);
            sendSlowly(exchange, 206, model, first, model.length - first);
            return;
        }
        sendSlowly(exchange, 200, model, 0, model.length);
    }

    private void sendSlowly(HttpExchange exchange, int status, byte[] body, int offset, int length) throws IOException {
        exchange.sendResponseHeaders(status, length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = offset; at < offset + length; at += CHUNK) {
                out.write(body, at, Math.min(CHUNK, offset + length - at));
                out.flush();
                try {
                    Thread.sleep(chunkPauseMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        } catch (IOException clientLeft) {
            // The app paused or cancelled the transfer.
        }
    }

    private byte[] envelope(JSONObject payload) throws Exception {
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(signingKey);
        signer.update(bytes);
        byte[] signature = signer.sign();
        if (badSignatures) signature[0] ^= 1;
        return new JSONObject()
                .put("payload", Base64.getUrlEncoder().withoutPadding().encodeToString(bytes))
                .put("signature", Base64.getEncoder().encodeToString(signature))
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> file : new TreeMap<>(files).entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static PrivateKey readPrivateKey(String pemFile) throws Exception {
        String pem = new String(Files.readAllBytes(Paths.get(pemFile)), StandardCharsets.US_ASCII)
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
    }

    static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
