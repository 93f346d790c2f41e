/*
 * An Espressif provisioning Transport that sends each request as an HTTP POST of raw bytes to the
 * device's access point over a given network. sendConfigData admits only known endpoint names,
 * starts a per-request timeout and queues the post on one worker thread. post, the timeout task
 * and close all end a request through the terminal flag under one lock, so each listener hears at
 * most one outcome and none after close. Availability is checked before sending and between reads,
 * so losing the network fails the request in flight.
 */
package com.dorbedor.mvp.provisioningv3;

import android.net.Network;

import com.espressif.provisioning.listeners.ResponseListener;
import com.espressif.provisioning.transport.Transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class V3SoftApTransport implements Transport {
    /**
     * Opens a connection for a bare endpoint name; the Network constructor puts BASE_URL in front
     * of it.
     */
    interface ConnectionFactory { HttpURLConnection open(String path) throws IOException; }
    interface Availability { boolean isAvailable(); }

    /**
     * Endpoint names this transport accepts; any other name fails at once on the caller's thread.
     */
    private static final Set<String> PATHS =
        new HashSet<>(Arrays.asList("prov-session", "v3-info", "v3-scan", "v3-apply", "v3-status", "v3-retry-claim"));
    /** The device's access point; a run points it elsewhere with the system property. */
    private static final String BASE_URL =
        System.getProperty("dorbedor.provisioningV3.deviceBaseUrl", "http://192.168.4.1:80/");
    static final int OPERATION_TIMEOUT_MS = 10_000;
    private static final int MAX_RESPONSE_BYTES = 4_096;

    private final ConnectionFactory connections;
    private final Availability available;
    /**
     * Used both as each request's deadline, counted from when it is queued, and as the socket
     * connect and read timeouts.
     */
    private final int timeoutMs;
    /**
     * One worker, so only one request is on the wire at a time and the rest wait in order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService deadlines = Executors.newSingleThreadScheduledExecutor();
    /**
     * Guards pending, active, closed and the mutable fields of every Request.
     */
    private final Object lock = new Object();
    /**
     * Requests that have been sent but not finished, whether queued or running.
     */
    private final Set<Request> pending = new HashSet<>();
    /**
     * The request the worker is handling now, whose streams a timeout or close must close to
     * unblock it.
     */
    private Request active;
    private boolean closed;

    V3SoftApTransport(Network network, Availability availability) {
        // network.openConnection sends the traffic over that network, whichever network is the
        // default.
        this(path -> (HttpURLConnection) network.openConnection(new URL(BASE_URL + path)), availability, OPERATION_TIMEOUT_MS);
    }
    V3SoftApTransport(ConnectionFactory factory, int timeoutMs) {
        // Availability always true, so only errors, timeouts and close end a request.
        this(factory, () -> true, timeoutMs);
    }
    V3SoftApTransport(ConnectionFactory factory, Availability availability, int timeoutMs) {
        connections = factory;
        this.available = availability;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public void sendConfigData(String path, byte[] data, ResponseListener listener) {
        if (!PATHS.contains(path)) {
            listener.onFailure(new IOException("V3 endpoint unavailable"));
            return;
        }
        Request request = new Request(path, data, listener);
        synchronized (lock) {
            // After close a request is dropped silently, with no callback at all.
            if (closed) return;
            if (!available.isAvailable()) {
                listener.onFailure(new IOException("V3 network unavailable"));
                return;
            }
            pending.add(request);
            // The timer starts at queueing, so time spent waiting counts: with 10000 ms, a request
            // queued for 8 s behind another has 2 s left.
            request.deadline = deadlines.schedule(() -> finish(request, null,
                new IOException("V3 operation timed out")), timeoutMs, TimeUnit.MILLISECONDS);
            worker.execute(() -> post(request));
        }
    }

    void close() {
        synchronized (lock) {
            if (closed) return;
            closed = true;
            for (Request request : pending) {
                // Marking the requests terminal and cancelling their timers means no listener is
                // called after close.
                request.terminal = true;
                if (request.deadline != null) request.deadline.cancel(false);
            }
            pending.clear();
            // Closing the active request's streams makes the worker's blocked I/O throw.
            closeActiveLocked();
        }
        // shutdownNow interrupts the worker and drops posts that are still queued.
        worker.shutdownNow();
        deadlines.shutdownNow();
    }

    private void post(Request request) {
        try {
            synchronized (lock) {
                // A request that timed out while queued is skipped; its timeout already reported
                // failure.
                if (request.terminal || closed) return;
                active = request;
            }
            requireAvailable();
            HttpURLConnection connection = connections.open(request.path);
            synchronized (lock) {
                // A timeout or close may have fired during open, so the new connection is dropped
                // without being used.
                if (request.terminal || closed) {
                    connection.disconnect();
                    return;
                }
                request.connection = connection;
            }
            // Redirects are not followed; a 3xx is not 200 and fails below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream output = connection.getOutputStream();
            // Registers the stream so that finish or close can close it; false means the request
            // already ended and its outcome was already handled.
            if (!attachOutput(request, output)) return;
            output.write(request.body);
            output.close();
            synchronized (lock) {
                // Cleared after the stream is closed so a later finish does not close it again.
                request.output = null;
            }
            requireAvailable();
            int status = connection.getResponseCode();
            if (status != 200) throw new IOException("V3 endpoint rejected request");
            InputStream input = connection.getInputStream();
            if (!attachInput(request, input)) return;
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                requireAvailable();
                // Caps the reply at 4096 bytes, e.g. 4000 bytes held plus a 1024-byte read gives
                // 5024 and fails.
                if (response.size() + read > MAX_RESPONSE_BYTES) throw new IOException("V3 response too large");
                response.write(buffer, 0, read);
            }
            requireAvailable();
            finish(request, response.toByteArray(), null);
        } catch (Exception error) {
            // Errors caused by a timeout closing the streams also arrive here, but finish drops
            // them because the request is already terminal.
            finish(request, null, error);
        }
    }

    private void requireAvailable() throws IOException {
        if (!available.isAvailable()) throw new IOException("V3 network unavailable");
    }

    private boolean attachOutput(Request request, OutputStream output) {
        synchronized (lock) {
            if (request.terminal || closed) {
                close(null, output, null);
                return false;
            }
            request.output = output;
            return true;
        }
    }

    private boolean attachInput(Request request, InputStream input) {
        synchronized (lock) {
            if (request.terminal || closed) {
                close(input, null, null);
                return false;
            }
            request.input = input;
            return true;
        }
    }

    /**
     * The first caller of finish for a request delivers its outcome and every later caller
     * returns, whether that is the worker, the timer or close.
     */
    private void finish(Request request, byte[] response, Exception error) {
        boolean deliver;
        synchronized (lock) {
            if (request.terminal) return;
            request.terminal = true;
            pending.remove(request);
            if (request.deadline != null) request.deadline.cancel(false);
            // The active request is cleaned up through closeActiveLocked, which also clears
            // active; a request that is only queued has no open resources to close.
            if (active == request) closeActiveLocked();
            else close(request.input, request.output, request.connection);
            // A request finished during or after close gets no callback.
            deliver = !closed;
        }
        if (!deliver) return;
        // Listeners run after the lock is released, so listener code never holds up the worker or
        // the timer thread.
        if (response != null) request.listener.onSuccess(response);
        else request.listener.onFailure(error != null ? error : new IOException("V3 transport failed"));
    }

    /**
     * The caller must hold lock.
     */
    private void closeActiveLocked() {
        if (active == null) return;
        close(active.input, active.output, active.connection);
        active.input = null;
        active.output = null;
        active.connection = null;
        active = null;
    }

    /**
     * Accepts null for any argument and ignores errors from closing.
     */
    private static void close(InputStream input, OutputStream output, HttpURLConnection connection) {
        if (input != null) try { input.close(); } catch (IOException ignored) {}
        if (output != null) try { output.close(); } catch (IOException ignored) {}
        if (connection != null) connection.disconnect();
    }

    /**
     * One call to sendConfigData; the mutable fields change only under lock.
     */
    private static final class Request {
        final String path;
        final byte[] body;
        final ResponseListener listener;
        HttpURLConnection connection;
        InputStream input;
        OutputStream output;
        ScheduledFuture<?> deadline;
        /**
         * Set once, by finish or close; after that no callback is made and no new resource is
         * kept.
         */
        boolean terminal;
        Request(String path, byte[] body, ResponseListener listener) {
            this.path = path;
            this.body = body;
            this.listener = listener;
        }
    }
}
