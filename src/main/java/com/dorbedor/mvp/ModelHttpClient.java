package com.dorbedor.mvp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP transport of the model side: the signed manifest and the model files. {@link
 * ModulePackageHttpClient} shares {@link #connect} and {@link #readCapped}.
 */
final class ModelHttpClient implements ModelDownloader.Http {
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    private static final int MAX_MANIFEST_BYTES = 2 * 1024 * 1024;

    /** GET of the manifest envelope; anything but 200 is an error. */
    String fetchManifest(String url) throws IOException {
        HttpURLConnection connection = connect(url, Map.of());
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            return readCapped(connection.getInputStream(), MAX_MANIFEST_BYTES);
        } finally {
            connection.disconnect();
        }
    }

    /** Any status is returned to the downloader, which maps 200/206/416 itself. */
    @Override
    public ModelDownloader.Response open(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = connect(url, headers);
        int status = connection.getResponseCode();
        Map<String, String> received = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
            // The status line is listed under a null name.
            if (e.getKey() != null && !e.getValue().isEmpty()) received.put(e.getKey(), e.getValue().get(0));
        }
        InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new ModelDownloader.Response(status, received,
                body != null ? body : InputStream.nullInputStream());
    }

    /** A GET with the given headers; identity encoding keeps byte counts and ranges exact. */
    static HttpURLConnection connect(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept-Encoding", "identity");
        for (Map.Entry<String, String> e : headers.entrySet()) {
            connection.setRequestProperty(e.getKey(), e.getValue());
        }
        return connection;
    }

    /** UTF-8 text of the stream, failing past maxBytes. */
    static String readCapped(InputStream in, int maxBytes) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                if (out.size() + n > maxBytes) throw new IOException("respuesta demasiado grande");
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
