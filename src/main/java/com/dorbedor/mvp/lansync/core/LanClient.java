package com.dorbedor.mvp.lansync.core;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Cliente HTTPS del Escritorio. Cada petición abre su propia conexión y pide cerrarla al
 * terminar. Los redireccionamientos no se siguen: cualquier código 3xx termina el envío, para
 * no reenviar la cabecera Authorization a otro destino.
 *
 * El socket seguro y el verificador de nombre salen siempre de {@link PinnedTrust#of(QrPayload)}.
 */
public final class LanClient {

    public static final class PairRequest {
        final byte[] nonceC;
        final String device;
        final String app;
        /** Dominios que este teléfono sabe manejar; null cuando no los maneja. */
        final Integer areasSchema;
        final String areasProof;
        final Integer nodocropSchema;
        final String nodocropLib;

        /** 16 bytes del nonce, nombre del dispositivo, identificador de la app, y los dominios que sepa preparar. */
        public PairRequest(byte[] nonceC, String device, String app,
                           Integer areasSchema, String areasProof,
                           Integer nodocropSchema, String nodocropLib) {
            // The nonce must be exactly 16 bytes and the app id 1 to 32 characters from the set
            // shown.
            if (nonceC == null || nonceC.length != 16
                    || !Fields.isDisplayText(device, PairLabels.DEVICE_MAX)
                    || app == null || !app.matches("[0-9A-Za-z._-]{1,32}")) {
                throw new IllegalArgumentException("petición de emparejado inválida");
            }
            boolean hasAreas = areasSchema != null;
            boolean hasNodocrop = nodocropSchema != null;
            // Each domain needs its schema and its second field together. A schema without a proof
            // or lib, or the reverse, is rejected.
            if ((areasSchema == null) != (areasProof == null)
                    || (nodocropSchema == null) != (nodocropLib == null)) {
                throw new IllegalArgumentException("dominios inválidos");
            }
            // At least one domain is required, schemas start at 1, and areasProof must pass
            // Fields.isHex64.
            if ((!hasAreas && !hasNodocrop)
                    || areasSchema != null && areasSchema < 1
                    || nodocropSchema != null && nodocropSchema < 1
                    || areasProof != null && !Fields.isHex64(areasProof)
                    || nodocropLib != null && !nodocropLib.matches("[0-9A-Za-z.+-]{1,32}")) {
                throw new IllegalArgumentException("dominios inválidos");
            }
            // Cloned so later changes to the caller's array do not alter the request.
            this.nonceC = nonceC.clone();
            this.device = device;
            this.app = app;
            this.areasSchema = areasSchema;
            this.areasProof = areasProof;
            this.nodocropSchema = nodocropSchema;
            this.nodocropLib = nodocropLib;
        }
    }

    /**
     * Origen perezoso de un fichero que se está subiendo. El hash del contenido se calcula
     * sobre el mismo flujo con el que se envía, en una sola lectura.
     */
    public interface FileSource {
        /** Tamaño del fichero; debe coincidir con el declarado al subirlo. */
        long size();

        /** Un flujo nuevo y abierto cada vez. */
        InputStream open() throws IOException;
    }

    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 20_000;

    /** Tiempo de lectura de /v1/commit y /v1/result, más largo que el de las demás peticiones. */
    private static final int RESULT_READ_TIMEOUT_MS = 40_000;
    static final int MIN_RESULT_READ_TIMEOUT_MS = 30_000;

    private static final String P_PAIR = "/v1/pair";
    private static final String P_SESSION = "/v1/session";
    private static final String P_MANIFEST = "/v1/manifest";
    private static final String P_FILES = "/v1/files/";
    private static final String P_COMMIT = "/v1/commit";
    private static final String P_RESULT = "/v1/result";
    private static final String P_CANCEL = "/v1/cancel";

    private final QrPayload qr;
    private final PinnedTrust trust;
    private final ConnectionOpener opener;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final int resultReadTimeoutMs;

    private volatile String token;
    private volatile boolean aborted;
    /**
     * Concurrent set so abort() and cutSessionRequests() can iterate while other threads add and
     * remove connections.
     */
    private final Set<HttpsURLConnection> active =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    private SSLSocketFactory socketFactory;

    /** Tiempos de espera por defecto. */
    public LanClient(QrPayload qr, ConnectionOpener opener) {
        this(qr, opener, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS, RESULT_READ_TIMEOUT_MS);
    }

    /** Tiempos configurables; el de resultados no puede bajar de {@link #MIN_RESULT_READ_TIMEOUT_MS}. */
    LanClient(QrPayload qr, ConnectionOpener opener, int connectTimeoutMs, int readTimeoutMs,
              int resultReadTimeoutMs) {
        // The result timeout has a floor of 30000 ms because commit and result wait longer than
        // other requests. The default is 40000 ms.
        if (connectTimeoutMs < 1 || readTimeoutMs < 1 || resultReadTimeoutMs < MIN_RESULT_READ_TIMEOUT_MS) {
            throw new IllegalArgumentException("tiempos de red inválidos");
        }
        this.qr = qr;
        this.trust = PinnedTrust.of(qr);
        this.opener = opener;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.resultReadTimeoutMs = resultReadTimeoutMs;
    }

    /**
     * Empareja con el secreto del QR y guarda el token de sesión. A partir de aquí las
     * peticiones llevan la cabecera Authorization.
     */
    public LanResponses.Pair pair(PairRequest req) throws LanSyncException {
        Map<String, Object> reply = send("POST", P_PAIR, false, readTimeoutMs, json(
                LanJson.pairBody(qr.secretText(), req)));
        LanResponses.Pair pair = LanResponses.pair(reply);
        // Only stored once LanResponses.pair has accepted the reply. If parsing throws, any
        // earlier token is kept.
        this.token = pair.token;
        return pair;
    }

    /** Lee la sesión del Escritorio; requiere haber emparejado antes con {@link #pair}. */
    public LanResponses.Session session() throws LanSyncException {
        return LanResponses.session(send("GET", P_SESSION, true, readTimeoutMs, null));
    }

    /** Envía el manifiesto (bytes exactos) y recibe los hashes que faltan en el escritorio. */
    public List<String> putManifest(byte[] manifestBytes) throws LanSyncException {
        return LanResponses.needed(
                send("PUT", P_MANIFEST, true, readTimeoutMs, json(manifestBytes)));
    }

    /**
     * Sube UN fichero por PUT sin cuerpo entero en memoria. El hash SHA-256 se acumula sobre los
     * mismos bytes que se escriben y se compara con el hash esperado antes de pedir la respuesta:
     * un fichero que cambió tras calcular su hash se aborta. {@link #abort()} cancela una subida
     * ya en marcha.
     *
     * @return true si el escritorio lo guardó.
     */
    public boolean putFile(String hashSha256, long sizeBytes, FileSource source)
            throws LanSyncException {
        // The source must agree with the declared size. A negative size is rejected before any
        // connection is opened.
        if (!Fields.isHex64(hashSha256)
                || sizeBytes < 0 || source.size() != sizeBytes) {
            throw new IllegalArgumentException("fichero a subir inválido");
        }
        // Called outside the try: if connect throws, it has already removed and disconnected
        // anything it registered.
        HttpsURLConnection conn = connect(
                "PUT", P_FILES + hashSha256, true, readTimeoutMs);
        try {
            try {
                conn.setDoOutput(true);
                // The declared size is sent up front and the body is streamed without chunking, so
                // the whole file never has to sit in memory.
                conn.setFixedLengthStreamingMode(sizeBytes);
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                MessageDigest digest = newDigest();
                InputStream in = openSource(source);
                try {
                    OutputStream out = conn.getOutputStream();
                    try {
                        byte[] buf = new byte[UPLOAD_CHUNK];
                        long sent = 0;
                        int n;
                        while ((n = readSource(in, buf)) != -1) {
                            // Checked once per chunk, so a local cancel stops the loop within one
                            // 64 KiB read even while disconnect() has not yet broken the stream.
                            if (aborted) {
                                throw new LanSyncException(LanSyncException.CANCELLED_LOCALLY,
                                        "subida cancelada");
                            }
                            sent += n;
                            // Checked before writing because fixed-length streaming mode rejects
                            // bytes beyond the declared length; catching it here reports
                            // FILE_VANISHED instead of a transport error.
                            if (sent > sizeBytes) {
                                // el tamaño con el que se calculó el hash ya no vale
                                throw new LanSyncException(LanSyncException.FILE_VANISHED,
                                        "el fichero creció tras calcular su hash");
                            }
                            digest.update(buf, 0, n);
                            out.write(buf, 0, n);
                        }
                        // Fewer bytes than declared would leave the fixed-length body incomplete,
                        // so this fails before any response is requested.
                        if (sent != sizeBytes) {
                            // trae menos bytes de los declarados
                            throw new LanSyncException(LanSyncException.FILE_VANISHED,
                                    "el fichero ya no tiene el tamaño con el que se hasheó");
                        }
                        // Compared before exchange, so a file that changed after hashing never
                        // gets as far as reading a response. Every byte has already been written
                        // by this point.
                        if (!Hex.encode(digest.digest()).equals(hashSha256)) {
                            throw new LanSyncException(LanSyncException.FILE_VANISHED,
                                    "el fichero cambió tras calcular su hash");
                        }
                        out.flush();
                    } finally {
                        closeQuietly(out);
                    }
                } finally {
                    closeQuietly(in);
                }
                return LanResponses.stored(exchange(conn));
            } catch (IOException e) {
                // After abort() the disconnect usually surfaces as an IOException or
                // RuntimeException. It is reported as CANCELLED_LOCALLY rather than as a network
                // failure.
                if (aborted) {
                    throw new LanSyncException(LanSyncException.CANCELLED_LOCALLY, "subida cancelada", e);
                }
                throw LanAnswer.fromIo(e);
            } catch (RuntimeException e) {
                if (aborted) {
                    throw new LanSyncException(LanSyncException.CANCELLED_LOCALLY, "subida cancelada", e);
                }
                throw e;
            }
        } finally {
            // Runs on success and on every failure, so the set never keeps a finished connection
            // and abort() never disconnects a stale one.
            active.remove(conn);
            conn.disconnect();
        }
    }

    /** Con todos los ficheros ya recibidos, pide al escritorio que confirme la sincronización. */
    public Map<String, Object> commit() throws LanSyncException {
        return LanResponses.commit(
                send("POST", P_COMMIT, true, resultReadTimeoutMs, json("{}")));
    }

    /** Resultado aplicado por el escritorio. */
    public LanResponses.Result result() throws LanSyncException {
        return LanResponses.result(send("GET", P_RESULT, true, resultReadTimeoutMs, null));
    }

    /** Pide cancelar. Se atiende aunque el cliente ya esté abortado. */
    public String cancel() throws LanSyncException {
        return LanResponses.cancelledState(
                send("POST", P_CANCEL, true, readTimeoutMs, json("{}")));
    }

    /**
     * Marca el cliente como abortado y desconecta todas las peticiones en vuelo. A partir de
     * aquí solo se atienden /v1/cancel y /v1/session. Idempotente.
     */
    public void abort() {
        // The flag is set before the set is walked, so any connection added afterwards is caught
        // by the second refusedByAbort check in connect.
        aborted = true;
        for (HttpsURLConnection c : active) {
            c.disconnect();
        }
    }

    /** Desconecta solo las peticiones de sesión en vuelo, sin marcar el cliente como abortado. */
    void cutSessionRequests() {
        for (HttpsURLConnection c : active) {
            // Matched on the URL path, so only /v1/session requests are cut and the aborted flag
            // is left alone.
            if (P_SESSION.equals(c.getURL().getPath())) {
                c.disconnect();
            }
        }
    }

    // ------------------------------------------------------------------ transporte

    private static final int UPLOAD_CHUNK = 64 * 1024;

    private static final class Body {
        final byte[] bytes;
        final String contentType;

        Body(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    private static Body json(String body) {
        return json(body.getBytes(StandardCharsets.UTF_8));
    }

    private static Body json(byte[] body) {
        return new Body(body, "application/json; charset=utf-8");
    }

    private Map<String, Object> send(String method, String path, boolean authed,
                                     int readTimeoutMs, Body body)
            throws LanSyncException {
        HttpsURLConnection conn = connect(method, path, authed, readTimeoutMs);
        try {
            if (body != null) {
                // Fixed length, because the whole body is already in memory.
                conn.setDoOutput(true);
                // fixed-length (no chunked)
                conn.setFixedLengthStreamingMode(body.bytes.length);
                conn.setRequestProperty("Content-Type", body.contentType);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body.bytes);
                } finally {
                    out.close();
                }
            }
            return exchange(conn);
        } catch (IOException e) {
            if (aborted) {
                throw new LanSyncException(LanSyncException.CANCELLED_LOCALLY, "transferencia cancelada", e);
            }
            throw LanAnswer.fromIo(e);
        } catch (RuntimeException e) {
            if (aborted) {
                throw new LanSyncException(LanSyncException.CANCELLED_LOCALLY, "transferencia cancelada", e);
            }
            throw e;
        } finally {
            active.remove(conn);
            conn.disconnect();
        }
    }

    /** Tras {@link #abort()} solo salen /v1/cancel y /v1/session. */
    private boolean refusedByAbort(String path) {
        // Cancel and session stay allowed after abort so the desktop can still be told to cancel
        // and queried.
        return aborted && !P_CANCEL.equals(path) && !P_SESSION.equals(path);
    }

    private HttpsURLConnection connect(String method, String path, boolean authed,
                                       int readTimeoutMs) throws LanSyncException {
        if (refusedByAbort(path)) {
            throw new LanSyncException(LanSyncException.CANCELLED_LOCALLY, "transferencia cancelada");
        }
        // Read once into a local so the null check and the Authorization header use the same value
        // even if pair() runs concurrently.
        String token = this.token;
        if (authed && token == null) {
            throw new IllegalStateException("falta emparejar antes de esta petición");
        }
        try {
            URL url = new URL("https", qr.ip(), qr.port(), path);
            URLConnection raw = opener.open(url);
            if (!(raw instanceof HttpsURLConnection)) {
                throw new LanSyncException(LanSyncException.PROTOCOL,
                        "la conexión abierta no es HTTPS");
            }
            HttpsURLConnection conn = (HttpsURLConnection) raw;
            conn.setSSLSocketFactory(socketFactory());
            conn.setHostnameVerifier(trust.hostnameVerifier());
            // Not following redirects keeps the bearer token from being resent to another host.
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(readTimeoutMs);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            // una petición por conexión
            conn.setRequestProperty("Connection", "close");
            if (authed) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            // Se registra antes de pedir la respuesta para que un abort concurrente la alcance;
            // si el abort llegó entre el chequeo de arriba y aquí, se rechaza ahora.
            active.add(conn);
            // Re-checked after registering because abort() may have set the flag and walked the
            // set between the first check and the add; without this the connection would slip past
            // the cancel and still be sent.
            if (refusedByAbort(path)) {
                active.remove(conn);
                conn.disconnect();
                throw new LanSyncException(LanSyncException.CANCELLED_LOCALLY, "transferencia cancelada");
            }
            return conn;
        } catch (MalformedURLException e) {
            // The URL is built only from the QR address and fixed paths, so a malformed one is a
            // state error, not a network one.
            throw new IllegalStateException("URL del escritorio inválida", e);
        } catch (GeneralSecurityException e) {
            throw new LanSyncException(LanSyncException.NETWORK_LOST, "no se pudo preparar la conexión segura", e);
        } catch (IOException e) {
            throw LanAnswer.fromIo(e);
        }
    }

    /** Una sola fábrica de sockets para todo el cliente, creada al primer uso. */
    private synchronized SSLSocketFactory socketFactory() throws GeneralSecurityException {
        if (socketFactory == null) {
            socketFactory = trust.socketFactory();
        }
        return socketFactory;
    }

    private Map<String, Object> exchange(HttpsURLConnection conn)
            throws IOException, LanSyncException {
        int status = conn.getResponseCode();
        // Redirects are not followed (see setInstanceFollowRedirects below), so any 3xx ends the
        // exchange here instead of being parsed as a reply.
        if (status >= 300 && status < 400) {
            throw new LanSyncException(LanSyncException.REDIRECT, status,
                    "el escritorio respondió con una redirección");
        }
        // For 4xx and 5xx the body comes from the error stream. A null stream is passed to parse
        // as zero bytes.
        InputStream raw = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        byte[] bytes = raw == null ? new byte[0] : LanAnswer.read(raw, status);
        return LanAnswer.parse(status, bytes);
    }

    /** Un fichero que ya no se puede abrir se informa como FILE_VANISHED. */
    private static InputStream openSource(FileSource source) throws LanSyncException {
        try {
            return source.open();
        } catch (IOException e) {
            throw new LanSyncException(LanSyncException.FILE_VANISHED,
                    "no se pudo abrir el fichero que se iba a subir", e);
        }
    }

    private static int readSource(InputStream in, byte[] buf) throws LanSyncException {
        try {
            return in.read(buf);
        } catch (IOException e) {
            throw new LanSyncException(LanSyncException.FILE_VANISHED,
                    "no se pudo leer el fichero que se estaba subiendo", e);
        }
    }

    private static MessageDigest newDigest() {
        try {
            // Every Java platform must provide SHA-256, so its absence is treated as a broken
            // runtime rather than a sync error.
            return MessageDigest.getInstance("SHA-256");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("SHA-256 no disponible", e);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // cerrar tras error: no añade información al fallo que ya se reporta
        }
    }
}
